/*
 * Lets a thread block until a task settles: each of the four callbacks counts the latch down,
 * which wakes anyone waiting on it. The no-argument constructor uses a one-count latch.
 */
package app.tasks;

import java.util.concurrent.CountDownLatch;

public final class BlockingWaitListener implements OnSuccessListener, OnFailureListener, OnCanceledListener, OnCompleteListener {
    public final CountDownLatch latch;

    public BlockingWaitListener(CountDownLatch latch) {
        this.latch = latch;
    }

    public BlockingWaitListener() {
        this.latch = new CountDownLatch(1);
    }

    public final void onCanceled() {
        this.latch.countDown();
    }

    public final void onComplete(Task task) {
        this.latch.countDown();
    }

    public final void onFailure(Exception error) {
        this.latch.countDown();
    }

    public final void onSuccess(Object obj) {
        this.latch.countDown();
    }
}
