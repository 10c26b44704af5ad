// Stand-in for the agent server's swim.structure.Form: casts a record to a class by reflection.
package swim.structure;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class Form<T> {

  private final Class<T> type;

  private Form(Class<T> type) {
    this.type = type;
  }

  public static <T> Form<T> forClass(Class<T> type) {
    return new Form<>(type);
  }

  /**
   * Null unless the value is a record. Each instance field that the record has a slot for is set,
   * a String field to the slot's text, a Value field to the slot itself; the others keep what the
   * no-argument constructor gives them.
   */
  public T cast(Value value) {
    if (!(value instanceof Record)) {
      return null;
    }
    try {
      Constructor<T> constructor = type.getDeclaredConstructor();
      constructor.setAccessible(true);
      T object = constructor.newInstance();
      for (Field field : type.getDeclaredFields()) {
        Value slot = value.get(field.getName());
        if (slot != null && !Modifier.isStatic(field.getModifiers())) {
          field.setAccessible(true);
          field.set(object, field.getType() == String.class ? slot.stringValue() : slot);
        }
      }
      return object;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot cast to " + type, e);
    }
  }
}
