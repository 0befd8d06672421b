/*
 * The load callbacks all default to no-ops, so an implementation overrides only the events it
 * needs. EventDispatcher keeps listener and handler pairs. For each event it builds one
 * LoadDataSpec from the data type and posts a call to every listener on that listener's handler,
 * so callbacks run later on the thread each handler serves. Dispatch always reports window 0 and a
 * null period.
 */
package app.abr;

import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/** Told about the loads of a media source. */
public interface MediaSourceEventListener {

    default void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                               LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData) {
    }

    default void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                 LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData) {
    }

    default void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData) {
    }

    default void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                             LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData, IOException error,
                             boolean wasCanceled) {
    }

    /** Hands each event to the listeners, each on its own handler; window 0, no period. */
    final class EventDispatcher {

        /**
         * Copy-on-write, so dispatch iterates a snapshot: a listener added while an event is being
         * posted neither causes a ConcurrentModificationException nor receives that event.
         */
        private final CopyOnWriteArrayList<ListenerAndHandler> listeners = new CopyOnWriteArrayList<>();

        /**
         * The same listener may be added more than once and is then called once per registration.
         */
        public void addEventListener(Handler handler, MediaSourceEventListener listener) {
            listeners.add(new ListenerAndHandler(handler, listener));
        }

        public void loadStarted(LoadEventInfo loadEventInfo, int dataType) {
            // One LoadDataSpec is built per event, and the same instance reaches every listener.
            LoadDataSpec mediaLoadData = new LoadDataSpec(dataType);
            for (ListenerAndHandler entry : listeners) {
                // The post only queues the call, and the listener runs on the handler's thread
                // after loadStarted has returned.
                entry.handler.post(() -> entry.listener.onLoadStarted(0, null, loadEventInfo, mediaLoadData));
            }
        }

        public void loadCompleted(LoadEventInfo loadEventInfo, int dataType) {
            LoadDataSpec mediaLoadData = new LoadDataSpec(dataType);
            for (ListenerAndHandler entry : listeners) {
                entry.handler.post(() -> entry.listener.onLoadCompleted(0, null, loadEventInfo, mediaLoadData));
            }
        }

        public void loadError(LoadEventInfo loadEventInfo, int dataType, IOException error, boolean wasCanceled) {
            LoadDataSpec mediaLoadData = new LoadDataSpec(dataType);
            for (ListenerAndHandler entry : listeners) {
                entry.handler.post(() -> entry.listener.onLoadError(0, null, loadEventInfo, mediaLoadData, error,
                        wasCanceled));
            }
        }

        private static final class ListenerAndHandler {
            final Handler handler;
            final MediaSourceEventListener listener;

            ListenerAndHandler(Handler handler, MediaSourceEventListener listener) {
                this.handler = handler;
                this.listener = listener;
            }
        }
    }
}
