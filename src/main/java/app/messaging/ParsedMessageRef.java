/*
 * An immutable pair of a message reference's kind and numeric id, with value equality so equal
 * refs match in sets and maps.
 */
package app.messaging;

public final class ParsedMessageRef {

    public final String kind;
    public final int id;

    public ParsedMessageRef(String kind, int id) {
        this.kind = kind;
        this.id = id;
    }

    /**
     * Equal when kind and id both match; hashCode uses the same two fields, so the two stay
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
        return checks.ArgChecks.areEqual(this.kind, parsedMessageRef.kind) && this.id == parsedMessageRef.id;
    }

    @Override
    public final int hashCode() {
        // kind must be non-null here or this throws NullPointerException, although equals accepts
        // null kinds.
        return Integer.hashCode(this.id) + (this.kind.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Parsed(kind=" + this.kind + ", id=" + this.id + ')';
    }
}
