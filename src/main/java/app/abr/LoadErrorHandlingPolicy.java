/*
 * An interface that a loader asks, after each failed attempt, how long to wait before trying again
 * and how many errors to allow before reporting one. LoadErrorInfo bundles the event info, the
 * load's data spec, the exception and the running error count.
 */
package app.abr;

import java.io.IOException;

/** Decides whether and when a failed load is tried again. */
public interface LoadErrorHandlingPolicy {

    /** The failure of one load attempt. */
    final class LoadErrorInfo {
        public final LoadEventInfo loadEventInfo;
        public final LoadDataSpec loadDataSpec;
        public final IOException exception;
        /** The number of errors of this load so far, this one included. */
        public final int errorCount;

        /**
         * errorCount is 1 on the first failure and 3 on the third. Every field is stored as given.
         */
        public LoadErrorInfo(LoadEventInfo loadEventInfo, LoadDataSpec loadDataSpec, IOException exception,
                             int errorCount) {
            this.loadEventInfo = loadEventInfo;
            this.loadDataSpec = loadDataSpec;
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }

    /** Returns the delay before the next attempt, or -9223372036854775807L to stop. */
    long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

    /** The number of errors after which the loader reports the error. */
    int getMinimumLoadableRetryCount(int dataType);

    /** Told that the load with the given task id will not be tried again. */
    default void onLoadTaskConcluded(long loadTaskId) {
    }
}
