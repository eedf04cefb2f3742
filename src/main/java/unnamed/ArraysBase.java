/*
 * Copies an array's elements into a collection the caller supplies, after a null check on both,
 * and leaves duplicate handling to that collection.
 */
package unnamed;

import java.util.Collection;

public class ArraysBase {
    /**
     * Adds every element of array, in order, to destination and returns destination.
     */
    public static <T, C extends Collection<? super T>> C toCollection(T[] array, C destination) {
        ParamChecks.checkNotNull(array, "receiver$0");
        ParamChecks.checkNotNull(destination, "destination");
        for (T item : array) {
            destination.add(item);
        }
        return destination;
    }
}
