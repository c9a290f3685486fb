package fm.liveswitch;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an operation that settles later: resolved with a result, or rejected with an
 * exception, once.
 *
 * @param <T> the type of the result.
 */
public abstract class Future<T> {

    /** Callbacks added before the future settled; guarded by itself. */
    private final List<IAction0> callbacks = new ArrayList<IAction0>();
    private boolean settled;
    private boolean rejected;
    private T result;
    private Exception exception;

    /**
     * Runs resolveAction with the result, or rejectAction with the exception, once the future
     * settles; at once, on this thread, if it already has. Otherwise the action runs on the thread
     * that settles it.
     *
     * @param resolveAction - Run when the future resolves; may be null.
     * @param rejectAction - Run when the future rejects; may be null.
     */
    public void then(IAction1<T> resolveAction, IAction1<Exception> rejectAction) {
        IAction0 callback = () -> {
            if (rejected) {
                if (rejectAction != null) {
                    rejectAction.invoke(exception);
                }
            } else if (resolveAction != null) {
                resolveAction.invoke(result);
            }
        };
        synchronized (callbacks) {
            if (!settled) {
                callbacks.add(callback);
                return;
            }
        }
        callback.invoke();
    }

    /**
     * Settles the future unless it has settled already, then runs the waiting callbacks.
     *
     * @return true when this call settled the future.
     */
    protected boolean settle(T result, Exception exception, boolean rejected) {
        List<IAction0> waiting;
        synchronized (callbacks) {
            if (settled) {
                return false;
            }
            this.result = result;
            this.exception = exception;
            this.rejected = rejected;
            settled = true;
            waiting = new ArrayList<IAction0>(callbacks);
            callbacks.clear();
        }
        for (IAction0 callback : waiting) {
            callback.invoke();
        }
        return true;
    }
}
