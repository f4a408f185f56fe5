/*
 * Attaches one throwable as suppressed on another by reflectively invoking addSuppressed.
 */
package throwable;

import java.lang.reflect.Method;

public final class ThrowableSuppressor {

    public static void addSuppressed(Throwable throwable, Throwable e) {
        try {
            Method suppressMethod =
                    Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
            // Failures from the lookup or the call are swallowed, so nothing is attached then.
            suppressMethod.invoke(throwable, e);
        } catch (Exception ignored) {}
    }

}
