package app.tasks;

public interface OnFailureListener {
    /**
     * Gets the task's exception; it is only dispatched for a failed task.
     */
    public abstract void onFailure(Exception error);
}
