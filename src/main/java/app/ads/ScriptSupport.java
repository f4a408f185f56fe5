/*
 * Script support levels; toString returns the stored lowercase string, for example "none" for
 * NONE.
 */
package app.ads;

public enum ScriptSupport {
    NATIVE("native"), JAVASCRIPT("javascript"), NONE("none");

    private final String mSupport;

    ScriptSupport(final String support) {
        mSupport = support;
    }

    @Override
    public String toString() {
        return mSupport;
    }
}
