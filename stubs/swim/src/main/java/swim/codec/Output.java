// Stand-in for the host's swim.codec.Output: collects written text.
package swim.codec;

public final class Output<T> {
  private final StringBuilder text = new StringBuilder();

  public Output<T> write(String string) {
    text.append(string);
    return this;
  }

  public Output<T> write(int codePoint) {
    text.appendCodePoint(codePoint);
    return this;
  }

  /**
   * A Debug object writes itself, a String is quoted, anything else is written as its text.
   */
  public Output<T> debug(Object object) {
    if (object instanceof Debug) {
      return ((Debug) object).debug(this);
    }
    return write(object instanceof String ? '"' + (String) object + '"' : String.valueOf(object));
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
