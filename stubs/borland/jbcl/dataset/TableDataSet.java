// Stand-in for the dataset framework: a StorageDataSet over a stored table.
package borland.jbcl.dataset;

public class TableDataSet extends StorageDataSet {
}
