package unnamed;

/**
 * Adds no members. Everything comes from StringsIndexBase.
 */
public final class StringsIndexKt extends StringsIndexBase {

}
