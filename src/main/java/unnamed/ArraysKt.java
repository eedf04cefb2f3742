/*
 * Public subclass of ArraysBase that declares no members of its own.
 */
package unnamed;

public class ArraysKt extends ArraysBase {
}
