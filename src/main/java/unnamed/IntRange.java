/*
 * Inclusive integer range first..last on top of IntProgression, which holds the bounds. A range is
 * empty when first exceeds last. Every empty range equals every other and hashes to -1, and EMPTY
 * is the shared 1..0 instance.
 */
package unnamed;

public final class IntRange extends IntProgression {
	public static final Companion Companion = new Companion((byte) 0);
	private static final IntRange EMPTY = new IntRange(1, 0);

	public IntRange(int start, int end) {
        super(start, end);
    }

	public static final IntRange getEMPTY() {
        return EMPTY;
    }

    @Override
	public final boolean isEmpty() {
        return this.first > this.last;
    }

    @Override
	public final boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Any two empty ranges are equal whatever their bounds; for example, 5..2 equals 1..0.
            if (isEmpty() && ((IntRange)other).isEmpty()) return true;
            if (first == ((IntRange) other).first) {
            	if (last == ((IntRange) other).last) {
            	    return true;
                }
            }
        }
        return false;
    }

    @Override
	public final int hashCode() {
        if (isEmpty()) return -1;
        // For example, 2..5 hashes to 2*31+5 = 67.
        return first * 31 + last;
    }

    @Override
	public final String toString() {
        // Prints the bounds even for an empty range, for example "1..0".
        return this.first + ".." + this.last;
    }

	public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
