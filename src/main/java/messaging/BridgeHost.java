package messaging;

/** The activity that hosts the page's JavaScript bridge. */
public interface BridgeHost {
}
