package nstream.adapter.pubsub;

import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.rpc.ApiException;
import com.google.api.gax.rpc.NotFoundException;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.cloud.pubsub.v1.TopicAdminClient;
import com.google.cloud.pubsub.v1.TopicAdminSettings;
import com.google.pubsub.v1.ProjectTopicName;

import io.grpc.ManagedChannelBuilder;

import java.util.Properties;

import nstream.adapter.common.provision.AbstractProvision;

import swim.util.Log;

/**
 * Resolves the projectId and topicName properties to a topic, creating the topic if it is absent,
 * and holds a Publisher for it.
 */
public class PublisherProvision extends AbstractProvision<Publisher> {

  @Override
  protected void loadValue(Log log, Properties properties) {
    try {
      // Retrieve project id and topic name from properties
      String projectId = properties.getProperty("projectId");
      String topicId = properties.getProperty("topicName");

      // Create a topic name string using ProjectTopicName
      ProjectTopicName topicName = ProjectTopicName.of(projectId, topicId);

      // With a pubSubEmulatorHost property, both clients reach that host over plaintext gRPC with
      // no credentials, as the subscriber does, each on a channel of its own that it shuts down
      String pubsubEmulatorHost = properties.getProperty("pubSubEmulatorHost");
      TopicAdminSettings.Builder adminSettings = TopicAdminSettings.newBuilder();
      Publisher.Builder publisherBuilder = Publisher.newBuilder(topicName);
      if (pubsubEmulatorHost != null) {
        TransportChannelProvider channelProvider = InstantiatingGrpcChannelProvider.newBuilder()
            .setEndpoint(pubsubEmulatorHost).setChannelConfigurator(ManagedChannelBuilder::usePlaintext).build();
        adminSettings.setTransportChannelProvider(channelProvider).setCredentialsProvider(NoCredentialsProvider.create());
        publisherBuilder.setChannelProvider(channelProvider).setCredentialsProvider(NoCredentialsProvider.create());
      }

      // Create or check if the topic exists
      try (TopicAdminClient topicAdminClient = TopicAdminClient.create(adminSettings.build())) {
        // The admin client serves only the existence check and creation. Try-with-resources closes
        // it before the Publisher is built.
        try {
          // This will throw NotFoundException if the topic does not exist
          topicAdminClient.getTopic(topicName.toString());
          log.info("Topic already exists: " + topicName);
        } catch (NotFoundException e) {
          // If the topic doesn't exist, create it
          topicAdminClient.createTopic(topicName.toString());
          log.info("Topic created: " + topicName);
        }
      } catch (ApiException e) {
        // Other API errors from the check or creation are only logged. Loading continues and the
        // Publisher is still built.
        log.error("API error: " + e.getStatusCode().getCode());
        log.error("API error message: " + e.getMessage());
      }

      // Create the Publisher using the topic name
      value = publisherBuilder.build();
    } catch (Exception e) {
      log.error("Did not load PublisherProvision due to issue creating/accessing Publisher from properties");
      throw new RuntimeException("Failed to load PublisherProvision", e);
    }
  }


  @Override
  protected void unloadValue(Log log) {
    // Close the Publisher connection
    try {
      // A shutdown failure is logged and rethrown unchecked.
      value.shutdown();
    } catch (Exception e) {
      log.error("Failed to close Publisher (" + e.getMessage() + ")");
      throw new RuntimeException("Failed to close Publisher", e);
    }
  }
}
