// Stand-in for Media3 effect's ScaleAndRotateTransformation, which no registry serves. It only
// carries its values; the transformer stand-in applies no effect.
package androidx.media3.effect;

import androidx.media3.common.Effect;

/**
 * Media3's class implements MatrixTransformation and builds a transform matrix, but this stub
 * implements only Effect and computes nothing.
 */
public final class ScaleAndRotateTransformation implements Effect {
    public final float scaleX;
    public final float scaleY;
    public final float rotationDegrees;

    private ScaleAndRotateTransformation(float scaleX, float scaleY, float rotationDegrees) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotationDegrees = rotationDegrees;
    }

    public static final class Builder {
        private float scaleX = 1f;
        private float scaleY = 1f;
        private float rotationDegrees;

        public Builder setScale(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            return this;
        }

        public Builder setRotationDegrees(float rotationDegrees) {
            this.rotationDegrees = rotationDegrees;
            return this;
        }

        public ScaleAndRotateTransformation build() {
            return new ScaleAndRotateTransformation(scaleX, scaleY, rotationDegrees);
        }
    }
}
