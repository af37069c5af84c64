// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package o;

/**
 * An outbound message.
 */
public final class j_2 {
    public final String payload;

    public j_2(String payload) {
        this.payload = payload;
    }
}
