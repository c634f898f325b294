/*
 * A BlobInputStream bound to one BlobStore. The constructor registers it with the store through
 * open, then init sets the readable length from storedLength. loadChunk asks the store to position
 * the stream on a chunk. write and close forward to the store and turn DataSetException into
 * IOException.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;

import java.io.IOException;

public class FileStream extends BlobInputStream
{
	/** the blob store backing this stream */
	BlobStore store;

	FileStream parent;

	private DataStore dataStore;

	/** opens this stream on the given blob store */
	FileStream(BlobStore blobStore)
			throws borland.jbcl.dataset.DataSetException
	{
		blobStore.open(this);
		init(blobStore);
		dataStore = blobStore.dataStore;
	}

	final void init(BlobStore blobStore)
			throws borland.jbcl.dataset.DataSetException
	{
		super.init(blobStore, blobStore.storedLength);
		store = blobStore;
	}

	final boolean loadChunk(int chunk)
			throws DataSetException
	{
		if (store.positionStream(this, chunk) == true)
			return true;

		return false;
	}

	public void write(byte[] b, int offset, int len) throws java.io.IOException
	{
		try
		{
			// Once close has nulled store, a write raises the stream-closed error instead of
			// reaching the store.
			if (store == null)
				DataStoreException.throwStreamClosed();
			store.write(this, b, offset, len);
		}
		catch (borland.jbcl.dataset.DataSetException e)
		{
			throw new java.io.IOException(e.getMessage());
		}
	}

	public final void close() throws java.io.IOException
	{
		try
		{
			if (store != null)
			{
				store.close(this);
				table = null;
				// Clearing store makes a second close do nothing.
				store = null;
			}
		}
		catch (borland.jbcl.dataset.DataSetException e)
		{
			throw new java.io.IOException(e.getMessage());
		}
	}

	int getLength()
	{
		return store.storedLength;
	}
}
