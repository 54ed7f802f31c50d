package textutil;

public final class NumberPatterns {
    private NumberPatterns() {
    }

    /** A decimal number with a point, e.g. "2.5", "-3", ".5" or "1e3". */
    public static final PatternHolder FLOAT = new PatternHolder("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
}
