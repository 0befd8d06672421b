/*
 * Copies the add requests of a legacy binary action file into a download index, giving each a new
 * id when a provider is set. The ids already in the index are collected first. Then load parses
 * every record of the file, and upgrade stores each request whose id is not yet known as a new
 * download with empty progress. Requests already in the index, and repeats within the file, are
 * left untouched. When deletion is asked for, the file is deleted in a finally block, so it goes
 * even if parsing or storing throws.
 */
package app.abr;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Moves the requests of a legacy action file (the format downloads were once kept in) into a
 * {@link DownloadIndex}. Without the file there is nothing to do.
 */
public final class ActionFileUpgrader {

    /** Gives a legacy request its download id. */
    public interface DownloadIdProvider {
        String getId(DownloadRequest request);
    }

    /**
     * Requests already in the index are kept as they are; new ones are added queued, or completed
     * when addNewDownloadsAsCompleted.
     */
    public static void upgrade(File actionFile, DownloadIdProvider downloadIdProvider, DownloadIndex downloadIndex,
                               boolean deleteActionFile, boolean addNewDownloadsAsCompleted) throws IOException {
        // With no file, the index is neither read nor written, and deleteActionFile has no effect.
        if (!actionFile.exists()) {
            return;
        }
        try {
            // known starts with every id in the index and grows with each id stored here, so a
            // duplicate id in the file is stored only once.
            Set<String> known = new HashSet<>();
            // The cursor is closed by try-with-resources before any download is put.
            try (DownloadCursor cursor = downloadIndex.getDownloads()) {
                while (cursor.moveToNext()) {
                    known.add(cursor.getDownload().request.id);
                }
            }
            for (DownloadRequest request : load(actionFile)) {
                // The provider's id replaces the one read from the file and is the one the
                // duplicate check uses; the other fields are carried over.
                if (downloadIdProvider != null) {
                    request = new DownloadRequest(downloadIdProvider.getId(request), request.uri, request.mimeType,
                            request.streamKeys, request.customCacheKey, request.keySetId);
                }
                // Set.add returns false for an id already seen, so that request is skipped.
                if (known.add(request.id)) {
                    downloadIndex.putDownload(new Download(request, addNewDownloadsAsCompleted ? 3 : 0,
                            new Download.Progress()));
                }
            }
        } finally {
            if (deleteActionFile) {
                actionFile.delete();
            }
        }
    }

    /** Reads the add requests of the file; remove requests are left out. */
    private static List<DownloadRequest> load(File actionFile) throws IOException {
        List<DownloadRequest> requests = new ArrayList<>();
        try (DataInputStream input = new DataInputStream(new FileInputStream(actionFile))) {
            int version = input.readInt();
            if (version > 0) {
                throw new IOException("Unsupported action file version: " + version);
            }
            // A count of zero or below gives an empty list.
            for (int count = input.readInt(); count > 0; count--) {
                // Each record begins with the type, action version, URI, remove flag and a
                // length-prefixed data block.
                String type = input.readUTF();
                int actionVersion = input.readInt();
                Uri uri = Uri.parse(input.readUTF());
                boolean isRemoveAction = input.readBoolean();
                // The data block is skipped unread by its length prefix.
                input.skipBytes(input.readInt());
                boolean segmented = type.equals("dash") || type.equals("hls") || type.equals("ss");
                List<DownloadRequest.StreamKey> streamKeys = new ArrayList<>();
                // Version 0 progressive actions have no keys; version 0 HLS and SS keys no period.
                int keyCount = actionVersion == 0 && type.equals("progressive") ? 0 : input.readInt();
                for (int i = 0; i < keyCount; i++) {
                    int periodIndex = actionVersion == 0 && (type.equals("hls") || type.equals("ss")) ? 0 : input.readInt();
                    // Each key is the period index followed by two more ints, read in that order.
                    streamKeys.add(new DownloadRequest.StreamKey(periodIndex, input.readInt(), input.readInt()));
                }
                // Segmented actions before version 2 have no custom cache key; actions before 3 no id.
                String customCacheKey = !(segmented && actionVersion < 2) && input.readBoolean() ? input.readUTF() : null;
                // A version 2 dash action without a custom key takes its URI string as id; version
                // 3 and later read the id last.
                String id = actionVersion < 3 ? (customCacheKey != null ? customCacheKey : uri.toString()) : input.readUTF();
                // Remove actions are still read to the end so the next record starts in the right
                // place, but they are not returned.
                if (!isRemoveAction) {
                    // The mime type and key set id are null for every upgraded request.
                    requests.add(new DownloadRequest(id, uri, null, streamKeys, customCacheKey, null));
                }
            }
        }
        return requests;
    }
}
