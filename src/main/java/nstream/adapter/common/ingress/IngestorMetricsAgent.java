package nstream.adapter.common.ingress;

import nstream.adapter.common.schedule.DeferrableException;

import swim.api.agent.AbstractAgent;
import swim.structure.Value;

/**
 * An agent that ingests messages of type M under ingress settings of type S.
 */
public abstract class IngestorMetricsAgent<S, M> extends AbstractAgent {

  protected S ingressSettings;

  protected abstract S parseIngressSettings(Value prop);

  protected abstract void ingest(M message) throws DeferrableException;

  protected void loadSettings(String propName) {
    ingressSettings = parseIngressSettings(getProp(propName));
  }

  /**
   * A DeferrableException from ingest is logged and rethrown unchecked, so that the caller can
   * retry the message later; the agent keeps running.
   */
  protected void ingestOrContinue(M message) {
    try {
      ingest(message);
    } catch (DeferrableException e) {
      error(nodeUri() + ": deferred ingestion: " + e.getMessage());
      throw new IllegalStateException(e);
    }
  }
}
