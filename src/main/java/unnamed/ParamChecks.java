/*
 * Static null and equality checks. Each check either returns normally or throws a
 * NullPointerException naming the parameter or expression.
 */
package unnamed;

/**
 * Null checks that the compiled Kotlin code calls on parameters and on values from Java.
 */
public class ParamChecks {
    public static void checkNotNull(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    /**
     * checkParameterIsNotNull and checkNotNullParameter both delegate to checkNotNull and give the
     * same message.
     */
    public static void checkParameterIsNotNull(Object value, String paramName) {
        checkNotNull(value, paramName);
    }

    public static void checkNotNullParameter(Object value, String paramName) {
        checkNotNull(value, paramName);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void throwNpe() {
        throw new NullValueException();
    }

    /**
     * Null-safe equality: two nulls are equal, and equals is never called on a null first
     * argument.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
