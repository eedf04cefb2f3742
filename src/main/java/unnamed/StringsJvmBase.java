package unnamed;

/**
 * Declares no members; base of StringsJvmKt.
 */
public class StringsJvmBase {
}
