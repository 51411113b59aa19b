// Stand-in for the host's swim.structure.Value: text, records, numbers, booleans, extant, absent.
package swim.structure;

import java.util.List;
import java.util.Map;

public abstract class Value {
  private static final Value EXTANT = new Scalar(null, "extant");
  private static final Value ABSENT = new Scalar(null, "absent");

  public static Value extant() {
    return EXTANT;
  }

  public static Value absent() {
    return ABSENT;
  }

  /**
   * Null is extant; a String is Text; a Map or List becomes a Record of slots or items.
   */
  public static Value fromObject(Object object) {
    if (object == null) {
      return EXTANT;
    } else if (object instanceof Value) {
      return (Value) object;
    } else if (object instanceof String) {
      return Text.from((String) object);
    } else if (object instanceof Number || object instanceof Boolean) {
      return new Scalar(object, object.toString());
    } else if (object instanceof Map) {
      Record record = Record.create(((Map<?, ?>) object).size());
      ((Map<?, ?>) object).forEach((key, value) -> record.slot(String.valueOf(key), fromObject(value)));
      return record;
    } else if (object instanceof List) {
      Record record = Record.create(((List<?>) object).size());
      ((List<?>) object).forEach(item -> record.slot(null, fromObject(item)));
      return record;
    }
    throw new IllegalArgumentException("no Value for " + object.getClass().getName());
  }

  /**
   * The value of the slot with this key, or absent.
   */
  public Value get(String key) {
    return ABSENT;
  }

  public String stringValue() {
    return null;
  }

  /**
   * The plain Java form: String, Number, Boolean, Map, List or null.
   */
  public abstract Object toObject();

  @Override
  public boolean equals(Object other) {
    return other instanceof Value && toString().equals(other.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  private static final class Scalar extends Value {
    private final Object object;
    private final String recon;

    Scalar(Object object, String recon) {
      this.object = object;
      this.recon = recon;
    }

    @Override
    public String stringValue() {
      return object == null ? null : recon;
    }

    @Override
    public Object toObject() {
      return object;
    }

    @Override
    public String toString() {
      return recon;
    }
  }
}
