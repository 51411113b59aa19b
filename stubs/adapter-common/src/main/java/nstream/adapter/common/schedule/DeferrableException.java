// Stand-in for the adapter library's DeferrableException: a failure that skips one item.
package nstream.adapter.common.schedule;

public class DeferrableException extends Exception {
  public DeferrableException(String message) {
    super(message);
  }

  public DeferrableException(String message, Throwable cause) {
    super(message, cause);
  }
}
