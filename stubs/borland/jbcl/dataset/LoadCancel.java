// Stand-in for the dataset framework: something that can stop a long load.
package borland.jbcl.dataset;

public interface LoadCancel {
  void cancelLoad();
}
