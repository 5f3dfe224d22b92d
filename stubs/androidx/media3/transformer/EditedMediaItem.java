// Stand-in for Media3 Transformer's EditedMediaItem, which no registry serves.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

/**
 * Pairs a media item with an audio-removal flag and effects, set by a builder; effects default to
 * Effects.EMPTY.
 */
public final class EditedMediaItem {
    public final MediaItem mediaItem;
    public final boolean removeAudio;
    public final Effects effects;

    private EditedMediaItem(Builder builder) {
        this.mediaItem = builder.mediaItem;
        this.removeAudio = builder.removeAudio;
        this.effects = builder.effects;
    }

    public static final class Builder {
        private final MediaItem mediaItem;
        private boolean removeAudio;
        private Effects effects = Effects.EMPTY;

        public Builder(MediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

        public Builder setRemoveAudio(boolean removeAudio) {
            this.removeAudio = removeAudio;
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem(this);
        }
    }
}
