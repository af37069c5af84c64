package app.tasks;

public interface OnCanceledListener {
    /**
     * Runs only for a canceled task.
     */
    public abstract void onCanceled();
}
