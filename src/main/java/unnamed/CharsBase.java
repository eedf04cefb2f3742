/*
 * Compares two chars, optionally ignoring case.
 */
package unnamed;

public class CharsBase {
    /**
     * Equal chars match; with ignoreCase, chars also match when their upper or lower cases do.
     */
    public static boolean equalsChar(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        // For example, 'a' and 'A' with ignoreCase both map to 'A' and match; the lower-case pass
        // also matches chars whose upper cases differ but whose lower cases agree.
        char upperFirst = Character.toUpperCase(first);
        char upperSecond = Character.toUpperCase(second);
        return upperFirst == upperSecond || Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond);
    }
}
