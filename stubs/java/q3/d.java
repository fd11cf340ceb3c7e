// Stand-in for the Play review API's task type (obfuscated names as the code calls them): g() successful, e() result, d() exception, a() adds a completion listener.
package q3;

public class d<T> {
    private final T result;
    private final Exception exception;

    public d(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean g() {
        return exception == null;
    }

    /**
     * Returns the result even when the task failed, where a Play task throws instead.
     */
    public T e() {
        return result;
    }

    public Exception d() {
        return exception;
    }

    /** The task is complete already, so the listener runs at once. */
    public d<T> a(Listener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public interface Listener<T> {
        void onComplete(d<T> task);
    }
}
