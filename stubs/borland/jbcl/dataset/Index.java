// Stand-in for the dataset framework: marks an ordering of rows.
package borland.jbcl.dataset;

public interface Index {
}
