/*
 * Tests a small task library. A Task holds one outcome (result, exception or canceled), and
 * TaskCompletionSource sets that outcome. Dispatchers added with addListener run listeners or
 * continuations on an Executor. The executor here only queues runnables, so nothing runs until
 * drain, which lets each test check that work is deferred. Helpers build tasks that are already
 * completed (done) and attach one listener per outcome kind (listen). Others chain a target task
 * through a ContinuationDispatcher or a success continuation and return it after draining.
 */
package app.tasks;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.Test;

public class TasksTest {
    /**
     * Sentinel passed to done to get a canceled task instead of one holding a result.
     */
    private static final Object CANCEL = new Object();
    private final ArrayDeque<Runnable> queued = new ArrayDeque<>();
    /**
     * Executor that only queues work, so drain decides when callbacks run.
     */
    private final Executor exec = queued::add;
    private final List<String> log = new ArrayList<>();
    private final IOException boom = new IOException("boom");

    /**
     * Runs queued work in FIFO order until empty, including work queued while draining; chained
     * targets rely on this.
     */
    private void drain() {
        while (!queued.isEmpty()) queued.poll().run();
    }

    /**
     * CANCEL cancels the task, an Exception sets the failure, and any other value, null included,
     * becomes the result.
     */
    private static Task done(Object outcome) {
        Task t = new Task();
        if (outcome == CANCEL) t.setCanceled();
        else if (outcome instanceof Exception) t.setException((Exception) outcome);
        else t.setResult(outcome);
        return t;
    }

    /**
     * One listener per outcome kind; the expected logs show the matching outcome entry before
     * complete.
     */
    private void listen(Task t) {
        t.addListener(new ListenerDispatcher(exec, (OnSuccessListener) r -> log.add("success " + r)));
        t.addListener(new ListenerDispatcher(exec, (OnFailureListener) e -> log.add("failure " + e.getMessage())));
        t.addListener(new ListenerDispatcher(exec, (OnCanceledListener) () -> log.add("canceled")));
        t.addListener(new ListenerDispatcher(exec, (OnCompleteListener) x -> log.add("complete")));
    }

    /**
     * The source is already complete, but the target must still be incomplete before drain, which
     * shows dispatch goes through the executor rather than running inline.
     */
    private Task after(Object outcome, TaskDispatchCallback dispatcher, Task target) {
        done(outcome).addListener(dispatcher);
        assertFalse(target.complete);
        drain();
        return target;
    }

    /**
     * mode 0 maps the finished source to a value. mode 1 expects the function to return a Task
     * whose outcome the target then takes, as the two continuation tests show.
     */
    private Task continueWith(Object outcome, int mode, ContinuationFunction fn) {
        Task t = new Task();
        return after(outcome, new ContinuationDispatcher(exec, fn, t, mode), t);
    }

    private Task onSuccessTask(Object outcome, SuccessContinuation c) {
        Task t = new Task();
        return after(outcome, new ListenerDispatcher(exec, c, t), t);
    }

    @Test
    public void listenersRunOnTheirExecutorOnlyForTheirOutcome() {
        TaskCompletionSource src = new TaskCompletionSource();
        listen(src.task);
        src.setResult("r");
        assertTrue(log.isEmpty());
        drain();
        assertEquals(List.of("success r", "complete"), log);

        log.clear();
        TaskCompletionSource failing = new TaskCompletionSource();
        listen(failing.task);
        assertTrue(failing.trySetException(boom));
        drain();
        assertEquals(List.of("failure boom", "complete"), log);

        log.clear();
        Task canceled = new Task();
        listen(canceled);
        assertTrue(canceled.setCanceled());
        drain();
        assertEquals(List.of("canceled", "complete"), log);
    }

    /**
     * After the first trySetResult, a second trySetResult and trySetException do nothing,
     * trySetException returns false and setCanceled returns false. setResult throws
     * IllegalStateException. Listeners added afterwards still see "first".
     */
    @Test
    public void taskCompletesOnceAndLateListenersSeeTheFirstOutcome() {
        TaskCompletionSource src = new TaskCompletionSource();
        src.trySetResult("first");
        src.trySetResult("second");
        assertFalse(src.trySetException(boom));
        assertFalse(src.task.setCanceled());
        assertThrows(IllegalStateException.class, () -> src.setResult("third"));
        listen(src.task);
        drain();
        assertEquals(List.of("success first", "complete"), log);
    }

    /**
     * In mode 0 the function sees both results and failures, and an exception it throws becomes
     * the target's exception as the same object. A canceled source cancels the target without
     * calling the function.
     */
    @Test
    public void continuationMapsEveryOutcomeButCancel() {
        assertEquals("a!", continueWith("a", 0, t -> t.result + "!").result);
        assertEquals("saw boom", continueWith(boom, 0, t -> "saw " + t.exception.getMessage()).result);
        assertSame(boom, continueWith("a", 0, t -> { throw boom; }).exception);
        assertTrue(continueWith(CANCEL, 0, t -> { throw new AssertionError(); }).canceled);
    }

    /**
     * target completes only after the returned task does, and only through the executor. A
     * returned failed or canceled task passes its outcome on, and returning null fails the target
     * with NullPointerException.
     */
    @Test
    public void taskContinuationFollowsTheReturnedTask() {
        Task inner = new Task();
        Task target = continueWith("a", 1, t -> inner);
        inner.setResult("b");
        assertFalse(target.complete);
        drain();
        assertEquals("b", target.result);
        assertSame(boom, continueWith("a", 1, t -> done(boom)).exception);
        assertTrue(continueWith("a", 1, t -> done(CANCEL)).canceled);
        assertTrue(continueWith("a", 1, t -> null).exception instanceof NullPointerException);
    }

    /**
     * Follows the returned task as mode 1 does. A failed or canceled source passes its outcome on
     * without calling the function.
     */
    @Test
    public void successContinuationRunsOnlyOnSuccess() {
        Task inner = new Task();
        Task target = onSuccessTask("a", r -> "a".equals(r) ? inner : null);
        inner.setResult("b");
        assertFalse(target.complete);
        drain();
        assertEquals("b", target.result);
        SuccessContinuation never = r -> { throw new AssertionError(); };
        assertSame(boom, onSuccessTask(boom, never).exception);
        assertTrue(onSuccessTask(CANCEL, never).canceled);
        assertTrue(onSuccessTask("a", r -> null).exception instanceof NullPointerException);
    }
}
