// Stand-in for the adapter library's ValueAssembler: assembles content of the type its molder names.
package nstream.adapter.common.ingress;

import swim.structure.Record;
import swim.structure.Value;

public final class ValueAssembler<T> {
  private final String contentType;

  private ValueAssembler(String contentType) {
    this.contentType = contentType;
  }

  /**
   * Null for a null or absent molder; else the type it names, as a tag ({@code @json}) or as text.
   */
  public static ValueAssembler<Value> create(Value molder) {
    if (molder == null || molder == Value.absent()) {
      return null;
    }
    return new ValueAssembler<>(molder instanceof Record ? ((Record) molder).tag() : molder.stringValue());
  }

  public String contentType() {
    return contentType;
  }
}
