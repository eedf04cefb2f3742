/*
 * Index and region-matching helpers for CharSequence text. Case-sensitive searches on a String go
 * straight to String.indexOf. The other cases go to indexOfCharSequence, which tries each start
 * position from a clamped start up to text.length() and stops at the first region that matches. It
 * uses String.regionMatches when both sides are Strings and the char-by-char regionMatchesAt
 * otherwise. contains reuses this path with case ignored, and indexOfDot has its own scan for
 * non-String text.
 */
package unnamed;

public class StringsKt extends StringsJvmKt {
    public static final int indexOfDot(CharSequence text, int startIndex) {
        ParamChecks.checkNotNull(text, "receiver$0");
        boolean isString = text instanceof String;
        // Non-String CharSequences are scanned by hand below; Strings fall through to
        // String.indexOf at the end.
        if (!isString) {
            char[] chars = {'.'};
            ParamChecks.checkNotNull(text, "receiver$0");
            ParamChecks.checkNotNull(chars, "chars");
            if (isString) {
                ParamChecks.checkNotNull(chars, "receiver$0");
                char c = chars[0];
                return ((String) text).indexOf(c, startIndex);
            }
            // A negative start is clamped to 0 before scanning.
            if (startIndex < 0) {
                startIndex = 0;
            }
            ParamChecks.checkNotNull(text, "receiver$0");
            // Empty text gives last = -1, so the scan is skipped and -1 is returned.
            int last = text.length() - 1;
            if (startIndex <= last) {
                while (true) {
                    // Tests each char case-sensitively against '.'; for example, "a.b" from 0
                    // returns 1.
                    char it = text.charAt(startIndex);
                    boolean charsEqual;
                    int i = 0;
                    // Walks the one entry of chars; once i is past it, that char has failed.
                    while (true) {
                        if (i > 0) {
                            charsEqual = false;
                            break;
                        }
                        if (CharsKt.equalsChar(chars[i], it, false)) {
                            charsEqual = true;
                            break;
                        }
                        i++;
                    }

                    if (charsEqual) {
                        return startIndex;
                    }
                    if (startIndex == last) {
                        return -1;
                    }
                    startIndex++;
                }
            }
            return -1;
        }
        return ((String) text).indexOf('.', startIndex);
    }

    /**
     * Always case-sensitive; String receivers reach String.indexOf directly.
     */
    public static int indexOfCaseSensitive(CharSequence receiver, String s, int start) {
        return StringsIndexKt.indexOfString(receiver, s, start, false);
    }

    public static final int indexOfString(CharSequence text, String string, int start, boolean ignoreCase) {
        ParamChecks.checkNotNull(text, "receiver$0");
        ParamChecks.checkNotNull(string, "string");
        // Only a case-sensitive search on a String uses String.indexOf. Everything else scans
        // start positions up to text.length().
        return !ignoreCase && text instanceof String?((String)text).indexOf(string, start):indexOfCharSequence(text, string, start, text.length(), ignoreCase);
    }
    public static final boolean contains(CharSequence text, CharSequence other) {
        ParamChecks.checkNotNull(text, "receiver$0");
        ParamChecks.checkNotNull(other, "other");
        // Both branches ignore case. For example, contains("Hello", "ELL") finds index 1 and
        // returns true.
        return other instanceof String?StringsIndexKt.indexOfString(text, (String)other, 0, true) >= 0:indexOfCharSequence(text, other, 0, text.length(), true) >= 0;
    }

    /**
     * Compares text from its first char with other from thisOffset. Returns false when the
     * offset is negative, when length exceeds text, or when the region runs past the end of
     * other.
     */
    public static final boolean regionMatchesAt(CharSequence text, CharSequence other, int thisOffset, int length, boolean ignoreCase) {
        ParamChecks.checkNotNull(text, "receiver$0");
        ParamChecks.checkNotNull(other, "other");

        // For example, with other of length 5 and length 3, offsets 0 to 2 can match and offset 3
        // returns false. The middle test requires text itself to hold at least length chars.
        if(thisOffset < 0 || text.length() - length < 0 || thisOffset > other.length() - length)
            return false;
        // Each pair goes through CharsKt.equalsChar, which applies ignoreCase per char.
        for( int index = 0;index < length; ++index)
            if(!CharsKt.equalsChar(text.charAt(index), other.charAt(thisOffset + index), ignoreCase))
                return false;
        return true;
    }

    private static int indexOfCharSequence(CharSequence text, CharSequence other, int startIndex, int endIndex, boolean ignoreCase) {
        // Negative starts are clamped to 0.
        int start = startIndex < 0 ? 0 : startIndex;
        // endIndex is capped at text.length(). The range is inclusive, so the last start tried is
        // text.length(), where only an empty other can match.
        IntProgression range = new IntRange(start, endIndex > text.length() ? text.length() : endIndex);
        int progression;
        // Both sides being Strings allows String.regionMatches; any other mix uses the
        // char-by-char regionMatchesAt.
        if (text instanceof String && other instanceof String) {
            progression = range.first;
            int last = range.last;
            int step = range.step;
            if (step > 0 ? progression <= last : progression >= last) {
                // other is the pattern compared from 0, and text is compared from
                // progression.
                while (!StringsIndexKt.regionMatches((String) other, (String) text, progression, other.length(), ignoreCase)) {
                    if (progression == last) {
                        return -1;
                    }
                    progression += step;
                }
                return progression;
            }
        } else {
            progression = range.first;
            int last = range.last;
            int step = range.step;
            if (step > 0 ? progression <= last : progression >= last) {
                // Same roles as the String branch: other is compared from its first char against
                // text at progression.
                while (!StringsIndexKt.regionMatchesAt(other, text, progression, other.length(), ignoreCase)) {
                    if (progression == last) {
                        return -1;
                    }
                    progression += step;
                }
                return progression;
            }
        }
        // Reached when the range is empty, for example when startIndex is beyond text.length().
        return -1;
    }
}
