// Stand-in for the host's swim.structure.Text: a string Value.
package swim.structure;

public final class Text extends Value {
  private final String string;

  private Text(String string) {
    this.string = string;
  }

  public static Text from(String string) {
    return new Text(string);
  }

  @Override
  public String stringValue() {
    return string;
  }

  @Override
  public Object toObject() {
    return string;
  }

  @Override
  public String toString() {
    // This stub always quotes the string, unlike Recon, which writes identifier-like strings
    // without quotes.
    return '"' + string.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }
}
