package display;

public final class DisplayModes
{
    private DisplayModes() {
    }

    // Cycles the display modes 1 -> 2 -> 3 -> 1.
    public static int next(final int mode) {
        return mode % 3 + 1;
    }
}
