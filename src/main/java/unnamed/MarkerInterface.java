/*
 * Generic interface with no members of its own, extending MarkerSuper.
 */
package unnamed;

public interface MarkerInterface<T> extends MarkerSuper {}
