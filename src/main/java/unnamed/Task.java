package unnamed;

/**
 * The outcome of some work: a result, an error or a cancel, set once by its TaskCompletionSource.
 */
public class Task<TResult> {

    private boolean completed, cancelled;
    private TResult result;
    private Exception error;

    synchronized boolean trySetCancelled() {
        if (completed)
            return false;
        completed = cancelled = true;
        return true;
    }

    synchronized boolean trySetResult(TResult result) {
        if (completed)
            return false;
        completed = true;
        this.result = result;
        return true;
    }

    synchronized boolean trySetError(Exception error) {
        if (completed)
            return false;
        completed = true;
        this.error = error;
        return true;
    }

    public synchronized TResult getResult() {
        return result;
    }
}
