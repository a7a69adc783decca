package util;

public final class ComplicationTypes
{
    private ComplicationTypes() {
    }

    // A 1-based display mode or sun phase to its 0-based index. 0 is rejected, as
    // getComplicationId does.
    public static int toIndex(final int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }
}
