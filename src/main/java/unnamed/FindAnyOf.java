/*
 * Searches a CharSequence, from a given start index, for the earliest occurrence of any string in
 * a fixed list, and reports where it was found and how long the match was. invoke unpacks the text
 * and start and delegates to findAnyOf. It then turns the (index, string) pair into an (index,
 * length) pair, or returns null when nothing matches. findAnyOf takes an indexOf shortcut when
 * there is exactly one string and case matters. Otherwise it walks every position and tests the
 * strings in list order at each one.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class FindAnyOf extends Lambda implements Function2 {
    /**
     * The only constructor sets this to false, so every search here is case-sensitive.
     */
    final boolean ignoreCase;
    /**
     * Raw list of candidate strings. Each element is cast to String when it is tried, so the list
     * must hold only Strings.
     */
    final List strings;

    public FindAnyOf(List strings) {
        // Passes 2, matching the two arguments invoke takes.
        super(2);
        this.strings = strings;
        ignoreCase = false;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        CharSequence text = (CharSequence) arg1;
        // arg2 must be a Number; its int value is where the search begins.
        int startIndex = ((Number) arg2).intValue();
        ParamChecks.checkNotNull(text, "receiver$0");
        Pair<Integer, String> match = findAnyOf(text, strings, startIndex, ignoreCase);
        if (match != null) {
            Integer index = match.first;
            String found = match.second;
            // The match becomes (index, length). For example, text "a,b" with strings [","] from 0
            // finds index 1 and gives Pair(1, 1).
            return new Pair(index, found.length());
        } else {
            return null;
        }
    }

    private static Pair<Integer, String> findAnyOf(CharSequence text, Collection delimiters, int startIndex, boolean ignoreCase) {
        Pair<Integer, String> match;
        // With one string and case mattering, a plain indexOf replaces the per-position scan.
        if (!ignoreCase && delimiters.size() == 1) {
            Iterable iterable = delimiters;
            ParamChecks.checkNotNull(iterable, "receiver$0");
            Object single;
            if (iterable instanceof List) {
                List list = (List) iterable;
                ParamChecks.checkNotNull(list, "receiver$0");
                // Given the size check above, this list branch reaches case 1 and takes the sole
                // element.
                switch (list.size()) {
                    case 0:
                        throw new NoSuchElementException("List is empty.");
                    case 1:
                        single = list.get(0);
                        break;
                    default:
                        throw new IllegalArgumentException("List has more than one element.");
                }
            } else {
                Iterator iterator = iterable.iterator();
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException("Collection is empty.");
                }
                single = iterator.next();
                if (iterator.hasNext()) {
                    throw new IllegalArgumentException("Collection has more than one element.");
                }
            }
            String delimiter = (String) single;
            // A negative startIndex is treated as 0, by String.indexOf for Strings and by the
            // clamp in indexOfCharSequence otherwise.
            int index = StringsIndexKt.indexOfCaseSensitive(text, delimiter, startIndex);
            match = index < 0 ? null : new Pair<>(index, delimiter);
        } else {
            // Negative starts are clamped to 0. The range runs to text.length() inclusive, so the
            // scan also tries the position just past the last char, where only an empty string can
            // match. A start beyond the length gives an empty range and a null result.
            int start = startIndex < 0 ? 0 : startIndex;
            IntProgression range = new IntRange(start, text.length());
            // String text is compared with String.regionMatches. Other CharSequences go through
            // regionMatchesAt, which compares char by char.
            if (text instanceof String) {
                int current = range.first;
                int last = range.last;
                int step = range.step;
                if (step > 0 ? current <= last : current >= last) {
                    while (true) {
                        // Strings are tried in list order at each position, so the earliest
                        // position wins and, within one position, the first listed string that
                        // matches. For example, on "xab", the list ["ab","a"] gives (1,"ab") and
                        // ["a","ab"] gives (1,"a").
                        Iterator iterator = delimiters.iterator();
                        String string;
                        // Leaves the loop either with a matching string or with null once every
                        // string has failed at this position.
                        do {
                            if (!iterator.hasNext()) {
                                string = null;
                                break;
                            }

                            string = (String) iterator.next();
                        } while(!StringsIndexKt.regionMatches(string, (String) text, current, string.length(), ignoreCase));

                        if (string != null) {
                            match = new Pair<>(current, string);
                            break;
                        }

                        // Stops once the last position has been tried, before current steps beyond
                        // it.
                        if (current == last) {
                            match = null;
                            break;
                        }

                        current += step;
                    }
                } else {
                    match = null;
                }
            } else {
                // Same scan for non-String text. Each string is compared from its first char
                // against text starting at current.
                int current = range.first;
                int last = range.last;
                int step = range.step;
                if (step > 0 ? current <= last : current >= last) {
                    while (true) {
                        Iterator iterator = delimiters.iterator();
                        String string;
                        do {
                            if (!iterator.hasNext()) {
                                string = null;
                                break;
                            }

                            string = (String) iterator.next();
                        } while(!StringsIndexKt.regionMatchesAt(string, text, current, string.length(), ignoreCase));

                        if (string != null) {
                            match = new Pair<>(current, string);
                            break;
                        }

                        if (current == last) {
                            match = null;
                            break;
                        }

                        current += step;
                    }
                } else {
                    match = null;
                }
            }
        }

        return match;
    }
}
