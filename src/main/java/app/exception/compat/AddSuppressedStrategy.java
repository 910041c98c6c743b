/*
 * Overrides the reflective path in SuppressionStrategy with a direct Throwable.addSuppressed call,
 * after Kotlin null checks that reject a null cause or exception.
 */
package app.exception.compat;

import util.suppress.SuppressionStrategy;

import kotlin.jvm.internal.Intrinsics;

public class AddSuppressedStrategy extends SuppressionStrategy {
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");

        cause.addSuppressed(exception);
    }
}
