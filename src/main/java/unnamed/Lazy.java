/*
 * Supplies a value of type T on request, possibly computed later.
 */
package unnamed;

public interface Lazy<T> {
  T getValue();
}
