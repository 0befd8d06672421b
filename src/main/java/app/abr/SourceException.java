/*
 * An IOException whose message carries the reason: reason 0 gives "Data source error, reason 0".
 */
package app.abr;

import java.io.IOException;

/** A data source could not serve the requested range; reason 0: the position is out of range. */
public final class SourceException extends IOException {

    public SourceException(int reason) {
        super("Data source error, reason " + reason);
    }
}
