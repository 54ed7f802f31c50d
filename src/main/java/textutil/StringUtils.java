package textutil;

import kotlin.text.StringsKt;

public final class StringUtils {
    private StringUtils() {
    }

    /** Replaces every occurrence of target, e.g. "2,5" with "," by "." gives "2.5". */
    public static String replace(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }

    /** Drops leading and trailing white space. */
    public static CharSequence trim(String text) {
        return StringsKt.trim((CharSequence) text);
    }
}
