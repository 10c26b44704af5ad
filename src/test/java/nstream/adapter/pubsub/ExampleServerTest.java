/*
 * Runs the example end to end against the Pub/Sub emulator. The context fails the first command,
 * so the test expects the message to be delivered a second time. After stop, it checks that gRPC
 * threads end and that publishing fails.
 */
package nstream.adapter.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import emulator.PubSubEmulator;

import io.grpc.Server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import swim.api.agent.AbstractAgent;
import swim.json.Json;

public class ExampleServerTest {

  @Test
  public void publishedValuesArriveAsCommandsAFailedMessageIsDeliveredAgainAndStoppingClosesChannels() throws Exception {
    // Port 0 lets the server pick a free port, and the pair links the subscription to its topic.
    Server server = PubSubEmulator.start(0, "projects/demo/subscriptions/vehicles-sub=projects/demo/topics/vehicles");
    Path config = Files.createTempFile("server", ".json");
    // The example config must contain localhost:8085 word for word, or the agents would reach the
    // wrong port.
    Files.writeString(config, Files.readString(Path.of("example/server.json"))
        .replace("localhost:8085", "localhost:" + server.getPort()));
    AtomicInteger deliveries = new AtomicInteger();
    BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    List<AbstractAgent> agents = ExampleServer.start(config, (nodeUri, laneUri, value) -> {
      if (deliveries.incrementAndGet() == 1) {
        throw new IllegalStateException("the first delivery fails");
      }
      commands.add(nodeUri + " " + laneUri + " " + value);
    });
    PubSubPublishingAgent publisher = (PubSubPublishingAgent) agents.get(1);
    publisher.publish(Json.parse("{\"id\":1,\"speed\":30}"));
    // poll gives null after 30 seconds, which fails the comparison.
    assertEquals("/vehicle/1 addEvent {\"id\":1,\"speed\":30}", commands.poll(30, TimeUnit.SECONDS));
    // Two deliveries: the one that threw and the redelivery.
    assertEquals(2, deliveries.get());

    ExampleServer.stop(agents);
    ((PubSubIngestingPatch) agents.get(0)).pubSubSubscriber.awaitTerminated(30, TimeUnit.SECONDS);
    server.shutdown().awaitTermination(30, TimeUnit.SECONDS);
    // gRPC stops its event loop threads soon after the last channel is shut down
    for (int i = 0; Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains("worker-ELG")); i++) {
      assertTrue("a channel is left open", i < 50);
      Thread.sleep(100);
    }
    RuntimeException failure = assertThrows(RuntimeException.class, () -> publisher.publish(Json.parse("1")));
    // The message starts with the publisher's node URI.
    assertTrue(failure.getMessage().startsWith("/publish: "));
  }
}
