/*
 * Render modes whose toString gives a lowercase string, not the constant name.
 */
package app.ads;

public enum RenderMode {
    HTML("html"),
    NATIVE("native"),
    JAVASCRIPT("javascript");

    private final String mMode;

    RenderMode(final String mode) {
        mMode = mode;
    }

    @Override
    public String toString() {
        return mMode;
    }
}
