/*
 * Callback that receives the result object of a successful task.
 */
package app.tasks;

public interface OnSuccessListener {
    public abstract void onSuccess(Object obj);
}
