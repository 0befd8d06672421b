/*
 * Implements Clock with Android's SystemClock for uptime and elapsed realtime, and wraps a
 * platform Handler on the given looper. release does nothing, and the constructor is protected.
 */
package app.abr;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class DefaultClock implements Clock {
    protected DefaultClock() {
    }

    @Override
    public long getUptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    @Override
    public long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public HandlerWrapper createHandler(final Looper looper, final Handler.Callback callback) {
        return new SystemHandlerWrapper(new Handler(looper, callback));
    }

    @Override
    public void release() {
    }
}
