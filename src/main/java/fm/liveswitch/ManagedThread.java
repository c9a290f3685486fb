package fm.liveswitch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs actions off the caller's thread.
 */
public class ManagedThread {

    /** One background thread, so dispatched actions run in the order they were dispatched. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ManagedThread");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the action on a background thread and returns at once.
     *
     * @param action - The action to run.
     */
    public static void dispatch(IAction0 action) {
        executor.execute(action::invoke);
    }
}
