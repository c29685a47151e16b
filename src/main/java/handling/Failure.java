package handling;

/**
 * A checked failure that a ThrowingAction rethrows.
 */
public class Failure extends Exception {
}
