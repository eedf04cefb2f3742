/*
 * Lazy Sequence that applies transformer to each element of source as it is pulled. Each
 * iterator() call opens a new source iterator, so the source is read again for every iteration and
 * the transformer runs again for every element visited. Removing elements is not supported.
 */
package unnamed;

import java.util.Iterator;

public final class TransformingSequence<T, R> implements Sequence<R> {

    final Sequence<T> source;

    final Function1<T, R> transformer;

    public TransformingSequence(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transformer) {
        ParamChecks.checkNotNull(sequence, "sequence");
        ParamChecks.checkNotNull(transformer, "transformer");

        this.source = (Sequence<T>) sequence;
        this.transformer = (Function1<T, R>) transformer;
    }

    @Override
    public final Iterator<R> iterator() throws Throwable {
        return new Iterator<R>() {

            @Override
            public boolean hasNext() {
                return this.iterator.hasNext();
            }

            @Override
            public R next() {
                return transformer.invoke(this.iterator.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            // Initialised when the anonymous iterator is built, so source.iterator() runs once per
            // iterator() call and anything it throws comes out of iterator().
            private final Iterator<? extends T> iterator = source.iterator();

        };
    }

}
