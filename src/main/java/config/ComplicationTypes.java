package config;

public final class ComplicationTypes
{
    private ComplicationTypes() {
    }

    // The first n complication locations: 1 is the left slot, 2 the right (see getComplicationId).
    public static int[] values(final int n) {
        final int[] locations = new int[n];
        for (int i = 0; i < n; ++i) {
            locations[i] = i + 1;
        }
        return locations;
    }
}
