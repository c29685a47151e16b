package handling;

import execution.ExecutionContext;

/**
 * An action that turns a Failure met in the given context into an unchecked throw.
 */
public interface ThrowingAction {
    Object throwUnchecked(Failure failure, ExecutionContext ctx);
}
