/*
 * Supplies process-wide executors for background and main-thread work. Three executors are built
 * when the class loads: a three-thread pool for network I/O, a single thread for disk I/O, and one
 * that posts to the Android main looper. Two more are built lazily on first request behind
 * double-checked locking: a general pool of five threads and a three-thread scheduler whose
 * threads get timer names. Callers only ever receive these shared instances, and nothing here
 * shuts them down, so they live as long as the process.
 */
package com.lc.commonlib;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PoolThreads {
    // 声明为static，类加载的时候就创建好单例类对象
    private static final NetIOExecutor NET_IO_EXECUTOR = new NetIOExecutor();
    private static final DiskIOExecutor DISK_IO_EXECUTOR = new DiskIOExecutor();
    private static final MainExecutor MAIN_EXECUTOR = new MainExecutor();

    private static PoolThreads.ThreadPool mNormalThreadPoolProxy;
    private static ScheduledExecutorService mTimerSchedus;

    /**
     * Wraps the general-purpose ThreadPoolExecutor; the wrapper is created once and getThreadPool
     * hands out its executor directly.
     */
    private static final class ThreadPool{
        private int mCorePoolSize = 5;
        private int mMaximumPoolSize = 5;
        ThreadPoolExecutor mExecutor;

        public ThreadPool() {
            initThreadPoolExecutor();
        }

        private void initThreadPoolExecutor() {
            // The outer check skips the lock when a live executor exists; the inner check repeats
            // it under the class lock so two threads cannot both build one.
            if (mExecutor == null || mExecutor.isShutdown() || mExecutor.isTerminated()) {
                synchronized (ThreadPool.class) {
                    if (mExecutor == null || mExecutor.isShutdown() || mExecutor.isTerminated()) {
                        TimeUnit unit = TimeUnit.MILLISECONDS;
                        // The deque has no capacity bound, so work waits in the queue instead of
                        // growing the pool past five threads, and the discard policy only drops
                        // tasks submitted after shutdown, without any error.
                        BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<Runnable>();
                        ThreadFactory threadFactory = Executors.defaultThreadFactory();
                        RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardPolicy();
                        // Core and maximum sizes are both 5, so the 3000 ms keep-alive never
                        // retires a thread and idle workers stay alive.
                        mExecutor = new ThreadPoolExecutor(mCorePoolSize, mMaximumPoolSize, 3000, unit, workQueue, threadFactory, handler);
                    }
                }
            }
        }
    }

    /**
     * 获得一个现成的高性能的线程池(可以直接提交执行的任务到线程池就可以了)
     */
    public static ThreadPoolExecutor getThreadPool() {
        if (mNormalThreadPoolProxy == null ) {
            synchronized (PoolThreads.class) {
                if (mNormalThreadPoolProxy == null) {
                    mNormalThreadPoolProxy = new ThreadPool();
                }
            }
        }
        return mNormalThreadPoolProxy.mExecutor;
    }

    /**
     * 获得定时任务的调度执行器 使用跟Timer相同的。
     */
    public static ScheduledExecutorService getTimerSchedues() {
        if (mTimerSchedus == null) {
            synchronized (PoolThreads.class) {
                if (mTimerSchedus == null) {
                    // Three core threads serve every scheduled task, and each of them is made by
                    // TimerThreadFactory.
                    mTimerSchedus = new ScheduledThreadPoolExecutor(3, new PoolThreads.TimerThreadFactory());
                }
            }
        }
        return mTimerSchedus;
    }

    /**
     * 定时任务的线程工厂
     */
    private static final class TimerThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            // Names carry the creation time in milliseconds, so two threads made in the same
            // millisecond share a name.
            String name = "Thread-Name-Timer:" + System.currentTimeMillis();
            return new Thread(r, name);
        }
    }

    public static Executor getDiskIOExecutor(){
        return DISK_IO_EXECUTOR;
    }


    public static Executor getNetIOExecutor(){
        return NET_IO_EXECUTOR;
    }

    public static Executor getMainExecutor(){
        return MAIN_EXECUTOR;
    }

    /**
     * 网络I/O使用线程池
     */
    private static final class NetIOExecutor implements Executor {
        private final ExecutorService executorService;

        public NetIOExecutor() {
            // At most three network tasks run at once; further ones wait in the pool's queue.
            executorService = Executors.newFixedThreadPool(3);
        }

        @Override
        public void execute(Runnable command) {
            executorService.execute(command);
        }

    }

    /**
     * 磁盘I/O使用单一线程池
     */
    private static final class DiskIOExecutor implements Executor {
        private final ExecutorService executorService;
        public DiskIOExecutor() {
            // One worker runs disk tasks one at a time, in submission order.
            executorService = Executors.newSingleThreadExecutor();
        }
        @Override
        public void execute(Runnable command) {
            executorService.execute(command);
        }

    }

    /**
     * 主线程执行使用Handler
     */
    private static final class MainExecutor implements Executor {
        /**
         * The handler is bound to the main looper explicitly, so it can be built from any thread,
         * including when the class loads on a background thread.
         */
        private Handler mhandle = new Handler(Looper.getMainLooper());
        @Override
        public void execute(Runnable command){
            // Posting defers the task to a later pass of the main loop, even when the caller is
            // already on the main thread.
            mhandle.post(command);
        }
    }

}
