/*
 * Owns two process-wide executors, a bounded business pool and a two-thread scheduler, both making
 * numbered low-priority daemon threads. scheduleDelay runs tasks on the scheduler with timing logs
 * and exception capture, and getThreadPoolStatus reads the business pool's counters. shutdown
 * stops the scheduler first and the business pool second, each with a grace period before forcing
 * it.
 */
package robot.mj.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池配置类
 */
public class ThreadPoolConfig {

    /**
     * 业务逻辑线程池
     */
    private static final ExecutorService BUSINESS_THREAD_POOL =
            new ThreadPoolExecutor(
                    5,  // 核心线程数
                    20, // 最大线程数
                    60L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(5000),
                    new ThreadFactory() {
                        // The counter starts at 1 and each new thread takes the next value, giving
                        // the names RobotBusinessThread-1, RobotBusinessThread-2 and so on.
                        private final AtomicInteger threadNumber = new AtomicInteger(1);
                        @Override
                        public Thread newThread(Runnable r) {
                            // Beyond the 5 core threads, new ones are created only once the
                            // 5000-slot queue is full; with 20 busy threads and a full queue,
                            // CallerRunsPolicy runs the task on the submitting thread, which slows
                            // that caller down.
                            Thread t = new Thread(r, "RobotBusinessThread-" + threadNumber.getAndIncrement());
                            // Daemon threads do not keep the JVM alive, so pending work can be
                            // dropped at exit unless shutdown is called first.
                            t.setDaemon(true);
                            // Priority 4 is one below Thread.NORM_PRIORITY.
                            t.setPriority(4);
                            return t;
                        }
                    },
                    new ThreadPoolExecutor.CallerRunsPolicy()
            );

    /**
     * 定时任务线程池
     */
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE =
            new ScheduledThreadPoolExecutor(
                    2,
                    new ThreadFactory() {
                        private final AtomicInteger threadNumber = new AtomicInteger(1);
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "RobotScheduledThread-" + threadNumber.getAndIncrement());
                            // Same daemon and priority settings as the business threads; the
                            // scheduler keeps 2 threads and its delay queue is unbounded.
                            t.setDaemon(true);
                            t.setPriority(4);
                            return t;
                        }
                    }
            );

    public static ExecutorService getBusinessThreadPool() {
        return BUSINESS_THREAD_POOL;
    }

    public static ScheduledExecutorService getScheduledExecutorService() {
        return SCHEDULED_EXECUTOR_SERVICE;
    }

    /**
     * 提交延迟任务
     */
    public static void scheduleDelay(Runnable task, long delay, TimeUnit unit) {
        System.out.println("提交延迟任务: 延迟" + delay + " " + unit + ", 当前时间: " + System.currentTimeMillis());

        // The returned future is discarded, so this try block is the only place where a task's
        // Exception gets reported.
        SCHEDULED_EXECUTOR_SERVICE.schedule(() -> {
            try {
                System.out.println("执行延迟任务开始: 当前时间: " + System.currentTimeMillis());
                task.run();
                System.out.println("执行延迟任务完成: 当前时间: " + System.currentTimeMillis());
            } catch (Exception e) {
                System.err.println("延迟任务执行异常: " + e.getMessage());
            }
        }, delay, unit);
    }

    /**
     * 关闭线程池
     */
    public static void shutdown() {
        System.out.println("开始关闭线程池...");

        // 关闭定时任务线程池
        SCHEDULED_EXECUTOR_SERVICE.shutdown();
        try {
            if (!SCHEDULED_EXECUTOR_SERVICE.awaitTermination(3, TimeUnit.SECONDS)) {
                System.out.println("定时任务线程池强制关闭");
                SCHEDULED_EXECUTOR_SERVICE.shutdownNow();
            }
        } catch (InterruptedException e) {
            // On interrupt the scheduler is forced down and the interrupt flag is restored; the
            // business pool is still shut down afterwards.
            SCHEDULED_EXECUTOR_SERVICE.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // 关闭业务线程池
        BUSINESS_THREAD_POOL.shutdown();
        try {
            // Together with the 3-second scheduler wait, shutdown can block for about 8 seconds
            // before both pools are forced.
            if (!BUSINESS_THREAD_POOL.awaitTermination(5, TimeUnit.SECONDS)) {
                System.out.println("业务线程池强制关闭");
                BUSINESS_THREAD_POOL.shutdownNow();
            }
        } catch (InterruptedException e) {
            BUSINESS_THREAD_POOL.shutdownNow();
            Thread.currentThread().interrupt();
        }

        System.out.println("线程池关闭完成");
    }

    /**
     * 获取线程池状态信息
     */
    public static String getThreadPoolStatus() {
        // The cast holds because the field is built as a ThreadPoolExecutor; the active and
        // completed counts are approximate snapshots.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) BUSINESS_THREAD_POOL;
        return String.format("线程池状态 - 核心:%d, 活跃:%d, 完成:%d, 队列:%d",
                executor.getCorePoolSize(),
                executor.getActiveCount(),
                executor.getCompletedTaskCount(),
                executor.getQueue().size());
    }
}
