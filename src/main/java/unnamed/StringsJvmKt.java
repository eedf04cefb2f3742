package unnamed;

public class StringsJvmKt extends StringsJvmBase {
    /**
     * Compares $receiver from offset 0 with other from startIndex, over length chars. Case matters
     * only when ignoreCase is false.
     */
    public static final boolean regionMatches(String $receiver, String other, int startIndex, int length, boolean ignoreCase) {
        ParamChecks.checkNotNull($receiver, "receiver$0");
        ParamChecks.checkNotNull(other, "other");
        return
        !ignoreCase ?  $receiver.regionMatches(0, other, startIndex, length) : 
        $receiver.regionMatches(ignoreCase, 0, other, startIndex, length);
    }
}
