package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.util.Variant;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Stores a serialized object in a blob tied to the current row and marker.
 */
class ObjectCodec extends ValueCodec
{
	ObjectCodec()
	{
		super(5, 5);
	}

	int set(byte[] row, int pos, Variant inValue) throws DataSetException
	{
		if (inValue.isNull()) {
			return setNullValue(row, pos, inValue);
		}

		// get the object
		Object obj = inValue.getObject();

		// prepare to stream the object into the datastore
		try {
			BlobOutputStream out = new BlobOutputStream();
			// As with addRowStream, only a row being written stores; otherwise nothing is kept.
			if (keyRow.inWrite)
				out.init(keyRow.storage, keyRow.currentRow, marker);
			ObjectOutputStream os = new ObjectOutputStream(keyRow.inWrite ? out : OutputStream.nullOutputStream());
			os.writeObject(obj);
			os.close();

			// store the number of bytes written in the row
			VariantCodec.writeInt(row, pos, out.getTotalWritten());
		}
		catch (IOException e) {
			DataSetException.IOException(e);
			// Returns 0 if reporting the error returns.
			return 0;
		}
		return 5;
	}

	int get(int start, Variant outValue) throws DataSetException
	{
		// execute a scan over this value
		int end = readValueHeader(start, outValue);

		if ((currentTag & 0x80) != 0) { // null
			return 1;
		}
		// Only tag 8 is read back as a serialized object. Any other tag returns the scanned size.
		if (currentTag != 8) {
			return currentLength + (end - start);
		}

		try {
			RowNode blob = new RowNode();
			blob.init(keyRow.storage, keyRow.getInternalRow(0), marker, currentLength);
			ObjectInputStream in = new ObjectInputStream(blob);
			outValue.setObject(in.readObject());
			return 5;
		}
		catch (ClassNotFoundException e) {
			DataSetException.classNotFoundException(e);
		}
		catch (IOException e) {
			DataSetException.IOException(e);
		}
		return 0;
	}

}
