package app.exceptions;

import handling.Failure;
import handling.ThrowingAction;
import execution.ExecutionContext;

public final class SneakyThrower implements ThrowingAction {

    @Override
    public Object throwUnchecked(Failure failure, ExecutionContext ctx) {
        // rethrow never returns; the outer throw only satisfies the compiler's need for a return.
        throw rethrow(failure);
    }

    // Throws any throwable without declaring it, relying on generic type erasure.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        // T erases to Throwable, so this cast never fails at runtime.
        throw (T) throwable;
    }
}
