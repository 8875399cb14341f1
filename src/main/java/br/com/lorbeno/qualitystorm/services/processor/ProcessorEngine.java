/*
 * Wraps a java.util.concurrent executor and records the Future of every task submitted through it,
 * so callers can cancel, poll or join the whole batch. Static factories pick a cached pool, a
 * single-thread executor, or a ThreadPoolExecutor fed by mTasksQueue. The expected order is to
 * submit tasks, call waitForBooleanResult or isDone, then call shutdown. Only cancelAllTasks
 * clears the recorded list, so polling and waiting cover every task submitted since the last
 * cancel.
 */
package br.com.lorbeno.qualitystorm.services.processor;

import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ProcessorEngine {
    /**
     * Used only as the maximum pool size of the ThreadPoolExecutor. For example, 4 processors give
     * 20.
     */
    public static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors() * 5;
    /**
     * Idle threads above the core size end after 10 seconds.
     */
    private static final int KEEP_ALIVE_TIME = 10;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * This queue is unbounded, so a ThreadPoolExecutor built on it never grows past corePoolSize.
     * Extra tasks wait here instead.
     */
    private BlockingQueue<Runnable> mTasksQueue = new LinkedBlockingQueue<>();
    /**
     * Holds the Future of every submission until cancelAllTasks, and is read by isDone and
     * waitForBooleanResult.
     */
    private List<Future> mRunningTaskList = new LinkedList<>();
    private ExecutorService mExecutorService;

    public static ProcessorEngine newCachedThreadPool() {
        return newCachedThreadPool(Thread.NORM_PRIORITY);
    }

    public static ProcessorEngine newCachedThreadPool(int threadPriority) {
        return new ProcessorEngine(true, threadPriority);
    }

    public static ProcessorEngine newSingleThreadPool() {
        return newSingleThreadPool(Thread.NORM_PRIORITY);
    }

    public static ProcessorEngine newSingleThreadPool(int threadPriority) {
        return new ProcessorEngine(false, threadPriority);
    }

    public static ProcessorEngine newMultiThreadPool(int threads) {
        return newMultiThreadPool(threads, Thread.NORM_PRIORITY);
    }

    /**
     * With the unbounded queue, core is the real thread count. For example, core 1 runs the tasks
     * one at a time in submission order.
     */
    public static ProcessorEngine newMultiThreadPool(int core, int threadPriority) {
        return new ProcessorEngine(core, NUMBER_OF_CORES, threadPriority);
    }

    private ProcessorEngine(int corePoolSize, int maximumPoolSize, int threadPriority) {
        mExecutorService = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mTasksQueue, new BackgroundThreadFactory(threadPriority));
    }

    private ProcessorEngine(boolean isCachedThreadPool, int threadPriority) {
        if (isCachedThreadPool)
            mExecutorService = Executors.newCachedThreadPool(new BackgroundThreadFactory());
        else
            mExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * The Future is recorded so the batch methods below can reach it. After shutdown, the executor
     * rejects new tasks.
     */
    public Future submit(Callable task) {
        Future future = mExecutorService.submit(task);
        mRunningTaskList.add(future);

        return future;
    }

    public Future submit(Runnable task) {
        Future future = mExecutorService.submit(task);
        mRunningTaskList.add(future);

        return future;
    }

    public Callable[] getListTasks() {
        return mTasksQueue.toArray(new Callable[]{});
    }

    /**
     * Locks on this, then empties the queue of tasks not yet started. Each unfinished Future is
     * cancelled with interruption, and the record is cleared.
     */
    public void cancelAllTasks() {
        synchronized (this) {
            mTasksQueue.clear();

            if (!ListUtils.isEmpty(mRunningTaskList)) {
                for (Future future : mRunningTaskList) {
                    if (!future.isDone())
                        future.cancel(true);
                }

                mRunningTaskList.clear();
            }
        }
    }

    /**
     * True only when every recorded Future is done; an empty record gives true. One unfinished
     * task makes the whole result false.
     */
    public boolean isDone() {
        boolean result = true;
        if (!ListUtils.isEmpty(mRunningTaskList)) {
            try {
                for (Future future : mRunningTaskList) {
                    result &= future.isDone();
                }
            } catch (Exception e) {
                QLog.e(ProcessorEngine.class, e);
            }
        }
        return result;
    }

    /**
     * Polls every 100 ms until isDone is true, so it always sleeps at least once. An interrupt
     * during sleep is swallowed and polling goes on.
     */
    private boolean waitForDone() {
        do {
            try {
                Thread.sleep(100);
            } catch (Exception e) {/*empty catch*/}
        } while (!isDone());

        return isDone();
    }

    /**
     * Each task must return a Boolean. A null or other result, or a task that failed or was
     * cancelled, throws inside the loop. That is logged, and false is returned.
     */
    public boolean waitForBooleanResult() {
        // Blocks until each recorded task is done, so the get calls below do not wait.
        waitForDone();

        boolean result = true;
        if (!ListUtils.isEmpty(mRunningTaskList)) {
            try {
                for (Future future : mRunningTaskList) {
                    // The results are ANDed. For example, true, false, true gives false.
                    result &= (Boolean) future.get();
                }
            } catch (Exception e) {
                result = false;
                QLog.e(ProcessorEngine.class, e);
            }
        }
        return result;
    }

    public List<Future> getRunningTasks() {
        return mRunningTaskList;
    }

    /**
     * Cancels recorded tasks first, then shutdownNow interrupts whatever the executor still runs.
     */
    public void shutdown() {
        cancelAllTasks();
        mExecutorService.shutdownNow();
    }

    private static class BackgroundThreadFactory implements ThreadFactory {
        private int mPriority;
        private static final String TAG = ProcessorEngine.BackgroundThreadFactory.class.getName();

        private BackgroundThreadFactory() {
            mPriority = Thread.NORM_PRIORITY;
        }

        private BackgroundThreadFactory(int priority) {
            mPriority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // Names the thread after the hash code of its runnable, which helps tell threads apart
            // in logs.
            thread.setName("ProcessorEngineDaemonThread: " + runnable.hashCode());
            thread.setPriority(Thread.MAX_PRIORITY);

            // An exception that escapes a pool thread is logged with only its message, not its
            // original stack.
            thread.setUncaughtExceptionHandler((t, e) -> QLog.e(ProcessorEngine.class, new Exception(e.getMessage())));

            return thread;
        }
    }
}
