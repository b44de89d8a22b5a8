/*
 * Drains a shared concurrent set of pending resource IDs, removing and logging each one with a
 * final count, and has a private routine that asks EXGameController to drop expired connections
 * and then prints the business pool status.
 */
package robot.mj.thread;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import robot.mj.EXGameController;

/**
 * 资源清理工具类
 */
public class ResourceCleanupUtil {

    // 待清理的资源集合
    private static final Set<String> pendingCleanupResources = ConcurrentHashMap.newKeySet();

    /**
     * 执行资源清理 - 可由外部调用
     */
    public static void performCleanup() {
        // An empty set returns at once, so no start or completion lines are logged.
        if (pendingCleanupResources.isEmpty()) {
            return;
        }

        System.out.println("开始执行资源清理，待清理资源数: " + pendingCleanupResources.size());

        int cleanedCount = 0;
        // Looping over a snapshot means IDs added while the loop runs stay pending for the next
        // call.
        Set<String> resourcesToClean = ConcurrentHashMap.newKeySet();
        resourcesToClean.addAll(pendingCleanupResources);

        for (String resourceId : resourcesToClean) {
            try {
                pendingCleanupResources.remove(resourceId);
                cleanedCount++;

                System.out.println("已清理资源: " + resourceId);
            } catch (Exception e) {
                System.err.println("清理资源时发生异常: " + resourceId + ", 错误: " + e.getMessage());
            }
        }

        System.out.println("资源清理完成，共清理: " + cleanedCount + " 个资源");
    }

    /**
     * 执行常规清理
     */
    private static void performRegularCleanup() {
        // Any exception from the connection cleanup or the status lookup is only logged and never
        // reaches the caller.
        try {
            // 清理过期的连接状态
            EXGameController.cleanupExpiredConnections();

            System.out.println("=== 系统资源状态 ===");
            System.out.println(ThreadPoolConfig.getThreadPoolStatus());

        } catch (Exception e) {
            System.err.println("执行常规清理时发生异常: " + e.getMessage());
        }
    }
}
