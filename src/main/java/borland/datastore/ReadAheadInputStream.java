package borland.datastore;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <P>An input stream that reads a fixed-size buffer ahead from the
 * underlying stream and can be reset to the start of that buffer.
 * @see java.io.BufferedInputStream
 */
public class ReadAheadInputStream extends FilterInputStream
{

	private byte[] buffer;
	private int position = -1;
	private int bufferSize;
	private int bufferLimit;

	/**
	 * <P>Constructor method to allocate a temporary buffer.
	 */
	public ReadAheadInputStream(int size)
	{
		// No underlying stream exists until setInputStream is called.
		super(null);
		bufferSize = size;
		buffer = new byte[bufferSize];
	}

	/**
	 * <P>Sets the input stream for reading, and fills the buffer.
	 */
	public final int setInputStream(InputStream input) throws java.io.IOException
	{
		in = input;
		position = 0;
		// One read may return fewer than bufferSize bytes. bufferLimit holds the count, or -1 at
		// end of input.
		bufferLimit = input.read(buffer, 0, bufferSize);
		return bufferLimit;
	}

	public int read() throws java.io.IOException
	{
		// position counts every byte consumed, including bytes read past the buffer, which is how
		// reset detects an overrun.
		if (position < bufferLimit)
		{
			return buffer[position++] & 0xff;
		}

		int value = in.read();
		if (value != -1)
			position++;
		return value;
	}

	public int read(byte[] b, int offset, int len) throws java.io.IOException
	{
		int count;
        if (position > bufferLimit)
        {
          count = 0;
        }
        else if (position + len > bufferLimit)
		{
			// Only what is left in the buffer is copied. For example, with limit 100, position 90
			// and len 20, 10 bytes are copied and 10 are requested from the stream.
			count = bufferLimit - position;
		}
		else
		{
			count = len;
		}

		if (count > 0)
		{
			System.arraycopy(buffer, position, b, offset, count);
			position += count;
		}

		if (count < len)
		{
			int increment;
			increment = in.read(b, offset + count, len - count);
			// At end of input, bytes already copied are still returned. If none were copied, -1 is
			// returned.
			if (increment > 0)
				position += increment;
			else if  (increment < 0 && count > 0)
        return count;
			return increment + count;
		}
		else
			return count;
	}

	/**
	 * <P>Rewinds to the start of the read-ahead buffer.  Throws an IOException if
	 * reading has already gone past the end of the buffer.
	 */
	public void reset() throws java.io.IOException
	{
		// Bytes read from the underlying stream are not kept, so they cannot be replayed. A
		// position equal to bufferLimit may still rewind.
		if (position > bufferLimit)
			throw new java.io.IOException();
		position = 0;
	}
}
