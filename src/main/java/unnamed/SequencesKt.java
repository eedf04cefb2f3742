/*
 * Joins the elements of a Sequence into an Appendable as the prefix, then the elements with
 * separator between them, then the postfix, and returns the same buffer. For example, elements 1,
 * 'a' and "b" with ", ", "[" and "]" give "[1, a, b]". CharSequences are appended as they are,
 * Characters as single chars and other non-null objects via String.valueOf. Any Throwable raised,
 * checked ones included, propagates unchanged through rethrow.
 */
package unnamed;

import java.util.Iterator;

public class SequencesKt extends SequencesBase {

    public static final <T, A extends Appendable > A joinTo(Sequence<? extends T> sequence, A buffer, CharSequence separator, CharSequence prefix, CharSequence postfix, CharSequence truncated) {
        try {
            ParamChecks.checkNotNull(sequence, "receiver$0");
            ParamChecks.checkNotNull(buffer, "buffer");
            ParamChecks.checkNotNull(separator, "separator");
            ParamChecks.checkNotNull(prefix, "prefix");
            ParamChecks.checkNotNull(postfix, "postfix");
            ParamChecks.checkNotNull(truncated, "truncated");

            buffer.append(prefix);
            Iterator<? extends T> iterator = sequence.iterator();
            int count = 0;
            while (iterator.hasNext()) {
                Object element = iterator.next();
                ++count;
                // The separator goes before every element except the first.
                if (count > 1) {
                    buffer.append(separator);
                }

                ParamChecks.checkNotNull(buffer, "receiver$0");
                // A null element skips this conversion and reaches append as a null CharSequence,
                // which Appendable writes as "null".
                if (element != null && !(element instanceof CharSequence)) {
                    if (element instanceof Character) {
                        buffer.append(((Character)element).charValue());
                        continue;
                    }

                    element = String.valueOf(element);
                }
                buffer.append((CharSequence) element);
            }

            buffer.append(postfix);
            return buffer;
        } catch (Throwable thrown) {
            // Catches Throwable because Sequence.iterator and Appendable.append can raise checked
            // exceptions that this method does not declare.
            throw rethrow(thrown);
        }
    }

    // rethrows the original throwable unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable can leave without a throws
        // clause at the call site.
        throw (T) thrown;
    }

}
