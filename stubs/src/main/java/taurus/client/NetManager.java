// Stand-in for the client library's event pump: the replies and pushes that arrived on any
// TaurusClient wait here until a thread calls processEvents, which hands them on there. An
// exception from a handler reaches that caller; the events after it stay queued.
package taurus.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetManager {
    private static final Queue<Runnable> EVENTS = new ConcurrentLinkedQueue<>();

    static void post(Runnable event) {
        EVENTS.add(event);
    }

    public static void processEvents() {
        Runnable event;
        while ((event = EVENTS.poll()) != null) {
            event.run();
        }
    }
}
