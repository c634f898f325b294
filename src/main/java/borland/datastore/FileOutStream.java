package borland.datastore;

import borland.jbcl.dataset.DataSetException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <P>An output stream that writes through to a <CODE>FileStream</CODE>.
 */
public class FileOutStream extends OutputStream
{
	private FileStream fileStream;
	/**
	 * Reused on every write(int) call, so single-byte writes allocate nothing.
	 */
	private byte[] singleByte = new byte[1];

	FileOutStream(FileStream fileStream) throws DataSetException
	{
		this.fileStream = fileStream;
	}

	public void write(int b) throws java.io.IOException
	{
		// Only the low 8 bits of b are kept.
		singleByte[0] = (byte)b;
		write(singleByte, 0, 1);
	}

	public void write(byte[] b, int offset, int len) throws java.io.IOException
	{
		fileStream.write(b, offset, len);
	}

	/**
	 * Closes the underlying file stream and releases it.
	 */
	public final void close() throws java.io.IOException
	{
		fileStream.close();
		// Releases the FileStream. This stream must not be written or closed again afterwards.
		fileStream = null;
	}
}
