package util.suppress;

import java.lang.reflect.Method;

/**
 * Adds a suppressed exception through reflection, so nothing happens when Throwable has no
 * matching addSuppressed.
 */
public class SuppressionStrategy {
    public void addSuppressed(Throwable cause, Throwable exception) {
        z2.g_2.e(cause, "cause");
        z2.g_2.e(exception, "exception");
        Method method = SuppressedMethods.addSuppressedMethod;
        // Null means the scan found no match, and the call is skipped silently.
        if (method != null) {
            try {
                method.invoke(cause, exception);
            } catch (Throwable thrown) {
                // Rethrow unchanged, without declaring the checked reflection exceptions
                throw sneakyThrow(thrown);
            }
        }
    }

    public a3.c_2 createFallback() {
        return new a3.b_2();
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable escapes without a
     * throws clause, checked ones included. The return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The static block runs on first field access, so the scan happens once, during the first
     * addSuppressed call.
     */
    private static final class SuppressedMethods {
        public static final SuppressedMethods instance = new SuppressedMethods();

        public static final Method addSuppressedMethod;

        public static final Method getSuppressedMethod;

        static {
            Method addMethod;
            Method getMethod;
            Method[] methods = Throwable.class.getMethods();
            z2.g_2.d(methods, "throwableMethods");
            int length = methods.length;

            int i = 0;
            // The first method named addSuppressed whose parameter types pass the check wins. It
            // is null if none does.
            while (true) {
                if (i >= length) {
                    addMethod = null;
                    break;
                }
                addMethod = methods[i];
                boolean matches = false;
                if (z2.g_2.a(addMethod.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = addMethod.getParameterTypes();
                    z2.g_2.d(parameterTypes, "it.parameterTypes");
                    matches = z2.g_2.a(p2.a_2.g(parameterTypes), Throwable.class);
                }
                if (matches) {
                    break;
                }
                i++;
            }
            addSuppressedMethod = addMethod;
            int count = methods.length;
            int j = 0;
            // Matched by name only. The first getSuppressed found is kept, or null.
            while (true) {
                if (j >= count) {
                    getMethod = null;
                    break;
                }
                getMethod = methods[j];
                if (z2.g_2.a(getMethod.getName(), "getSuppressed")) {
                    break;
                }
                j++;
            }
            getSuppressedMethod = getMethod;
        }

        private SuppressedMethods() {
        }
    }
}
