// Stand-in for the push SDK (not served in a form that runs here): the app's push options.
package push;

public final class PushOptions {
    public final String apiKey;
    public final String applicationId;
    public final String projectId;
    public final String senderId;

    public PushOptions(String apiKey, String applicationId, String projectId, String senderId) {
        this.apiKey = apiKey;
        this.applicationId = applicationId;
        this.projectId = projectId;
        this.senderId = senderId;
    }
}
