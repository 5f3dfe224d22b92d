// Stand-in for Media3 Transformer's ProgressHolder, which no registry serves.
package androidx.media3.transformer;

public final class ProgressHolder {
    public int progress;
}
