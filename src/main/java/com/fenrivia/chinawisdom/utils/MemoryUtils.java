/*
 * Reads heap figures from Runtime and logs them, and tests usage against fixed thresholds. Past
 * 75% it requests a collection, logging memory before and after. Usage is total minus free,
 * measured against maxMemory, the heap limit, rather than the heap allocated so far.
 */
package com.fenrivia.chinawisdom.utils;

import com.syvivel.common.utils.ALog;

/**
 * 内存管理工具类
 */
public class MemoryUtils {

    private static final String TAG = "MemoryUtils";

    /**
     * 输出当前内存使用情况（使用{}占位符）
     * @param tag 标签，用于标识调用位置
     */
    public static void logMemoryUsage(String tag) {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();        // 最大可用内存
        long totalMemory = runtime.totalMemory();    // 已分配的总内存
        long freeMemory = runtime.freeMemory();      // 可回收的空闲内存
        // Example: max 256 MB, allocated 220 MB and free 10 MB give used 210 MB and 82.0%, which
        // also triggers the warning below.
        long usedMemory = totalMemory - freeMemory;  // 当前已使用的内存

        ALog.i( "{} - 内存使用情况:", tag);
        // Integer division truncates to whole megabytes, so anything under 1 MB logs as 0.
        ALog.i( "  最大内存: {} MB",  maxMemory / 1024 / 1024);
        ALog.i( "  已分配内存: {} MB",  totalMemory / 1024 / 1024);
        ALog.i( "  已使用内存: {} MB",  usedMemory / 1024 / 1024);
        ALog.i( "  空闲内存: {} MB",  freeMemory / 1024 / 1024);
        ALog.i( "  内存使用率: {:.1f}%", usedMemory * 100.0 / maxMemory);

        // 内存使用率超过80%时发出警告
        if (usedMemory * 100.0 / maxMemory > 80) {
            ALog.w( "内存使用率过高，可能触发GC或OOM");
        }
    }

    /**
     * 检查是否需要垃圾回收
     * @return true 如果内存使用超过75%
     */
    public static boolean shouldTriggerGC() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        // Same ratio as logMemoryUsage, but with a 75% threshold instead of 80%.
        return usedMemory * 100.0 / maxMemory > 75;
    }

    /**
     * 安全触发垃圾回收
     * @param reason 触发原因
     */
    public static void safeGC(String reason) {
        // Below the threshold nothing is logged or collected.
        if (shouldTriggerGC()) {
            ALog.i( "触发垃圾回收 - 原因: {}", reason);
            logMemoryUsage("GC前");

            // 触发垃圾回收
            System.gc();

            // 短暂等待GC完成
            try {
                // System.gc only requests a collection, so this pause gives it a moment before the
                // second log. An interrupt ends the wait early and restores the thread's interrupt
                // flag.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            logMemoryUsage("GC后");
        }
    }

    /**
     * 获取可用内存（MB）
     * @return 可用内存大小（MB）
     */
    public static long getAvailableMemoryMB() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        // Heap not yet allocated also counts as available; for example, max 256 MB minus used 210
        // MB gives 46.
        return (maxMemory - usedMemory) / 1024 / 1024;
    }

    /**
     * 检查内存是否足够
     * @param requiredMB 需要的内存大小（MB）
     * @return true 如果内存足够
     */
    public static boolean hasEnoughMemory(long requiredMB) {
        long availableMB = getAvailableMemoryMB();
        // A request equal to the available amount counts as enough.
        boolean enough = availableMB >= requiredMB;
        if (!enough) {
            ALog.w( "内存不足 - 需要: {} MB, 可用: {} MB", requiredMB, availableMB);
        }
        return enough;
    }
}
