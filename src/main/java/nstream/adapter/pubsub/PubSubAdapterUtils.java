package nstream.adapter.pubsub;

import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.pubsub.v1.MessageReceiver;
import com.google.cloud.pubsub.v1.Subscriber;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.DynamicMessage;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.PubsubMessage;

import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Consumer;

import nstream.adapter.common.AdapterUtils;
import nstream.adapter.common.ext.PubSubIngressSettings;
import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ValueAssembler;

import swim.json.Json;
import swim.structure.Value;
import swim.util.Log;

public final class PubSubAdapterUtils {

  private PubSubAdapterUtils() {

  }

  /**
   * Builds ingress settings from the agent's conf and passes them through translateJet. A conf
   * that yields no settings throws IllegalArgumentException at once rather than returning null.
   */
  public static PubSubIngressSettings evaluateIngressSettings(Log log, Value conf) {
    PubSubIngressSettings evaluated = AdapterUtils.settingsFromConf(log,
        "PubSubIngressSettings", "pubsubIngressSettings", conf,
        props -> PubSubIngressSettings.moldFromProperties(log, props),
        PubSubIngressSettings.form()::cast);
    if (evaluated == null) {
      throw new IllegalArgumentException("Failed to generate PubSubIngressSettings from conf " + conf);
    }
    return PubSubIngressSettings.translateJet(log, evaluated);
  }


 /**
  * Method to create a Subscriber from the provided properties.
  *
  * @param properties Contains project ID, subscription ID and optional emulator host
  * @param agent Receives each incoming message
  * @param log Log for reporting failures
  * @return Subscriber instance
  */
  public static Subscriber createSubscriber(Properties properties, Consumer<PubsubMessage> agent, Log log) {
    try {
      // Create ProjectSubscriptionName instance
      String projectId = properties.getProperty("projectId");
      String subscriptionId = properties.getProperty("subscriptionId");
      ProjectSubscriptionName subscriptionName = ProjectSubscriptionName.of(projectId, subscriptionId);

      // Check if the Pub/Sub Emulator host is provided
      String pubsubEmulatorHost = properties.getProperty("pubSubEmulatorHost");

      // Define the message receiver (callback for processing messages)
      MessageReceiver receiver = (message, consumer) -> {
        // Only a normal return from the agent acks the message. Any exception is logged and the
        // message is nacked, so Pub/Sub redelivers it, and a message that always fails keeps
        // coming back.
        try {
          // Ingest the message using the agent
          agent.accept(message);

          // Acknowledge the message to remove it from the subscription
          consumer.ack();
        } catch (Exception e) {
          log.error("Failed to ingest message: " + e.getMessage());
          // Negatively acknowledge so the message is redelivered
          consumer.nack();
        }
      };

      // Initialize the Subscriber
      if (pubsubEmulatorHost == null) {
        // Subscriber for production Pub/Sub
        return Subscriber.newBuilder(subscriptionName, receiver).build();
      } else {
        // Subscriber for the Pub/Sub Emulator
        TransportChannelProvider channelProvider = InstantiatingGrpcChannelProvider.newBuilder()
            .setEndpoint(pubsubEmulatorHost)
            .setChannelConfigurator(ManagedChannelBuilder::usePlaintext)
            .build();

        // The emulator is reached over plaintext gRPC with no credentials, on a channel that the
        // subscriber shuts down when it stops. Without a pubSubEmulatorHost property, the
        // builder's default channel and credentials are used.
        CredentialsProvider credentialsProvider = NoCredentialsProvider.create();

        return Subscriber.newBuilder(subscriptionName, receiver)
            .setChannelProvider(channelProvider)
            .setCredentialsProvider(credentialsProvider)
            .build();
      }
    } catch (Exception e) {
      // Every failure while building, such as a bad subscription name, is logged and rethrown
      // unchecked, so the caller never gets a null subscriber.
      log.error("Failed to create Subscriber from properties: " + e.getMessage());
      throw new RuntimeException("Failed to create Subscriber", e);
    }
  }

  /**
   * An explicit value molder takes precedence; only without one does contentTypeOverride choose
   * the decoding. A null or unrecognised type yields the bytes wrapped as a string.
   */
  public static Value assembleContent(byte[] content, PubSubIngressSettings settings)
      throws AssemblyException, IOException, DescriptorValidationException {

    // Check explicit molders first
    ValueAssembler<byte[]> assembler = ValueAssembler.create(settings.valueMolder());
    if (assembler != null) {
      return assembler.assemble(content);
    }

    // Get schema type and handle accordingly
    String schemaType = settings.contentTypeOverride();
    if (schemaType == null) {
      // No schema - just wrap as string
      return Value.fromObject(new String(content));
    }

    switch (schemaType) {
      case "json":
        return Json.parse(new String(content));

      case "octet-stream":
        return handleBinary(content, settings.contentEncodingOverride());

      case "protobuf":
        // The descriptor file is read and parsed again on every call, so each protobuf message
        // costs a file read.
        Descriptor protoDescriptor = PubSubProtoUtil.getProtoDescriptorForTopic(settings.getProtoFilePath());
        return handleProto(content, protoDescriptor);

      default:
        return Value.fromObject(new String(content));
    }
  }

  /**
   * Only an encoding equal to "base64", ignoring case, is decoded. A null or any other value
   * passes the bytes through unchanged. Invalid Base64 makes the decoder throw
   * IllegalArgumentException.
   */
  private static Value handleBinary(byte[] data, String encoding) {
    if ("base64".equalsIgnoreCase(encoding)) {
      return Value.fromObject(Base64.getDecoder().decode(data));
    }
    return Value.fromObject(data);
  }

  /**
   * Parse failures are rethrown unchecked with the cause kept.
   */
  private static Value handleProto(byte[] data, Descriptor descriptor) {
    try {
      DynamicMessage dynamicMessage = DynamicMessage.parseFrom(descriptor, data);
      return PubSubProtoUtil.convertDynamicMessageToSwimValue(dynamicMessage);
    } catch (Exception e) {
      throw new RuntimeException("Failed to decode Protobuf data", e);
    }
  }
}
