// Stand-in for the agent server's swim.api.agent.AbstractAgent: whoever hosts the agent sets its
// node URI, its props and its context.
package swim.api.agent;

import swim.structure.Record;
import swim.structure.Value;
import swim.util.Log;

public abstract class AbstractAgent implements Log {

  public String nodeUri;

  public Value props = Record.create();

  public AgentContext agentContext;

  public AgentContext agentContext() {
    return agentContext;
  }

  public String nodeUri() {
    return nodeUri;
  }

  public Value getProp(String name) {
    return props.get(name);
  }

  public void didStart() {
  }

  public void willStop() {
  }
}
