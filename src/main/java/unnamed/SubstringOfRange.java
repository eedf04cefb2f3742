/*
 * Function1 that turns an IntRange into the String of the captured text from first through last
 * inclusive; for example, range 1..3 of "hello" gives "ell".
 */
package unnamed;

public final class SubstringOfRange extends Lambda implements Function1 {
    final CharSequence text;

    public SubstringOfRange(CharSequence text) {
        super(1);
        this.text = text;
    }

    @Override
    public final Object invoke(Object arg) {
        IntRange r = (IntRange) arg;
        ParamChecks.checkNotNull(r, "it");
        ParamChecks.checkNotNull(text, "receiver$0");
        ParamChecks.checkNotNull(r, "range");
        return text.subSequence(r.first, r.last + 1).toString();
    }
}
