package unnamed;

/**
 * An object that can be explicitly released
 * via the destroy method.
 */

public interface Disposable {

  /** Releases this object. */
  void destroy();

}
