/*
 * Computes a retry delay from the LoadErrorInfo of one failure. The same minimum count applies to
 * every data type, because the type argument is ignored.
 */
package app.abr;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Retries a failed load up to the minimum retry count, waiting min((errorCount - 1) * 1000, 5000)
 * ms; parsing errors and missing files are not retried.
 */
public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {

    public static final int DEFAULT_MIN_LOADABLE_RETRY_COUNT = 3;

    private final int minimumLoadableRetryCount;

    public DefaultLoadErrorHandlingPolicy() {
        this(DEFAULT_MIN_LOADABLE_RETRY_COUNT);
    }

    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
        this.minimumLoadableRetryCount = minimumLoadableRetryCount;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        IOException exception = loadErrorInfo.exception;
        if (exception instanceof ParsingError || exception instanceof FileNotFoundException
                || loadErrorInfo.errorCount > getMinimumLoadableRetryCount(loadErrorInfo.loadDataSpec.dataType)) {
            // This value means no retry. It is returned for parse errors, for missing files, and
            // once errorCount exceeds the minimum, e.g. on a 4th error with the default of 3.
            return -9223372036854775807L;
        }
        // Example: errors 1, 2 and 3 wait 0, 1000 and 2000 ms; the 5000 ms cap takes effect only
        // when the minimum is 6 or more.
        return Math.min((loadErrorInfo.errorCount - 1) * 1000L, 5000L);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return minimumLoadableRetryCount;
    }
}
