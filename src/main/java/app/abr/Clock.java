/*
 * Puts time reads and handler creation behind one interface; DEFAULT is a single DefaultClock
 * shared by every caller.
 */
package app.abr;

import android.os.Handler;
import android.os.Looper;

/**
 * Time source and handler factory; DEFAULT reads the system clocks.
 */
public interface Clock {

    Clock DEFAULT = new DefaultClock();

    long getUptimeMillis();

    long getElapsedRealtime();

    HandlerWrapper createHandler(Looper looper, Handler.Callback callback);

    void release();
}
