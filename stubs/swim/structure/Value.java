// Stand-in for the agent server's swim.structure.Value: a JSON value; a JSON object is a Record.
package swim.structure;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.Map;

public class Value {

  private static final Gson GSON = new Gson();

  final JsonElement json;

  Value(JsonElement json) {
    this.json = json;
  }

  /**
   * Strings, numbers and byte arrays become JSON values; a JSON object becomes a Record, whose key
   * "@name" becomes its tag.
   */
  public static Value fromObject(Object object) {
    JsonElement json = object instanceof JsonElement ? (JsonElement) object : GSON.toJsonTree(object);
    if (!json.isJsonObject()) {
      return new Value(json);
    }
    Record record = Record.create();
    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
      if (entry.getKey().startsWith("@")) {
        record.tag = entry.getKey().substring(1);
      } else {
        record.slot(entry.getKey(), fromObject(entry.getValue()));
      }
    }
    return record;
  }

  /**
   * Null when there is no such slot.
   */
  public Value get(String key) {
    return null;
  }

  public String stringValue() {
    return json.isJsonPrimitive() ? json.getAsString() : toString();
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
