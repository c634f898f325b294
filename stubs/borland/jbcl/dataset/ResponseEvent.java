// Stand-in for the dataset framework: a warning that listeners may cancel or mute.
package borland.jbcl.dataset;

import borland.jbcl.util.Dispatch;

import java.util.EventListener;
import java.util.EventObject;

public class ResponseEvent extends EventObject implements Dispatch {
  private final int code;
  private final String message;
  private boolean cancel;
  private boolean ignoreAll;

  public ResponseEvent(Object source, int code, String message) {
    super(source);
    this.code = code;
    this.message = message;
  }

  public int getCode() { return code; }
  public String getMessage() { return message; }
  public void cancel() { cancel = true; }
  public void ignoreAll() { ignoreAll = true; }
  public boolean isCancel() { return cancel; }
  public boolean isIgnoreAll() { return ignoreAll; }

  public void dispatch(EventListener listener) {
    if (listener instanceof ResponseListener)
      ((ResponseListener) listener).response(this);
  }
}
