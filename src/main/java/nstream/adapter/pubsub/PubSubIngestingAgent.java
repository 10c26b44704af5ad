/*
 * On start, loads ingress settings from the "pubsubIngressConf" property and takes the subscriber
 * Properties from the provision those settings name. It then builds a Subscriber whose callback
 * hands each message to ingestOrContinue, and blocks until it runs. On stop, it asks the
 * subscriber to stop without waiting.
 */
package nstream.adapter.pubsub;

import com.google.cloud.pubsub.v1.Subscriber;
import com.google.pubsub.v1.PubsubMessage;

import java.util.Properties;

import nstream.adapter.common.ext.PubSubIngressSettings;
import nstream.adapter.common.ingress.IngestorMetricsAgent;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.structure.Value;

public abstract class PubSubIngestingAgent<T> extends IngestorMetricsAgent<PubSubIngressSettings, PubsubMessage> {

  protected Properties pubSubSubscriberProperties;

  protected Subscriber pubSubSubscriber;

  /**
   * stopAsync returns before shutdown ends; the null check covers a stop that comes before
   * stageReception has assigned the subscriber.
   */
  protected void cancel() {
    if (pubSubSubscriber != null) {
      pubSubSubscriber.stopAsync();
    }
  }

  @Override
  protected PubSubIngressSettings parseIngressSettings(Value prop) {
    return PubSubAdapterUtils.evaluateIngressSettings(this, prop);
  }

  protected void stageReception() {
    loadSettings("pubsubIngressConf");

    // The named provision's value must be a Properties object, or the cast throws.
    pubSubSubscriberProperties = (Properties) ProvisionLoader.getProvision(ingressSettings.getSubscriberProvisionName()).value();

    pubSubSubscriber = PubSubAdapterUtils.createSubscriber(pubSubSubscriberProperties,
        message -> ingestOrContinue(message), this);

    // Blocks didStart until the subscriber is running, and throws if it fails to start.
    pubSubSubscriber.startAsync().awaitRunning();

    info("Subscriber is now running...");
  }

  @Override
  public void didStart() {
    stageReception();
  }

  @Override
  public void willStop() {
    cancel();
  }

}
