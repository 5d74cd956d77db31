package unnamed;

/**
 * The outcome of some work: a result, an error or a cancel, set once by its TaskCompletionSource.
 */
public class Task<TResult> {

    private boolean completed;
    private TResult result;

    synchronized boolean trySetCancelled() {
        // The first trySet call wins; later ones return false and leave the outcome unchanged.
        if (completed)
            return false;
        completed = true;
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
        return true;
    }

    public synchronized TResult getResult() {
        // Null until a result is set, and still null after a cancel or an error.
        return result;
    }
}
