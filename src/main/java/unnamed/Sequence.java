/*
 * Interface for anything that can hand out an iterator, possibly throwing any Throwable.
 */
package unnamed;

import java.util.Iterator;

public interface Sequence<T> {


	Iterator<T> iterator() throws Throwable;
}
