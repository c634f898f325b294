// Stand-in for the dataset framework: answers warnings sent as ResponseEvents.
package borland.jbcl.dataset;

public interface ResponseListener extends java.util.EventListener {
  /** Calls event.cancel() or event.ignoreAll() to answer; doing nothing continues. */
  void response(ResponseEvent event);
}
