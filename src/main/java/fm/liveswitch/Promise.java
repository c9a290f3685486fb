package fm.liveswitch;

/**
 * A future that its producer settles with resolve or reject.
 *
 * @param <T> the type of the result.
 */
public class Promise<T> extends Future<T> {

    /**
     * Resolves the promise with a result.
     *
     * @return true when this call settled the promise, false when it had settled already.
     */
    public boolean resolve(T result) {
        return settle(result, null, false);
    }

    /**
     * Rejects the promise with an exception.
     *
     * @return true when this call settled the promise, false when it had settled already.
     */
    public boolean reject(Exception exception) {
        return settle(null, exception, true);
    }
}
