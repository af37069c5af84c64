package checks;

/** Null and equality checks used by the app's classes. */
public final class ArgChecks {

    private ArgChecks() {
    }

    public static void checkNotNull(Object value) {
        if (value == null) throw new NullPointerException();
    }

    /** Fails when a platform call returned null; expression names the call. */
    public static void checkNotNullValue(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Always throws: the named field was read before it was set. */
    public static void throwUninitialized(String name) {
        throw new IllegalStateException("property " + name + " has not been initialized");
    }
}
