/*
 * Exposes one static mode value through getCurrentMode, which starts at FlagValues.SECOND, that is
 * 2; FlagValues defines the possible modes as int constants.
 */
package unnamed;

/**
 * Holds the current flag mode.
 */
public final class Flags {
    public static final Flags INSTANCE = new Flags();

    public static final class FlagValues {
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        // all flag values
        private static final int[] VALUES = new int[]{FIRST, SECOND};
        protected FlagValues() {
        }
    }

    private static int currentMode = FlagValues.SECOND;

    private Flags() { }

    public static int getCurrentMode() {
        return currentMode;
    }
}
