/*
 * Keeps every download in an in-memory map that mirrors the DownloadIndex, and runs each one as a
 * DownloaderFactory.Task on the factory's executor. Work ends on the executor and posts its result
 * back through the handler, where it updates the map, writes the index and calls listeners. Each
 * content id has at most one task in the tasks map. A new add or remove cancels that task and
 * chains after it. Every posted result first checks that its task is still the mapped one, so a
 * superseded task cannot overwrite newer state.
 */
package app.abr;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the downloads and keeps them in the index. Listeners are called on the thread that created
 * the manager; a download's bytes can be read while it runs.
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";

    public interface Listener {
        void onDownloadChanged(DownloadManager manager, Download download, Exception exception);

        void onDownloadRemoved(DownloadManager manager, Download download);

        void onLicenseUpdated(DownloadManager manager, Download download);
    }

    private final DownloadIndex downloadIndex;
    private final DownloaderFactory downloaderFactory;
    private final Handler handler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Download> downloads = new LinkedHashMap<>();
    private final Map<String, DownloaderFactory.Task> tasks = new HashMap<>();

    /**
     * Loads the index in its stored order, keyed by request id. A later row with the same id
     * replaces the earlier one but keeps its place in the LinkedHashMap. If reading fails, the
     * error is logged and the rows read so far stay loaded; the cursor is closed either way.
     */
    public DownloadManager(Context context, DownloadIndex downloadIndex, DownloaderFactory downloaderFactory) {
        this.downloadIndex = downloadIndex;
        this.downloaderFactory = downloaderFactory;
        handler = Util.createHandler();
        try (DownloadCursor cursor = downloadIndex.getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.id, download);
            }
        } catch (IOException e) {
            Logger.warn(TAG, "Failed to load downloads", e);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public DownloadIndex getDownloadIndex() {
        return downloadIndex;
    }

    /** The downloads that are not completed or failed. */
    public List<Download> getCurrentDownloads() {
        List<Download> current = new ArrayList<>();
        for (Download download : downloads.values()) {
            // 3 and 4 are the codes the completion post sets for success and IOException. So
            // downloads at 0 (added), 2 (running) and 5 (removing) are returned.
            if (download.state != 3 && download.state != 4) {
                current.add(download);
            }
        }
        return current;
    }

    /** Queues the request and downloads it; a request with a known id replaces the old one. */
    public void addDownload(DownloadRequest request) {
        Download.Progress progress = new Download.Progress();
        // cancelTask both cancels any task running for this id and hands it over as previous, so
        // the new task first waits for it to finish.
        DownloaderFactory.Task task = downloaderFactory.createTask(request, progress, cancelTask(request.id));
        tasks.put(request.id, task);
        update(new Download(request, 0, progress), null);
        // This post is made before task.download() waits on the previous task, so listeners can
        // see code 2 while the old task is still stopping.
        downloaderFactory.execute(() -> {
            handler.post(() -> {
                if (tasks.get(request.id) == task) {
                    update(new Download(request, 2, progress), null);
                }
            });
            Exception error = null;
            try {
                // False means the task was canceled. The canceling call has already mapped its own
                // task and owns the state from here, so nothing is posted.
                if (!task.download()) {
                    return;
                }
            } catch (IOException e) {
                error = e;
            }
            Exception exception = error;
            handler.post(() -> {
                // Example: add A, then add A again before it ends. The second call maps task2, so
                // task1's post finds task2 in the map and is dropped.
                if (tasks.get(request.id) == task) {
                    tasks.remove(request.id);
                    update(new Download(request, exception == null ? 3 : 4, progress), exception);
                }
            });
        });
    }

    /** Stops the download, deletes its content and then drops it from the index. */
    public void removeDownload(String id) {
        Download download = downloads.get(id);
        if (download == null) {
            return;
        }
        // The removal goes through the same chaining, so the content is deleted only after any
        // running download of this id has stopped.
        DownloaderFactory.Task removal = downloaderFactory.createTask(download.request, download.progress, cancelTask(id));
        tasks.put(id, removal);
        Download removing = new Download(download.request, 5, download.progress);
        update(removing, null);
        downloaderFactory.execute(() -> {
            removal.remove();
            handler.post(() -> {
                // A later add or remove may have mapped its own task meanwhile; only this
                // removal's own entry is cleared.
                if (tasks.get(id) == removal) {
                    tasks.remove(id);
                }
                // A download added again meanwhile stays.
                if (downloads.get(id) != removing) {
                    return;
                }
                downloads.remove(id);
                try {
                    downloadIndex.removeDownload(id);
                } catch (IOException e) {
                    Logger.warn(TAG, "Failed to remove download " + id, e);
                }
                for (Listener listener : listeners) {
                    listener.onDownloadRemoved(this, removing);
                }
            });
        });
    }

    /** Gives the download the renewed license's key set id. */
    public void renewLicense(LicenseRenewalAction action) {
        // Unknown ids are ignored. The new Download keeps its state and progress and only swaps
        // the request, and it goes through store rather than update, so onDownloadChanged is not
        // fired.
        Download download = downloads.get(action.id);
        if (download == null) {
            return;
        }
        Download renewed = new Download(download.request.setKeySetId(action.keySetId), download.state, download.progress);
        store(renewed);
        for (Listener listener : listeners) {
            listener.onLicenseUpdated(this, renewed);
        }
    }

    /** Cancels the content's running task, which the next task then waits for. */
    private DownloaderFactory.Task cancelTask(String id) {
        // Returns null when nothing runs for the id, so the next task starts at once.
        DownloaderFactory.Task task = tasks.get(id);
        if (task != null) {
            task.cancel();
        }
        return task;
    }

    /**
     * The map is written before the index, so a failed index write leaves memory ahead of the
     * stored copy; it is only logged and listeners are still told.
     */
    private void update(Download download, Exception exception) {
        store(download);
        for (Listener listener : listeners) {
            listener.onDownloadChanged(this, download, exception);
        }
    }

    private void store(Download download) {
        downloads.put(download.request.id, download);
        try {
            downloadIndex.putDownload(download);
        } catch (IOException e) {
            Logger.warn(TAG, "Failed to store download " + download.request.id, e);
        }
    }
}
