// Stand-in for the adapter library's AssemblyException: content that could not become a Value.
package nstream.adapter.common.ingress;

public class AssemblyException extends Exception {
  public AssemblyException(String message, Throwable cause) {
    super(message, cause);
  }
}
