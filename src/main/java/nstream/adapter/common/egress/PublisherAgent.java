package nstream.adapter.common.egress;

import swim.api.agent.AbstractAgent;
import swim.structure.Value;

/**
 * An agent that publishes values of type V under egress settings of type S.
 */
public abstract class PublisherAgent<S, V> extends AbstractAgent {

  protected S egressSettings;

  protected abstract S parseEgressSettings(Value prop);

  protected void loadSettings(String propName) {
    egressSettings = parseEgressSettings(getProp(propName));
  }
}
