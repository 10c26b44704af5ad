/*
 * Publishes Values as UTF-8 text to Pub/Sub. It uses a Publisher taken from the provision named in
 * egress settings, which are loaded from the "pubsubEgressConf" property at start.
 */
package nstream.adapter.pubsub;

import com.google.api.core.ApiFuture;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PubsubMessage;

import nstream.adapter.common.egress.PublisherAgent;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.structure.Value;

public abstract class PubSubPublishingAgent extends PublisherAgent<PubSubEgressSettings, byte[]> {

  /**
   * Assigned in stagePublication and read by publish, so publish needs didStart to have run first.
   */
  protected volatile Publisher pubSubPublisher;

  // Parse egress settings from the property
  @Override
  protected PubSubEgressSettings parseEgressSettings(Value prop) {
    PubSubEgressSettings settings = PubSubEgressSettings.form().cast(prop);
    // When the cast yields null, the default settings apply, and their provision name is an empty
    // string.
    return settings == null ? PubSubEgressSettings.defaultSettings() : settings;
  }

  // Publish the message as UTF-8 data and wait for its message ID
  protected void publish(Value msg) {
    try {
      trace(nodeUri() + ": Will publish message with PubsubMessage " + msg);

      PubsubMessage pubsubMessage = PubsubMessage.newBuilder()
              .setData(ByteString.copyFromUtf8(msg.toString()))
              .build();
      ApiFuture<String> messageIdFuture = pubSubPublisher.publish(pubsubMessage);
      // Blocks until the server returns a message ID or the publish fails. Any failure is rethrown
      // with the node URI and the message body.
      String messageId = messageIdFuture.get();

      trace("Published message ID: " + messageId);
    } catch (Exception e) {
      throw new RuntimeException(nodeUri() + ": Failed to publish message with body " + msg.toString(), e);
    }
  }

  protected void stagePublication() {
    loadSettings("pubsubEgressConf");
    try {
      // The named provision's value must be a Publisher. A failed lookup or cast is wrapped with
      // the node URI.
      pubSubPublisher = (Publisher) ProvisionLoader.getProvision(egressSettings.getPublisherProvisionName()).value();
    } catch (Exception e) {
      throw new RuntimeException(nodeUri() + ": Failed to stage publication", e);
    }
  }

  public void didStart() {
    info(nodeUri() + ": didStart");
    stagePublication();
  }

}
