// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package upload;

/**
 * An outbound message.
 */
public final class OutboundMessage {
    public final String payload;

    public OutboundMessage(String payload) {
        this.payload = payload;
    }
}
