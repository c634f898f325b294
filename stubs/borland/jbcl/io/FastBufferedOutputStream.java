// Stand-in for the dataset framework: a buffered output stream.
package borland.jbcl.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class FastBufferedOutputStream extends BufferedOutputStream {
  public FastBufferedOutputStream(OutputStream out, int size) {
    super(out, size);
  }
}
