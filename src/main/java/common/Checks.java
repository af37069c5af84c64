package common;

public final class Checks {
    private Checks() {
    }

    /**
     * Returns x, or throws NullPointerException with the message when x is null.
     */
    public static Object checkNotNull(Object x, Object message) {
        if (x == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return x;
    }
}
