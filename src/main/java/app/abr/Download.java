/*
 * Pairs an immutable request and state with a mutable Progress. The getters read the Progress
 * fields at call time, so their results can change while a download runs.
 */
package app.abr;

/**
 * A download: its request, its state (0 queued, 1 stopped, 2 downloading, 3 completed, 4 failed,
 * 5 removing, 7 restarting) and its progress, which is read live while the download runs.
 */
public final class Download {

    public final DownloadRequest request;
    public final int state;
    final Progress progress;

    Download(DownloadRequest request, int state, Progress progress) {
        this.request = request;
        this.state = state;
        this.progress = progress;
    }

    public long getBytesDownloaded() {
        return progress.bytesDownloaded;
    }

    /** -1f while the content length is unknown. */
    public float getPercentDownloaded() {
        long contentLength = progress.contentLength;
        // Example: 250 of 1000 bytes gives 25.0; a length of 0 or -1 gives -1f, so there is never
        // a division by zero.
        return contentLength > 0 ? progress.bytesDownloaded * 100f / contentLength : -1f;
    }

    /** Shared by the states of one download, so that a reader sees the bytes as they arrive. */
    static final class Progress {
        volatile long bytesDownloaded;
        /**
         * -1 until a length is known.
         */
        volatile long contentLength = -1;
    }
}
