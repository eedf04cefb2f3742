package unnamed;

/**
 * Declares no members; base of SequencesKt.
 */
public class SequencesBase {
}
