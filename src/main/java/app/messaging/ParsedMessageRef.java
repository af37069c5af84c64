package app.messaging;

public final class ParsedMessageRef {

    public final String kind;
    public final int n;

    public ParsedMessageRef(String str, int i) {
        this.kind = str;
        this.n = i;
    }

    /**
     * Equal when kind and n both match; hashCode uses the same two fields, so the two stay
     * consistent.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParsedMessageRef)) {
            return false;
        }
        ParsedMessageRef parsedMessageRef = (ParsedMessageRef) obj;
        return checks.ArgChecks.areEqual(this.kind, parsedMessageRef.kind) && this.n == parsedMessageRef.n;
    }

    @Override
    public final int hashCode() {
        // kind must be non-null here.
        return Integer.hashCode(this.n) + (this.kind.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Parsed(kind=" + this.kind + ", id=" + this.n + ')';
    }
}
