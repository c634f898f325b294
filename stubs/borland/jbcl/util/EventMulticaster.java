// Stand-in for the dataset framework: a list of listeners an event is sent to in turn.
package borland.jbcl.util;

import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventMulticaster {
  private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

  public void add(EventListener listener) {
    listeners.addIfAbsent(listener);
  }

  public void remove(EventListener listener) {
    listeners.remove(listener);
  }

  public boolean hasListeners() {
    return !listeners.isEmpty();
  }

  public void dispatch(Dispatch event) {
    for (EventListener listener : listeners)
      event.dispatch(listener);
  }
}
