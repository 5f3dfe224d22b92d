// Stand-in for Media3 Transformer's ExportException, which no registry serves.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
