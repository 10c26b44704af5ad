// Stand-in for the agent server's swim.json.Json: Gson parses the text.
package swim.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.Strictness;
import swim.structure.Value;

public final class Json {

  private static final Gson GSON = new GsonBuilder().setStrictness(Strictness.STRICT).create();

  private Json() {

  }

  public static Value parse(String json) {
    return Value.fromObject(GSON.fromJson(json, JsonElement.class));
  }
}
