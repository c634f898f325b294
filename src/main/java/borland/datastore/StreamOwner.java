package borland.datastore;

import borland.jbcl.dataset.DataSetException;

/**
 * Owner of a stream of its own in the store file, opened on demand.
 */
abstract class StreamOwner {
  StreamDataSet dataSet;

  abstract void open() throws DataSetException;
}
