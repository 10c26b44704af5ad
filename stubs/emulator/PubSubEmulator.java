// Stand-in for the Google Cloud Pub/Sub service: an in-memory Pub/Sub on gRPC, with only the calls
// that the client library makes. Run it with a port and subscription=topic pairs, e.g.
// 8085 projects/demo/subscriptions/vehicles-sub=projects/demo/topics/vehicles
package emulator;

import com.google.protobuf.Empty;
import com.google.pubsub.v1.*;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.Executors;

/** Every call runs on one thread, so the state needs no lock. */
public final class PubSubEmulator {

  private final Set<String> topics = new HashSet<>();
  private final Map<String, Subscription> subscriptions = new HashMap<>();
  /** Delivered messages that wait for an ack, by ack id: the subscription, a space and a number. */
  private final Map<String, PubsubMessage> outstanding = new HashMap<>();
  private long count;

  private static final class Subscription {
    final String topic;
    final Deque<PubsubMessage> queue = new ArrayDeque<>();
    final List<StreamObserver<StreamingPullResponse>> streams = new ArrayList<>();

    Subscription(String topic) {
      this.topic = topic;
    }
  }

  public static Server start(int port, String... subscriptionTopicPairs) throws IOException {
    PubSubEmulator emulator = new PubSubEmulator();
    for (String pair : subscriptionTopicPairs) {
      String[] names = pair.split("=");
      emulator.subscriptions.put(names[0], new Subscription(names[1]));
    }
    return ServerBuilder.forPort(port).executor(Executors.newSingleThreadExecutor())
        .addService(emulator.new Publisher()).addService(emulator.new Subscriber()).build().start();
  }

  public static void main(String[] args) throws Exception {
    Server server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    System.out.println("Pub/Sub stand-in listening on port " + server.getPort());
    server.awaitTermination();
  }

  private static <T> void reply(StreamObserver<T> response, T value) {
    response.onNext(value);
    response.onCompleted();
  }

  private static void notFound(StreamObserver<?> response, String name) {
    response.onError(Status.NOT_FOUND.withDescription(name + " not found").asRuntimeException());
  }

  /** Hands the subscription's queued messages to its first open stream. */
  private void deliver(String name) {
    Subscription subscription = subscriptions.get(name);
    // All messages go to the first open stream, whereas Pub/Sub spreads them over a subscription's
    // streams.
    while (!subscription.streams.isEmpty() && !subscription.queue.isEmpty()) {
      String ackId = name + " " + ++count;
      PubsubMessage message = subscription.queue.poll();
      outstanding.put(ackId, message);
      subscription.streams.get(0).onNext(StreamingPullResponse.newBuilder().addReceivedMessages(
          ReceivedMessage.newBuilder().setAckId(ackId).setMessage(message)).build());
    }
  }

  private final class Publisher extends PublisherGrpc.PublisherImplBase {

    @Override
    public void getTopic(GetTopicRequest request, StreamObserver<Topic> response) {
      if (topics.contains(request.getTopic())) {
        reply(response, Topic.newBuilder().setName(request.getTopic()).build());
      } else {
        notFound(response, request.getTopic());
      }
    }

    @Override
    public void createTopic(Topic request, StreamObserver<Topic> response) {
      // Creating a topic that already exists succeeds here, whereas Pub/Sub answers
      // ALREADY_EXISTS.
      topics.add(request.getName());
      reply(response, request);
    }

    /** Gives each message an id and queues it on every subscription of its topic. */
    @Override
    public void publish(PublishRequest request, StreamObserver<PublishResponse> response) {
      if (!topics.contains(request.getTopic())) {
        notFound(response, request.getTopic());
        return;
      }
      PublishResponse.Builder ids = PublishResponse.newBuilder();
      for (PubsubMessage message : request.getMessagesList()) {
        String id = String.valueOf(++count);
        ids.addMessageIds(id);
        subscriptions.forEach((name, subscription) -> {
          if (subscription.topic.equals(request.getTopic())) {
            subscription.queue.add(message.toBuilder().setMessageId(id).build());
            deliver(name);
          }
        });
      }
      reply(response, ids.build());
    }
  }

  private final class Subscriber extends SubscriberGrpc.SubscriberImplBase {

    @Override
    public StreamObserver<StreamingPullRequest> streamingPull(StreamObserver<StreamingPullResponse> response) {
      return new StreamObserver<>() {
        private Subscription subscription;

        @Override
        public void onNext(StreamingPullRequest request) {
          // Ack ids and deadline changes sent in a later stream request are dropped here, whereas
          // Pub/Sub applies them.
          if (subscription != null) {
            // A later request on the stream is the client's heartbeat: it gets an empty answer
            response.onNext(StreamingPullResponse.getDefaultInstance());
          } else if (!subscriptions.containsKey(request.getSubscription())) {
            notFound(response, request.getSubscription());
          } else {
            subscription = subscriptions.get(request.getSubscription());
            subscription.streams.add(response);
            deliver(request.getSubscription());
          }
        }

        @Override
        public void onError(Throwable t) {
          onCompleted();
        }

        @Override
        public void onCompleted() {
          if (subscription != null) {
            subscription.streams.remove(response);
          }
        }
      };
    }

    @Override
    public void acknowledge(AcknowledgeRequest request, StreamObserver<Empty> response) {
      outstanding.keySet().removeAll(request.getAckIdsList());
      reply(response, Empty.getDefaultInstance());
    }

    /** A deadline of 0 is a nack: the message is queued again and delivered again. */
    @Override
    public void modifyAckDeadline(ModifyAckDeadlineRequest request, StreamObserver<Empty> response) {
      for (String ackId : request.getAckIdsList()) {
        // A nonzero deadline is ignored and no timer runs, so an unacked message is never
        // redelivered. Pub/Sub redelivers it once the deadline passes.
        PubsubMessage message = request.getAckDeadlineSeconds() == 0 ? outstanding.remove(ackId) : null;
        if (message != null) {
          String name = ackId.substring(0, ackId.lastIndexOf(' '));
          subscriptions.get(name).queue.addFirst(message);
          deliver(name);
        }
      }
      reply(response, Empty.getDefaultInstance());
    }
  }
}
