// Stand-in for the agent server's swim.structure.Record: slots by key and an optional tag.
package swim.structure;

import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;

public class Record extends Value {

  String tag;

  private final Map<String, Value> slots = new HashMap<>();

  Record() {
    super(new JsonObject());
  }

  public static Record create() {
    return new Record();
  }

  public String tag() {
    return tag;
  }

  public Record slot(String key, Value value) {
    json.getAsJsonObject().add(key, value.json);
    slots.put(key, value);
    return this;
  }

  @Override
  public Value get(String key) {
    return slots.get(key);
  }
}
