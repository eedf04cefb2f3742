/*
 * A single-method interface, so a lambda can serve as a one-argument function.
 */
package unnamed;

/**
 * A function of one argument.
 */
public interface Function1<T, R> {
    R invoke(T arg);
}
