/*
 * Holds a page buffer the size of the key's buffer and the owning store, and the constructor makes
 * this holder the key's update state.
 */
package borland.datastore;

import borland.jbcl.dataset.RowVariant;

/**
 * A butler for bringing us a data page.
 */

class PageHolder {
  int         position;
  byte[]      buffer;
  TableDataStore      owner;
  short               status, newStatus;
  RowVariant[]        rowVariants;
  boolean             dirty, valid;

  public PageHolder(KeyRow key, int pagePosition, TableDataStore dataOwner) {
    key.updateState = this;
    buffer = new byte[key.getBuffer().length];
    owner = dataOwner;
  }
}
