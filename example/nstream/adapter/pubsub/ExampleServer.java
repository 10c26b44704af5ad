/*
 * Hosts the Pub/Sub example without an agent server. start registers the config's provisions with
 * ProvisionLoader, then hand-starts an ingesting agent at /ingest and a publishing agent at
 * /publish. main feeds each JSON line from standard input to the publisher, and stop shuts the
 * agents down before it unloads the provisions.
 */
package nstream.adapter.pubsub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nstream.adapter.common.provision.ProvisionLoader;

import swim.api.agent.AbstractAgent;
import swim.api.agent.AgentContext;
import swim.json.Json;
import swim.util.Log;

/**
 * The start: does the agent server's part for a config such as example/server.json, then
 * publishes each JSON line typed on standard input.
 */
public final class ExampleServer {

  static final Log LOG = new Log() { };

  private static final Gson GSON = new Gson();

  private ExampleServer() {

  }

  /**
   * A concrete subclass, so that main can cast the second started agent to it and call publish.
   */
  public static class VehiclePublisher extends PubSubPublishingAgent {
  }

  /**
   * Loads the config's provisions, then starts the ingesting agent and the publishing agent, in
   * that order, with the props under "ingest" and "publish" and commands sent to context.
   */
  static List<AbstractAgent> start(Path config, AgentContext context) throws Exception {
    // A config without the provisions array fails with a NullPointerException, and so does one
    // without an ingest or publish member.
    JsonObject server = GSON.fromJson(Files.readString(config), JsonObject.class);
    for (JsonElement element : server.getAsJsonArray("provisions")) {
      JsonObject provision = element.getAsJsonObject();
      Properties properties = new Properties();
      properties.putAll(GSON.fromJson(provision.get("properties"), Map.class));
      // With no class member, ProvisionLoader builds a provision whose value is the properties.
      ProvisionLoader.load(LOG, provision.get("name").getAsString(),
          provision.has("class") ? provision.get("class").getAsString() : null, properties);
    }
    // Every provision is loaded before either didStart runs. Index 0 is the ingester and index 1
    // the publisher, and both main and the test depend on that order.
    return List.of(host(new PubSubIngestingPatch(), "ingest", server, context),
        host(new VehiclePublisher(), "publish", server, context));
  }

  private static AbstractAgent host(AbstractAgent agent, String name, JsonObject server, AgentContext context) {
    agent.nodeUri = "/" + name;
    // The Gson element is written back to text so that swim's Json parses it into the agent's
    // props.
    agent.props = Json.parse(server.get(name).toString());
    agent.agentContext = context;
    // Runs only after the URI, props and context are set.
    agent.didStart();
    return agent;
  }

  static void stop(List<AbstractAgent> agents) {
    agents.forEach(AbstractAgent::willStop);
    // Provisions are unloaded only after every agent's willStop has run.
    ProvisionLoader.unloadAll(LOG);
  }

  public static void main(String[] args) throws Exception {
    List<AbstractAgent> agents = start(Path.of(args[0]),
        (nodeUri, laneUri, value) -> System.out.println("command " + nodeUri + " " + laneUri + " " + value));
    Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(agents)));
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    for (String line = input.readLine(); line != null; line = input.readLine()) {
      try {
        ((VehiclePublisher) agents.get(1)).publish(Json.parse(line));
      } catch (JsonParseException e) {
        System.out.println("not JSON, skipped: " + line);
      }
    }
    // Input has ended. Blocking forever keeps the process up until it is killed, and then the
    // shutdown hook stops the agents.
    Thread.currentThread().join();
  }
}
