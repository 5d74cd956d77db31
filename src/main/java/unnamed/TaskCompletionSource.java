/*
 * Wraps one Task and completes it from the producer side: each try method forwards to the task and
 * returns its boolean, and each set method throws IllegalStateException when that result is false
 * because the task was already completed.
 */
package unnamed;

public class TaskCompletionSource<TResult> {

	private final Task<TResult> task = new Task<>();

	public Task<TResult> getTask() {
		return task;
	}

	public boolean trySetCancelled() { return task.trySetCancelled(); }

	public boolean trySetResult(TResult result) {
		return task.trySetResult(result);
	}

	public boolean trySetException(Exception e) {
		return task.trySetError(e);
	}

	public void setCancelled() {
		if (!trySetCancelled()) {
			throw new IllegalStateException("Cannot cancel a completed task.");
		}
	}

	public void setResult(TResult result) {
		if (!trySetResult(result)) {
			throw new IllegalStateException("Cannot set the result of a completed task.");
		}
	}

	public void setException(Exception e) {
		if (!trySetException(e)) {
			throw new IllegalStateException("Cannot set the error on a completed task.");
		}
	}

}
