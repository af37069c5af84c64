// Stand-in for the push SDK's upload runtime, used by NotificationTask kind 1.
package u;

/**
 * A section that hands the message back for a later attempt.
 */
public final class e_2 implements v.i_2.Section {
    public final i_2 job;
    public final o.j_2 message;
    public final int attempt;

    public e_2(i_2 job, o.j_2 message, int attempt) {
        this.job = job;
        this.message = message;
        this.attempt = attempt;
    }

    public void run() {
        this.job.d.h(this.message, this.attempt, true);
    }
}
