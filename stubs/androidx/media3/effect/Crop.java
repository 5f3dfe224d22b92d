// Stand-in for Media3 effect's Crop (androidx.media3:media3-effect), which no registry serves. It
// only carries its values; the transformer stand-in applies no effect.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Crop implements Effect {
    public final float left;
    public final float right;
    public final float bottom;
    public final float top;

    public Crop(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }
}
