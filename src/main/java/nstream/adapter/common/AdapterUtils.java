package nstream.adapter.common;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import swim.api.agent.AgentContext;
import swim.structure.Record;
import swim.structure.Value;
import swim.util.Log;

public final class AdapterUtils {

  private static final Pattern FIELD = Pattern.compile("\\$(\\w+)");

  private AdapterUtils() {

  }

  /**
   * A record tagged {@code tag} is cast; any other record yields null. Any other value names a
   * .properties file that is read and handed to fromProperties; a file that can't be read yields
   * null.
   */
  public static <S> S settingsFromConf(Log log, String name, String tag, Value conf,
      Function<Properties, S> fromProperties, Function<Value, S> cast) {
    if (conf instanceof Record) {
      return tag.equals(((Record) conf).tag()) ? cast.apply(conf) : null;
    }
    if (conf == null) {
      return null;
    }
    try (Reader reader = new FileReader(conf.stringValue())) {
      Properties properties = new Properties();
      properties.load(reader);
      return fromProperties.apply(properties);
    } catch (IOException e) {
      log.error("Failed to read " + name + " from " + conf + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Sends value as a command to the nodeUri and laneUri of relaySchema, where each {@code $key} is
   * replaced by that field of value. The command's body is value itself when the schema has no
   * value, the field that a value of {@code $key} names, or else the schema's value as it stands.
   */
  public static void ingressDslRelay(Value relaySchema, AgentContext agentContext, Value value) {
    Value body = relaySchema.get("value");
    if (body != null) {
      Matcher field = FIELD.matcher(body.stringValue());
      body = field.matches() ? value.get(field.group(1)) : body;
    }
    agentContext.command(resolve(relaySchema.get("nodeUri"), value),
        resolve(relaySchema.get("laneUri"), value), body == null ? value : body);
  }

  private static String resolve(Value pattern, Value value) {
    return FIELD.matcher(pattern.stringValue())
        .replaceAll(field -> Matcher.quoteReplacement(value.get(field.group(1)).stringValue()));
  }
}
