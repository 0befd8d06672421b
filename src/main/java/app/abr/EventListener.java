/*
 * Defines player event callbacks, every one a no-op by default so implementers override only what
 * they need, plus a dispatcher that delivers each callback by posting it to a Handler. Callers
 * invoke the dispatcher's post methods from any thread; each method wraps the matching listener
 * call in a Runnable, so the listener runs later on the handler's thread in posting order. A
 * dispatcher built without a listener holds no handler and silently drops every event.
 */
package app.abr;

import android.os.Handler;
import android.os.SystemClock;

public interface EventListener {
    default void onStarted() {
    }

    default void onBitrateChanged(int bitrate, long timestamp) {
    }

    default void onSegmentLoaded(long timestamp, int bitrate) {
    }

    default void onFormatChanged(FormatInfo formatInfo) {
    }

    /**
     * Still invoked by the dispatcher's postLoadCompleted, immediately before onLoadCompleted.
     */
    @Deprecated
    default void onLoadStarted(Format format) {
    }

    default void onDataReceived(Object dataSpec, long timestampMs) {
    }

    default void onInfo(String info) {
    }

    default void onSeek(long position) {
    }

    default void onLoadCompleted(Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    default void onFailure(Exception e) {
    }

    default void onBandwidthSample(String name, long bitrate, long timestamp) {
    }

    default void onDecoderInit(DecoderInfo decoderInfo) {
    }

    default void onPaused() {
    }

    default void onTrackChanged(DecoderInfo decoderInfo) {
    }

    default void onEnded() {
    }

    default void onVolumeChanged(int volumePercent) {
    }

    final class ListenerDispatcher {
        private final Handler handler;
        private final EventListener listener;

        /**
         * The handler is passed through Assertions.checkNotNull only when a listener is given;
         * with a null listener the handler field stays null, which makes every post method a
         * no-op. Because a non-null handler implies a non-null listener, the castNonNull calls
         * inside the posted lambdas rely on this pairing.
         */
        public ListenerDispatcher(Handler handler, EventListener eventListener) {
            this.handler = eventListener != null ? Assertions.checkNotNull(handler) : null;
            this.listener = eventListener;
        }

        public void postBandwidthSample(String name, long bitrate, long timestamp) {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onBandwidthSample(name, bitrate, timestamp));
            }
        }

        public void postTrackChanged(final DecoderInfo info) {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onTrackChanged(info));
            }
        }

        public void postEnded() {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onEnded());
            }
        }

        public void postPaused() {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onPaused());
            }
        }

        public void postStarted() {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onStarted());
            }
        }

        /**
         * Both callbacks run in one Runnable, so a listener sees onLoadStarted and onLoadCompleted
         * back to back for the same format, with no other posted event in between.
         */
        public void postLoadCompleted(Format format, DecoderReuseEvaluation evaluation) {
            if (handler != null) {
                handler.post(() -> {
                    Util.castNonNull(listener).onLoadStarted(format);
                    Util.castNonNull(listener).onLoadCompleted(format, evaluation);
                });
            }
        }

        public void postBitrateChanged(int bitrate, long timestamp) {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onBitrateChanged(bitrate, timestamp));
            }
        }

        public void postSegmentLoaded(long timestamp, int bitrate) {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onSegmentLoaded(timestamp, bitrate));
            }
        }

        /**
         * The timestamp is read when posting, not when the listener runs, so it reflects the
         * moment the data arrived even if the handler thread is delayed.
         */
        public void postDataReceived(Object dataSpec) {
            if (handler != null) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                handler.post(() -> Util.castNonNull(listener).onDataReceived(dataSpec, elapsedRealtime));
            }
        }

        public void postFormatChanged(FormatInfo formatInfo) {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onFormatChanged(formatInfo));
            }
        }

        public void postFailure(Exception e) {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onFailure(e));
            }
        }

        public void postInfo(String message) {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onInfo(message));
            }
        }

        public void postSeek(long timestamp) {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onSeek(timestamp));
            }
        }

        /**
         * ensureUpdated runs on the calling thread even when no listener is attached, and again
         * inside the Runnable right before delivery, so the listener receives the DecoderInfo
         * after a second update on the handler thread.
         */
        public void postDecoderInit(final DecoderInfo decoder) {
            decoder.ensureUpdated();
            if (handler != null) {
                handler.post(() -> {
                    decoder.ensureUpdated();
                    Util.castNonNull(listener).onDecoderInit(decoder);
                });
            }
        }

        public void postVolumeChanged(int volume) {
            if (handler != null) {
                handler.post(() -> Util.castNonNull(listener).onVolumeChanged(volume));
            }
        }
    }
}
