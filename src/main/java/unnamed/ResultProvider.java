/*
 * A single-method interface, so a lambda can serve as a function of no arguments.
 */
package unnamed;

/**
 * A function of no arguments that yields an R.
 */
public interface ResultProvider<R> {
    R invoke();
}
