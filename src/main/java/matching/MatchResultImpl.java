package matching;

import java.util.regex.Matcher;

import textutil.MatchGroups;

/** A match found in a text; its groups are made on first use. */
public final class MatchResultImpl {
    public final Matcher matcher;
    public MatchGroups groups;

    public MatchResultImpl(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
    }
}
