/*
 * Generic function interface whose single invoke takes any number of Object arguments.
 */
package unnamed;

public interface VarargFunction<R> {
    public abstract R invoke(Object ... parameters);
}
