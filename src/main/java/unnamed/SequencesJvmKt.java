/*
 * Final subclass of SequencesKt that adds no members.
 */
package unnamed;

public final class SequencesJvmKt extends SequencesKt {}
