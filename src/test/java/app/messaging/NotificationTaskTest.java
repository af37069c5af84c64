/*
 * Tests NotificationTask, which runs an Uploader for one OutboundMessage. With a connected network
 * the message lands in job.sent; with no network or a disconnected one it is handed to the
 * scheduler lambda. The task's callback is logged last in each case. send sets the active network
 * on the shadow ConnectivityManager and builds an Uploader whose cleanup and scheduler lambdas
 * write to log. It then runs the task on the test thread. Scheduler entries record payload,
 * attempt number and the later flag.
 */
package app.messaging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import upload.OutboundMessage;
import upload.SectionSink;
import upload.Uploader;

@RunWith(RobolectricTestRunner.class)
public class NotificationTaskTest {
    private final List<String> log = new ArrayList<>();
    private final SectionSink sink = new SectionSink();
    private boolean schedulerFails;
    private List<OutboundMessage> sent;

    @After
    public void tearDown() {
        testing.AppState.reset();
    }

    /**
     * Builds a Wi-Fi NetworkInfo that is connected or disconnected, which send sets as the active
     * network.
     */
    private static NetworkInfo network(boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? State.CONNECTED : State.DISCONNECTED);
    }

    private void send(NetworkInfo network, int attempt) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        Uploader job = new Uploader(app, () -> log.add("clean"), (m, a, later) -> {
            if (schedulerFails) throw new IllegalStateException();
            log.add(m.payload + " " + a + " " + later);
        }, sink);
        // Keeps the last Uploader's sent list so the asserts can read it after run.
        sent = job.sent;
        new NotificationTask(job, new OutboundMessage("hi"), attempt, () -> log.add("callback")).run();
    }

    @Test
    public void sendsWhenConnected() {
        send(network(true), 2);
        assertEquals(1, sent.size());
        assertEquals(List.of("clean", "callback"), log);
    }

    /**
     * A null active network and a disconnected one are handled the same way. The message is handed
     * back with attempt 2 unchanged and later true, and each run logs clean first and callback
     * last.
     */
    @Test
    public void handsMessageBackForLaterWithoutConnectedNetwork() {
        send(null, 2);
        send(network(false), 2);
        assertEquals(List.of("clean", "hi 2 true", "callback", "clean", "hi 2 true", "callback"), log);
        assertTrue(sent.isEmpty());
    }

    /**
     * With the sink closed the message is not sent. It is rescheduled with attempt 3, which is 2
     * plus 1, and later false, and callback is still the final entry.
     */
    @Test
    public void closedSinkReschedulesNextAttempt() {
        sink.close();
        send(network(true), 2);
        assertTrue(sent.isEmpty());
        assertTrue(log.contains("hi 3 false"));
        assertEquals("callback", log.get(log.size() - 1));
    }

    /**
     * The scheduler's exception escapes run, yet callback is still the last log entry.
     */
    @Test
    public void callbackRunsEvenWhenSchedulerThrows() {
        schedulerFails = true;
        assertThrows(IllegalStateException.class, () -> send(null, 1));
        assertEquals("callback", log.get(log.size() - 1));
    }
}
