package unnamed;

/**
 * Adds no members. Everything comes from StringsKt.
 */
public final class StringsIndexKt extends StringsKt {

}
