package execution;

/**
 * The context an action runs in.
 */
public interface ExecutionContext {
}
