/*
 * Declares the factory that rebuilds an object from a Bundle.
 */
package app.abr;

import android.os.Bundle;

/** A type that can be rebuilt from a Bundle. */
public interface Restorable {

    interface Creator<T> {
        T fromBundle(Bundle bundle);
    }
}
