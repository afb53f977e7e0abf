/*
 * Runs XyCallBack tasks on a shared pool of background threads that grows on demand and reuses
 * idle threads. The callback object carries its own lifecycle: beforeStart runs on the caller,
 * running and run run on a worker, and completion is reported by the task itself.
 */
package com.syvivel.common.observable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务调度
 */
public class XyObservable {

    /**
     * Numbers worker threads in creation order, so their names read XyObservable-1, XyObservable-2
     * and so on.
     */
    private static final AtomicInteger THREAD_INDEX = new AtomicInteger();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "XyObservable-" + THREAD_INDEX.incrementAndGet());
            // Daemon threads do not keep the process's JVM alive when they are the only threads
            // left.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * 添加不自动结束的任务
     * beforeStart runs on the calling thread; running and run then run on a background thread.
     * Returning from run does not finish the task: run must call setFinish or setError itself,
     * for example from an asynchronous result. An exception thrown by run is reported through
     * setError with its message.
     */
    public static void addTaskNotFinish(final XyCallBack callBack) {
        if (callBack == null) {
            return;
        }
        // Any exception thrown by beforeStart reaches the caller, and the task is then never
        // scheduled.
        callBack.beforeStart();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callBack.running();
                    callBack.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.setError(e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
        });
    }
}
