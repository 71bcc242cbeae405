/*
 * Helpers for running work off the Android main thread or on it. Each async task gets its own
 * one-thread pool. The pool is shut down right after the task is submitted, so its thread ends
 * once the task completes.
 */
package com.albeto.sdk.proto;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池工具类
 */
public class ThreadUtils {

    public static final String TAG = "ThreadUtil";

    /**
     * 异步线程
     */
    public static void runAsync(Runnable task) {
        // The generated name includes the task's hash code.
        runAsyncNamed(task, "asynchronousRun-pool-" + task.hashCode());
    }

    /**
     * RunOnMainThread
     *
     * @param runnable 任务runnable
     */
    public static void runOnMainThread(Runnable runnable) {
        // A new Handler on the main looper is made for each call; the runnable runs on a later
        // pass of the main loop.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * RunAsyncNamed
     *
     * @param task 任务runnable
     * @param name 任务name
     */
    public static void runAsyncNamed(Runnable task, String name) {
        ThreadPoolExecutor pool = createExecutor(name);
        pool.execute(task);
        pool.shutdown();
    }

    public static ThreadPoolExecutor createExecutor(String name) {
        ThreadFactory build = new ThreadFactoryBuilder()
            .setNameFormat("tnt-" + name + "-" + System.currentTimeMillis() + "-%d").build();
        // One thread, a one-slot queue and AbortPolicy. runAsyncNamed submits a single task to
        // each new pool, so that limit is not reached there.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1), build,
            new ThreadPoolExecutor.AbortPolicy());
    }
}
