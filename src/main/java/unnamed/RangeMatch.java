package unnamed;

import java.util.regex.Matcher;

/**
 * Made only from a Matcher whose matches() succeeded on input.
 */
public final class RangeMatch
{
    private final Matcher matcher;

    public RangeMatch(Matcher matcher, String input) {
        this.matcher = matcher;
    }

    public final MatchGroups groups() {
        return this.matcher::group;
    }
}
