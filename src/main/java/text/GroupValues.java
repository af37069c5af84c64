package text;

import regex.RegexMatch;

/** The groups of a match, read by index. */
public final class GroupValues {
    public final RegexMatch match;

    public GroupValues(RegexMatch match) {
        this.match = match;
    }

    /** Group i's text, or "" when the group did not take part. */
    public String get(int i) {
        String value = match.matcher.group(i);
        return value != null ? value : "";
    }
}
