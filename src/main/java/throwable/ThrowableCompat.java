/*
 * Reads a throwable's suppressed exceptions through a reflective lookup of getSuppressed instead
 * of a direct call.
 */
package throwable;

import java.lang.reflect.Method;

public final class ThrowableCompat {
    public static Throwable[] getSuppressed(Throwable throwable) {
        try {
            Method getSuppressedMethod = Throwable.class
                    .getDeclaredMethod("getSuppressed");
            return (Throwable[]) getSuppressedMethod.invoke(throwable);
        } catch (Exception ignored) {
            return new Throwable[0];
        }
    }
}
