/*
 * Runs loadables one at a time on a single worker thread and reports back on the looper of the
 * thread that started them. Each startLoading builds a LoadTask, which is both the Runnable given
 * to the executor and a Handler on the caller's looper. Its run calls load() on the worker and
 * posts MSG_FINISH or MSG_IO_EXCEPTION, and its handleMessage turns that into onLoadCompleted,
 * onLoadCanceled or onLoadError. After an error, the callback's LoadAction either restarts the
 * same task after a delay or ends it and stores the error in fatalError. currentTask and
 * fatalError change only on the looper thread, while canceled is volatile because the worker reads
 * it.
 */
package app.abr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one {@link Loadable} at a time on its own thread. The callbacks arrive on the looper of the
 * thread that called {@link #startLoading}. After a load ends in an error that is not retried,
 * {@link #maybeThrowError()} throws that error until the next load starts.
 */
public final class Loader {

    /** An object that can be loaded by a {@link Loader}. */
    public interface Loadable {
        /** Stops the load; {@link #load()} should then return soon. */
        void cancelLoad();

        /** Does the work; runs on the loader's thread. */
        void load() throws IOException;
    }

    /** Told how a load ended, on the thread that started it. */
    public interface LoadCallback<T extends Loadable> {
        void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

        /** Returns what to do next; errorCount counts the errors of this load so far. */
        LoadAction onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error,
                               int errorCount);
    }

    /**
     * The two retry types differ only in whether errorCount is reset to 1 before the delay is
     * worked out.
     */
    private static final int ACTION_TYPE_RETRY = 0;
    private static final int ACTION_TYPE_RETRY_AND_RESET_ERROR_COUNT = 1;
    private static final int ACTION_TYPE_DONT_RETRY = 2;
    private static final int ACTION_TYPE_DONT_RETRY_FATAL = 3;

    /** What the loader does after an error. */
    public static final class LoadAction {
        private final int type;
        private final long retryDelayMillis;

        private LoadAction(int type, long retryDelayMillis) {
            this.type = type;
            this.retryDelayMillis = retryDelayMillis;
        }

        /**
         * The two non-retry types are handled alike by handleMessage: both end the task and store
         * the error.
         */
        public boolean isRetry() {
            return type == ACTION_TYPE_RETRY || type == ACTION_TYPE_RETRY_AND_RESET_ERROR_COUNT;
        }
    }

    /** Retry after the default delay. */
    public static final LoadAction RETRY = createRetryAction(false, -9223372036854775807L);
    public static final LoadAction DONT_RETRY = new LoadAction(ACTION_TYPE_DONT_RETRY, -9223372036854775807L);
    public static final LoadAction DONT_RETRY_FATAL = new LoadAction(ACTION_TYPE_DONT_RETRY_FATAL, -9223372036854775807L);

    /**
     * A retry after retryDelayMillis; -9223372036854775807L gives the default delay of
     * min((errorCount - 1) * 1000, 5000) ms.
     */
    public static LoadAction createRetryAction(boolean resetErrorCount, long retryDelayMillis) {
        return new LoadAction(resetErrorCount ? ACTION_TYPE_RETRY_AND_RESET_ERROR_COUNT : ACTION_TYPE_RETRY,
                retryDelayMillis);
    }

    private final ExecutorService executor;
    private LoadTask<? extends Loadable> currentTask;
    private IOException fatalError;

    public Loader(String threadName, LoaderOptions options) {
        // At most one thread, an unbounded queue and a 10-second keep-alive. Tasks waiting in the
        // queue run in the order they were submitted.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> new Thread(runnable, threadName));
        // An idle loader keeps no thread.
        executor.allowCoreThreadTimeOut(true);
        this.executor = executor;
    }

    /**
     * Starts loading; the calling thread must have a looper.
     *
     * @param minRetryCount While retrying, {@link #maybeThrowError()} throws the current error once
     *     more than this many errors have occurred.
     * @return The elapsed realtime at the start.
     */
    public <T extends Loadable> long startLoading(T loadable, LoadCallback<T> callback, int minRetryCount) {
        // Fails when the calling thread has no looper, because the task's Handler needs one to
        // receive results.
        Looper looper = Assertions.checkNotNull(Looper.myLooper());
        // Clearing fatalError here ends the time in which maybeThrowError rethrows the last error
        // that was not retried.
        fatalError = null;
        long startTimeMs = SystemClock.elapsedRealtime();
        // A delay of 0 sends the task to the executor at once. startTimeMs is kept for the task's
        // whole life, so durations reported after retries count from the first attempt.
        new LoadTask<>(looper, loadable, callback, minRetryCount, startTimeMs).start(0);
        return startTimeMs;
    }

    public boolean isLoading() {
        // Stays true during a retry's delay, because start sets currentTask before it sends the
        // delayed MSG_START.
        return currentTask != null;
    }

    /** Cancels the current load; its callback gets onLoadCanceled. */
    public void cancelLoading() {
        // Throws when nothing is loading.
        Assertions.checkNotNull(currentTask).cancel();
    }

    /**
     * fatalError is checked first. While a task is retrying, its error is thrown only once it is
     * past that task's minRetryCount.
     */
    public void maybeThrowError() throws IOException {
        if (fatalError != null) {
            throw fatalError;
        }
        if (currentTask != null) {
            currentTask.maybeThrowError();
        }
    }

    private final class LoadTask<T extends Loadable> extends Handler implements Runnable {

        private static final int MSG_START = 0;
        private static final int MSG_FINISH = 1;
        private static final int MSG_IO_EXCEPTION = 2;

        private final T loadable;
        private final LoadCallback<T> callback;
        private final int minRetryCount;
        private final long startTimeMs;
        private IOException currentError;
        private int errorCount;
        /**
         * Volatile because cancel sets it on the looper thread while run reads it on the worker
         * thread.
         */
        private volatile boolean canceled;

        LoadTask(Looper looper, T loadable, LoadCallback<T> callback, int minRetryCount, long startTimeMs) {
            super(looper);
            this.loadable = loadable;
            this.callback = callback;
            this.minRetryCount = minRetryCount;
            this.startTimeMs = startTimeMs;
        }

        void maybeThrowError() throws IOException {
            // Example: with minRetryCount 3, the first three errors are not thrown here, and the
            // fourth and later ones are, until the task ends.
            if (currentError != null && errorCount > minRetryCount) {
                throw currentError;
            }
        }

        void start(long delayMillis) {
            currentTask = this;
            if (delayMillis > 0) {
                sendEmptyMessageDelayed(MSG_START, delayMillis);
            } else {
                execute();
            }
        }

        void cancel() {
            canceled = true;
            // A pending MSG_START means the task is waiting out a retry delay and no load() is
            // running, so there is nothing to interrupt.
            if (hasMessages(MSG_START)) {
                // Not running: the retry is dropped and the cancel reported at once.
                removeMessages(MSG_START);
                sendEmptyMessage(MSG_FINISH);
            } else {
                // Otherwise load() is running or still queued. cancelLoad asks it to stop, and
                // because canceled is set, the finish or error message it then posts is reported
                // as a cancel.
                loadable.cancelLoad();
            }
        }

        private void execute() {
            executor.execute(this);
        }

        @Override
        public void run() {
            try {
                // A task canceled while still queued skips load() but still posts MSG_FINISH, so
                // the callback gets onLoadCanceled.
                if (!canceled) {
                    loadable.load();
                }
                sendEmptyMessage(MSG_FINISH);
            } catch (IOException e) {
                obtainMessage(MSG_IO_EXCEPTION, e).sendToTarget();
            } catch (Exception e) {
                obtainMessage(MSG_IO_EXCEPTION, new IOException("Unexpected " + e, e)).sendToTarget();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START) {
                execute();
                return;
            }
            long nowMs = SystemClock.elapsedRealtime();
            long durationMs = nowMs - startTimeMs;
            // Checked before the message type, so a load that finished or failed after cancel is
            // reported only as canceled. released is always false here.
            if (canceled) {
                currentTask = null;
                callback.onLoadCanceled(loadable, nowMs, durationMs, false);
                return;
            }
            if (msg.what == MSG_FINISH) {
                currentTask = null;
                callback.onLoadCompleted(loadable, nowMs, durationMs);
                return;
            }
            // The error is held while the callback decides, so maybeThrowError sees it there.
            currentError = (IOException) msg.obj;
            errorCount++;
            LoadAction action = callback.onLoadError(loadable, nowMs, durationMs, currentError, errorCount);
            if (action.isRetry()) {
                if (action.type == ACTION_TYPE_RETRY_AND_RESET_ERROR_COUNT) {
                    errorCount = 1;
                }
                // Default delay examples: errorCount 1 gives 0 ms, so start runs the task at once;
                // 2 gives 1000 ms; 7 would give 6000 and is capped at 5000. After a reset,
                // errorCount is 1, so the default retry is immediate.
                start(action.retryDelayMillis != -9223372036854775807L ? action.retryDelayMillis
                        : Math.min((errorCount - 1) * 1000L, 5000L));
            } else {
                currentTask = null;
                // The task is finished. Its error stays in fatalError for maybeThrowError until
                // startLoading clears it.
                fatalError = currentError;
            }
        }
    }
}
