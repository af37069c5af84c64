package regex;

import text.GroupValues;

/** One match of a pattern in input; groupValues is set by its caller when first needed. */
public final class RegexMatch {
    public final java.util.regex.Matcher matcher;
    public final CharSequence input;
    public GroupValues groupValues;

    public RegexMatch(java.util.regex.Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
