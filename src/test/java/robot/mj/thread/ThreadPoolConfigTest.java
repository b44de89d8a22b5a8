/*
 * Checks three things about ThreadPoolConfig's static pools: its scheduler still runs a later task
 * after one throws, its business pool runs work, and shutdown stops both pools.
 */
package robot.mj.thread;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadPoolConfigTest {

    @Test
    void delayedTaskRunsAfterAFailingOneAndShutdownStopsBothPools() throws Exception {
        CountDownLatch delayed = new CountDownLatch(1);
        CountDownLatch business = new CountDownLatch(1);
        // Has no delay, so it fails before the 100 ms task is due.
        ThreadPoolConfig.scheduleDelay(() -> {
            throw new IllegalStateException("boom");
        }, 0, TimeUnit.MILLISECONDS);
        ThreadPoolConfig.scheduleDelay(delayed::countDown, 100, TimeUnit.MILLISECONDS);
        ThreadPoolConfig.getBusinessThreadPool().execute(business::countDown);
        assertTrue(delayed.await(5, TimeUnit.SECONDS));
        assertTrue(business.await(5, TimeUnit.SECONDS));

        // The pools are static and shared, so this must follow every other use of them in the
        // test.
        ThreadPoolConfig.shutdown();
        assertTrue(ThreadPoolConfig.getScheduledExecutorService().isShutdown());
        assertTrue(ThreadPoolConfig.getBusinessThreadPool().isShutdown());
    }
}
