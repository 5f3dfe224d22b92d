// Stand-in for Media3 effect's Presentation, which no registry serves. It only carries the output
// height; the transformer stand-in applies no effect.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public final int height;

    private Presentation(int height) {
        this.height = height;
    }

    public static Presentation createForHeight(int height) {
        return new Presentation(height);
    }
}
