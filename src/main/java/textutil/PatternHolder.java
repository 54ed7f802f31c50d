package textutil;

import java.util.regex.Pattern;

/** A regular expression compiled once. */
public final class PatternHolder {
    public final Pattern pattern;

    public PatternHolder(String regex) {
        pattern = Pattern.compile(regex);
    }
}
