package text;

/** String helpers used by the app's classes. */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for an empty string or one of white space only. */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }

    /** The decimal number in text, or null when it is not one. */
    public static Integer toIntOrNull(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }

    /** text without the trailing run of c. */
    public static String trimEnd(String text, char c) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == c) end--;
        return text.substring(0, end);
    }

    /** The text before the first c, or all of text when there is none. */
    public static String substringBefore(String text, char c) {
        int at = text.indexOf(c);
        return at < 0 ? text : text.substring(0, at);
    }

    /** Index of part in text from start, or -1. */
    public static int indexOf(CharSequence text, String part, int start, boolean ignoreCase) {
        String whole = text.toString();
        if (!ignoreCase) return whole.indexOf(part, start);
        for (int i = Math.max(start, 0); i + part.length() <= whole.length(); i++) {
            if (whole.regionMatches(true, i, part, 0, part.length())) return i;
        }
        return -1;
    }
}
