// Stand-in for the dataset framework: an event that knows how to reach one listener.
package borland.jbcl.util;

import java.util.EventListener;

public interface Dispatch {
  void dispatch(EventListener listener);
}
