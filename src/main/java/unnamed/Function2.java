/*
 * A single-method interface, so a lambda can serve as a two-argument function.
 */
package unnamed;

/**
 * A function of two arguments.
 */
public interface Function2<T1, T2, R> {
    R invoke(T1 arg1, T2 arg2);
}
