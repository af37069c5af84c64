// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package upload;

/**
 * A section that hands the message back for a later attempt.
 */
public final class HandBackSection implements SectionSink.Section {
    public final Uploader job;
    public final OutboundMessage message;
    public final int attempt;

    public HandBackSection(Uploader job, OutboundMessage message, int attempt) {
        this.job = job;
        this.message = message;
        this.attempt = attempt;
    }

    public void run() {
        this.job.scheduler.schedule(this.message, this.attempt, true);
    }
}
