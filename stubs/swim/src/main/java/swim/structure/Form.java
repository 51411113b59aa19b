// Stand-in for the host's swim.structure.Form, made by forClass from a class's @Tag and fields.
package swim.structure;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Form<T> {
  private final Class<T> type;
  private final String tag;

  private Form(Class<T> type) {
    this.type = type;
    this.tag = type.getAnnotation(Tag.class).value();
  }

  public static <T> Form<T> forClass(Class<T> type) {
    return new Form<>(type);
  }

  /**
   * A record tagged with the class's tag becomes a new instance whose fields take the slots of
   * their names (String fields from text, Value fields as they are); anything else gives null.
   */
  public T cast(Value value) {
    if (!(value instanceof Record) || !tag.equals(((Record) value).tag())) {
      return null;
    }
    try {
      Constructor<T> constructor = type.getDeclaredConstructor();
      constructor.setAccessible(true);
      T instance = constructor.newInstance();
      for (Field field : type.getDeclaredFields()) {
        Value slot = value.get(field.getName());
        if (Modifier.isStatic(field.getModifiers()) || slot == Value.absent()) {
          continue;
        }
        field.setAccessible(true);
        if (field.getType() == String.class) {
          field.set(instance, slot.stringValue());
        } else if (field.getType() == Value.class) {
          field.set(instance, slot);
        }
      }
      return instance;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot cast to " + type.getName(), e);
    }
  }
}
