/*
 * Static pass-through helpers: both methods return their argument unchanged, so a Kotlin class or
 * property reference is just the object passed in.
 */
package unnamed;

/**
 * Builds the property references that HomeActivity keeps for its lazy properties.
 */
public final class Reflection {
    private Reflection() {
    }

    /**
     * The Java class stands for its Kotlin class.
     */
    public static Class<?> getOrCreateKotlinClass(Class<?> javaClass) {
        return javaClass;
    }

    public static PropertyReference1Impl property1(PropertyReference1Impl property) {
        return property;
    }
}
