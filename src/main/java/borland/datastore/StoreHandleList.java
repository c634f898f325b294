/*
 * Keeps a singly linked list of blob stores, matched by name through MatrixData.storeNameEquals.
 * add prepends and prunes closed entries, remove unlinks the first entry with a name, close,
 * rename and find act on the first match, and closeAll walks every entry.
 */
package borland.datastore;

import borland.jbcl.dataset.DataSetException;
import borland.jbcl.dataset.MatrixData;

class StoreHandleList {
    private BlobStore handle;
    private StoreHandleList next;

    /**
     * storeName is not kept; lookups use the handle's own name.
     */
    StoreHandleList(BlobStore blobStore, String storeName) {
        this.handle = blobStore;
    }

    /**
     * Prepends entry and returns it as the new head. Entries whose stores are closed are dropped.
     */
    static final StoreHandleList add(StoreHandleList head, StoreHandleList entry) {
        StoreHandleList last = entry;
        for (StoreHandleList node = head; node != null; node = node.next) {
            if (node.handle.opened) last = last.next = node;
        }
        last.next = null;
        return (entry);
    }

    /**
     * Unlinks the first entry with the name and returns the head, which becomes the next entry
     * when the head itself matched; an unknown name leaves the list unchanged.
     */
    static final StoreHandleList remove(StoreHandleList head, String name) {
        StoreHandleList previous = head;
        StoreHandleList node;
        for (node = head; node != null; node = node.next) {
            if (node.matchesName(name)) {
                previous.next = node.next;
                if (node == head) return (node.next);
                return (head);
            }
            previous = node;
        }
        return (head);
    }

    final void closeAll() throws DataSetException {
        for (StoreHandleList node = this; node != null; node = node.next) {
            node.handle.closeAllStreams();
        }
    }

    /**
     * Acts on the first entry with the name whether or not its store is open.
     */
    final void close(String name) throws DataSetException {
        StoreHandleList node = this;
        while (node != null) {
            if (node.matchesName(name)) {
                node.handle.closeAllStreams();
                return;
            }
            node = node.next;
        }
    }

    final void rename(String oldName, String newName) throws DataSetException {
        StoreHandleList node = this;
        while (node != null) {
            if (node.matchesName(oldName)) {
                // Changes the name on the BlobStore itself, which later lookups then match.
                node.handle.name = newName;
                return;
            }
            node = node.next;
        }
    }

    private final boolean matchesName(String name) {
        return (MatrixData.storeNameEquals(this.handle.name, name));
    }

    /**
     * Returns the first entry with the name whose stream is open, or null. A closed one may stand
     * before it, as a deleted stream's does until the next add.
     */
    final BlobStore find(String name) {
        for (StoreHandleList node = this; node != null; node = node.next) {
            if (node.matchesName(name) && node.handle.opened) return (node.handle);
        }
        return (null);
    }
}
