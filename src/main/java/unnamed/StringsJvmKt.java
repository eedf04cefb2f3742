package unnamed;

public class StringsJvmKt extends StringsJvmBase {
    /**
     * Compares text from offset 0 with other from startIndex, over length chars. Case matters
     * only when ignoreCase is false.
     */
    public static final boolean regionMatches(String text, String other, int startIndex, int length, boolean ignoreCase) {
        ParamChecks.checkNotNull(text, "receiver$0");
        ParamChecks.checkNotNull(other, "other");
        return
        !ignoreCase ?  text.regionMatches(0, other, startIndex, length) : 
        text.regionMatches(ignoreCase, 0, other, startIndex, length);
    }
}
