/*
 * Checks that a Promise settles only once: later resolve or reject calls return false and change
 * nothing, and each then callback runs exactly once with the first outcome, whether it was added
 * before or after settling.
 */
package fm.liveswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PromiseTest {

    private static <T> void listen(Future<T> future, List<String> heard) {
        future.then(result -> heard.add("resolved " + result), exception -> heard.add("rejected " + exception.getMessage()));
    }

    @Test
    public void settlesOnceAndRunsEachCallbackOnce() {
        List<String> heard = new ArrayList<>();
        Promise<String> resolved = new Promise<>();
        listen(resolved, heard);
        assertTrue(heard.isEmpty());
        assertTrue(resolved.resolve("a"));
        assertFalse(resolved.resolve("b"));
        assertFalse(resolved.reject(new Exception("c")));
        // A callback added after the promise settled runs at once, with the first outcome.
        listen(resolved, heard);

        Promise<String> rejected = new Promise<>();
        listen(rejected, heard);
        assertTrue(rejected.reject(new Exception("d")));
        assertFalse(rejected.resolve("e"));
        // The list holds the first listener's "a", the late listener's immediate replay of "a",
        // then the rejection; "b", "c" and "e" never appear.
        assertEquals(List.of("resolved a", "resolved a", "rejected d"), heard);
    }
}
