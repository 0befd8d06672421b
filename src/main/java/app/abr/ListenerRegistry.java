/*
 * Holds one process-wide static list of empty Listener markers; addListener appends to it with no
 * check for duplicates and no way to remove one.
 */
package app.abr;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {
   private static final List<Listener> listeners = new ArrayList();

   public static void addListener(Listener listener) {
      listeners.add(listener);
   }

   public interface Listener {
   }
}
