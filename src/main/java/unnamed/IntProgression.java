/*
 * Describes an inclusive run of ints from first to last.
 */
package unnamed;

/**
 * Ints from first to last, step apart. The ranges built here all step by 1.
 */
public class IntProgression {
    public final int first;

    public final int last;

    public final int step;

    public IntProgression(int start, int end) {
        this.first = start;
        this.last = end;
        this.step = 1;
    }

    public boolean isEmpty() {
        // With step 1, IntProgression(3, 2) is empty, while IntProgression(2, 2) holds the single
        // value 2.
        return step > 0 ? first > last : first < last;
    }
}
