package ranges;

public final class Progressions {
    private Progressions() {
    }

    /**
     * The last value reached counting from start to end by a positive step, e.g. 0 to 5 by 2
     * gives 4; end itself when start is not below it.
     */
    public static int lastElement(int start, int end, int step) {
        if (start >= end) return end;
        return end - Math.floorMod(Math.floorMod(end, step) - Math.floorMod(start, step), step);
    }
}
