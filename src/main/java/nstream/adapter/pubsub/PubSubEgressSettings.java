/*
 * Holds the three strings that pick the publisher provision, topic and credentials file for
 * Pub/Sub egress, read from configuration through a Form that is built on first use. The
 * no-argument constructor sets all three to empty strings and backs the shared default instance.
 */
package nstream.adapter.pubsub;

import nstream.adapter.common.AdapterSettings;

import swim.codec.Format;
import swim.codec.Output;
import swim.structure.Form;
import swim.structure.Kind;
import swim.structure.Tag;

@Tag("pubsubEgressSettings")
public class PubSubEgressSettings implements AdapterSettings {

  /**
   * One instance is returned by every defaultSettings call, so callers that fall back to it share
   * the empty-string values.
   */
  private static final PubSubEgressSettings DEFAULT = new PubSubEgressSettings();
  @Kind
  private static Form<PubSubEgressSettings> form;
  public final String publisherProvisionName;
  private final String topicName;
  private final String credentialsFilePath;

  public PubSubEgressSettings(String publisherProvisionName, String topicName, String credentialsFilePath) {
    this.publisherProvisionName = publisherProvisionName;
    this.topicName = topicName;
    this.credentialsFilePath = credentialsFilePath;
  }

  public PubSubEgressSettings() {
    this("", "", "");
  }

  /**
   * Builds the class-based Form on the first call and returns the same cached Form after that.
   */
  public static Form<PubSubEgressSettings> form() {
    if (form == null) {
      form = Form.forClass(PubSubEgressSettings.class);
    }
    return form;
  }

  public static PubSubEgressSettings defaultSettings() {
    return DEFAULT;
  }

  public String getPublisherProvisionName() {
    return publisherProvisionName;
  }

  public String getTopicName() {
    return topicName;
  }

  public String getCredentialsFilePath() {
    return credentialsFilePath;
  }

  @Override
  public <T> Output<T> debug(Output<T> output) {
    // Appends the field names with their debug values in the order topicName,
    // publisherProvisionName, credentialsFilePath; toString renders through this method.
    output = output.write(46).write(46).write("topicName").write(40)
            .debug(topicName).write(41)
            .write(46).write("publisherProvisionName").write(40)
            .debug(publisherProvisionName).write(41)
            .write(46).write("credentialsFilePath").write(40)
            .debug(credentialsFilePath).write(41);
    return output;
  }

  @Override
  public String toString() {
    return Format.debug(this);
  }
}
