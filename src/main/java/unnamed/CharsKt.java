/*
 * Final subclass of CharsBase with no members; StringsKt calls its inherited equalsChar.
 */
package unnamed;

public final class CharsKt extends CharsBase {

}
