// Stand-in for the client library's event pump: the replies and pushes that arrived on any
// TaurusClient wait here until a thread calls processEvents, which hands them on there.
package taurus.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetManager {
    private static final Logger log = LoggerFactory.getLogger(NetManager.class);
    private static final Queue<Runnable> EVENTS = new ConcurrentLinkedQueue<>();

    static void post(Runnable event) {
        EVENTS.add(event);
    }

    public static void processEvents() {
        Runnable event;
        while ((event = EVENTS.poll()) != null) {
            try {
                event.run();
            } catch (RuntimeException e) {
                log.error("event handler failed", e);
            }
        }
    }
}
