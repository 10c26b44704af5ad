/*
 * Holds the Pub/Sub ingest settings. The form fills them by casting a record tagged
 * pubsubIngressSettings, or moldFromProperties fills them from a properties file. The getters hand
 * out the fields, and debug writes all six of them out.
 */
package nstream.adapter.common.ext;

import java.util.Properties;

import nstream.adapter.common.AdapterSettings;

import swim.codec.Output;
import swim.json.Json;
import swim.structure.Form;
import swim.structure.Kind;
import swim.structure.Record;
import swim.structure.Tag;
import swim.structure.Value;
import swim.util.Log;

@Tag("pubsubIngressSettings")
public class PubSubIngressSettings implements AdapterSettings {

  @Kind
  private static Form<PubSubIngressSettings> form;
  /**
   * The field names are the slot and property keys. The form sets a String field to the slot's
   * text and a Value field to the slot itself.
   */
  private String subscriberProvisionName;
  private Value valueMolder;
  private String contentTypeOverride;
  private String contentEncodingOverride;
  private String protoFilePath;
  /**
   * A record with nodeUri, laneUri and an optional value, in which $key stands for that field of
   * the decoded message.
   */
  private Value relaySchema;

  /**
   * The form is built on the first call and reused afterwards.
   */
  public static Form<PubSubIngressSettings> form() {
    if (form == null) {
      form = Form.forClass(PubSubIngressSettings.class);
    }
    return form;
  }

  /**
   * Reads the properties named as the fields; valueMolder and relaySchema are JSON text.
   */
  public static PubSubIngressSettings moldFromProperties(Log log, Properties properties) {
    Record record = Record.create();
    for (String key : properties.stringPropertyNames()) {
      String text = properties.getProperty(key);
      // Only these two keys are parsed as JSON, so relaySchema={"nodeUri":"/a","laneUri":"b"}
      // becomes a record. Every other value stays a plain string.
      record.slot(key, "valueMolder".equals(key) || "relaySchema".equals(key)
          ? Json.parse(text) : Value.fromObject(text));
    }
    // The record built here carries no tag.
    return form().cast(record);
  }

  /**
   * The settings need no translation: they are handed back as they are.
   */
  public static PubSubIngressSettings translateJet(Log log, PubSubIngressSettings settings) {
    return settings;
  }

  public String getSubscriberProvisionName() {
    return subscriberProvisionName;
  }

  public Value valueMolder() {
    return valueMolder;
  }

  public String contentTypeOverride() {
    return contentTypeOverride;
  }

  public String contentEncodingOverride() {
    return contentEncodingOverride;
  }

  public String getProtoFilePath() {
    return protoFilePath;
  }

  public Value relaySchema() {
    return relaySchema;
  }

  @Override
  public <T> Output<T> debug(Output<T> output) {
    // The tests compare this text to tell two settings apart, so every field must stay in it.
    return output.write("..subscriberProvisionName(").debug(subscriberProvisionName)
        .write(").valueMolder(").debug(valueMolder)
        .write(").contentTypeOverride(").debug(contentTypeOverride)
        .write(").contentEncodingOverride(").debug(contentEncodingOverride)
        .write(").protoFilePath(").debug(protoFilePath)
        .write(").relaySchema(").debug(relaySchema).write(")");
  }
}
