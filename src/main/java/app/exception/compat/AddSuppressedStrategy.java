package app.exception.compat;

import util.suppress.SuppressionStrategy;

import z2.g_2;

public class AddSuppressedStrategy extends SuppressionStrategy {
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        g_2.e(cause, "cause");
        g_2.e(exception, "exception");

        // Throwable.addSuppressed throws IllegalArgumentException when exception is cause itself.
        cause.addSuppressed(exception);
    }
}
