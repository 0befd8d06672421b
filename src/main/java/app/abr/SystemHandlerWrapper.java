/*
 * Holds the android.os.Handler it is given, exposed only through the HandlerWrapper type.
 */
package app.abr;

import android.os.Handler;

/**
 * A {@link HandlerWrapper} over an android.os.Handler.
 */
public final class SystemHandlerWrapper implements HandlerWrapper {

    private final Handler handler;

    public SystemHandlerWrapper(Handler handler) {
        this.handler = handler;
    }
}
