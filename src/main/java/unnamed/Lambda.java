/*
 * An abstract base that records, when it is built, how many arguments a function object takes.
 */
package unnamed;

/**
 * Base of the function objects; arity is how many arguments their invoke takes.
 */
public abstract class Lambda {
    private final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }
}
