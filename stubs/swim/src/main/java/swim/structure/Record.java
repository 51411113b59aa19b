// Stand-in for the host's swim.structure.Record: an optional tag (first attribute), then slots
// (keyed) and items (no key).
package swim.structure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Record extends Value {
  private String tag;
  private final List<String> keys;
  private final List<Value> values;

  private Record(int capacity) {
    keys = new ArrayList<>(capacity);
    values = new ArrayList<>(capacity);
  }

  public static Record create(int capacity) {
    return new Record(capacity);
  }

  /**
   * Tags the record, as an attribute with no value written first.
   */
  public Record attr(String name) {
    tag = name;
    return this;
  }

  public List<String> keys() {
    return List.copyOf(keys);
  }

  public String tag() {
    return tag;
  }

  /**
   * Adds a slot; a null key adds an item.
   */
  public Record slot(String key, Value value) {
    keys.add(key);
    values.add(value);
    return this;
  }

  @Override
  public Value get(String key) {
    int index = keys.indexOf(key);
    return key == null || index < 0 ? absent() : values.get(index);
  }

  /**
   * A Map when every member has a key, else a List of the values.
   */
  @Override
  public Object toObject() {
    if (keys.contains(null)) {
      List<Object> list = new ArrayList<>();
      values.forEach(value -> list.add(value.toObject()));
      return list;
    }
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keys.size(); i++) {
      map.put(keys.get(i), values.get(i).toObject());
    }
    return map;
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder(tag == null ? "{" : "@" + tag + "{");
    for (int i = 0; i < keys.size(); i++) {
      text.append(i == 0 ? "" : ",").append(keys.get(i) == null ? "" : keys.get(i) + ":").append(values.get(i));
    }
    return text.append('}').toString();
  }
}
