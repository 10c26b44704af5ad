// Stand-in for the agent server's swim.api.agent.AgentContext.
package swim.api.agent;

import swim.structure.Value;

public interface AgentContext {

  void command(String nodeUri, String laneUri, Value body);
}
