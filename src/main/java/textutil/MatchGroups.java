package textutil;

import matching.MatchResultImpl;

/** The groups of a match, by index. */
public final class MatchGroups {
    private final MatchResultImpl match;

    public MatchGroups(MatchResultImpl match) {
        this.match = match;
    }

    /** The text of group index, or null when that group took no part in the match. */
    public String get(int index) {
        return match.matcher.group(index);
    }
}
