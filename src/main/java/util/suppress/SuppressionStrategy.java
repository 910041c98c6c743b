/*
 * Adds a suppressed exception to a cause through reflection. The nested SuppressedMethods class
 * scans Throwable's public methods once for addSuppressed(Throwable) and getSuppressed.
 * addSuppressed invokes the found method, and does nothing when the scan found none.
 * createFallback returns a new FallbackThreadLocalRandom on each call, and AddSuppressedStrategy
 * overrides addSuppressed to call the method directly.
 */
package util.suppress;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class SuppressionStrategy {
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        Method method = SuppressedMethods.addSuppressedMethod;
        // When the scan found no matching addSuppressed, the exception is dropped and nothing is
        // recorded.
        if (method != null) {
            try {
                // An exception thrown by addSuppressed itself arrives wrapped in
                // InvocationTargetException, and that wrapper is what gets rethrown.
                method.invoke(cause, exception);
            } catch (Throwable thrown) {
                // Rethrow unchanged, without declaring the checked reflection exceptions
                throw sneakyThrow(thrown);
            }
        }
    }

    public Random createFallback() {
        return new FallbackThreadLocalRandom();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The lookups live in static final fields, so the JVM runs the scan once, on first access,
     * under its thread-safe class initialization.
     */
    private static final class SuppressedMethods {
        public static final SuppressedMethods instance = new SuppressedMethods();

        public static final Method addSuppressedMethod;

        public static final Method getSuppressedMethod;

        static {
            Method addMethod;
            Method getMethod;
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(methods, "throwableMethods");
            int length = methods.length;

            int i = 0;
            // The first addSuppressed whose parameter list is exactly one Throwable wins.
            // singleOrNull yields null for zero or several parameters, so overloads of other arity
            // never match, and addMethod ends as null if nothing matches.
            while (true) {
                if (i >= length) {
                    addMethod = null;
                    break;
                }
                addMethod = methods[i];
                boolean matches = false;
                if (Intrinsics.areEqual(addMethod.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = addMethod.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    matches = Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class);
                }
                if (matches) {
                    break;
                }
                i++;
            }
            addSuppressedMethod = addMethod;
            int count = methods.length;
            int j = 0;
            // getSuppressed is matched by name alone: the first public method with that name is
            // taken, or null if there is none.
            while (true) {
                if (j >= count) {
                    getMethod = null;
                    break;
                }
                getMethod = methods[j];
                if (Intrinsics.areEqual(getMethod.getName(), "getSuppressed")) {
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
