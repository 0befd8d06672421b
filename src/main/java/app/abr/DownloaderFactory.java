/*
 * Builds Tasks that either read a request's content through a cache data source or delete it from
 * the cache, and runs them on the given executor. Tasks for the same content form a chain: each
 * holds its predecessor and waits on that task's latch before doing any work.
 */
package app.abr;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/** Makes the task that downloads or removes one request's content, and runs tasks on the executor. */
public class DownloaderFactory {

    private final CacheDataSource.Builder dataSourceFactory;
    private final Executor executor;

    public DownloaderFactory(CacheDataSource.Builder dataSourceFactory, Executor executor) {
        this.dataSourceFactory = dataSourceFactory;
        this.executor = executor;
    }

    /** The task starts its work once the previous task of the same content (if any) is done. */
    Task createTask(DownloadRequest request, Download.Progress progress, Task previous) {
        return new Task(request, progress, previous);
    }

    void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Downloads (reading the content whole through the cache, which keeps it) or removes one
     * request's content, each task once, one after the other for the same content.
     */
    final class Task {
        private final Download.Progress progress;
        private final DataSpec dataSpec;
        /**
         * Counted down once on every path of download and remove; this is what lets the next task
         * in the chain start.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private Task previous;
        /**
         * Volatile because cancel is called from another thread while the read loop runs on the
         * executor.
         */
        private volatile boolean canceled;

        private Task(DownloadRequest request, Download.Progress progress, Task previous) {
            this.progress = progress;
            this.previous = previous;
            dataSpec = new DataSpec.DataSpecBuilder().setUri(request.uri).setKey(request.customCacheKey).build();
        }

        /** Returns false when canceled before the end. */
        boolean download() throws IOException {
            awaitPrevious();
            if (canceled) {
                done.countDown();
                return false;
            }
            DataSource dataSource = dataSourceFactory.createDataSource();
            try {
                // progress is the object the manager publishes with its Download, so these fields
                // are read while the loop runs.
                progress.bytesDownloaded = 0;
                progress.contentLength = dataSource.open(dataSpec);
                byte[] buffer = new byte[64 * 1024];
                // The bytes are discarded; reading them through the cache data source is what
                // fills the cache. canceled is checked before each 64 KiB read.
                for (int read; !canceled && (read = dataSource.read(buffer, 0, buffer.length)) != -1; ) {
                    progress.bytesDownloaded += read;
                }
            } finally {
                try {
                    dataSource.close();
                } finally {
                    // The nested finally releases the latch even if close throws; without it the
                    // next task would wait forever.
                    done.countDown();
                }
            }
            if (!canceled) {
                // After a full read, the length open returned is replaced by the byte count
                // actually read.
                progress.contentLength = progress.bytesDownloaded;
            }
            return !canceled;
        }

        void cancel() {
            canceled = true;
        }

        void remove() {
            awaitPrevious();
            dataSourceFactory.cache.removeResource(CacheKeyFactory.DEFAULT.buildKey(dataSpec));
            done.countDown();
        }

        private void awaitPrevious() {
            if (previous != null) {
                try {
                    previous.done.await();
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and the task goes on without waiting
                    // further.
                    Thread.currentThread().interrupt();
                }
                // Cleared so the finished predecessor is no longer referenced.
                previous = null;
            }
        }
    }
}
