package text;

import java.util.regex.Pattern;

/** Finds the session cookie sid in a Cookie header; its value is group 1. */
public final class SidPattern {
    public final Pattern pattern = Pattern.compile("(?:^|;)\\s*sid=([^;]*)");
}
