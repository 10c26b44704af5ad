/*
 * Turns the data of each Pub/Sub message into a Value with assembleContent, then relays that Value
 * through the settings' relay schema into this agent's context.
 */
package nstream.adapter.pubsub;

import com.google.pubsub.v1.PubsubMessage;

import nstream.adapter.common.AdapterUtils;
import nstream.adapter.common.ext.PubSubIngressSettings;
import nstream.adapter.common.schedule.DeferrableException;

import swim.structure.Value;

public class PubSubIngestingPatch extends PubSubIngestingAgent<Value> {

  protected void ingest(Value resultStructure) throws DeferrableException {
    AdapterUtils.ingressDslRelay(ingressSettings.relaySchema(), agentContext(), resultStructure);
  }
  @Override
  protected void ingest(PubsubMessage message) throws DeferrableException {
    try {
      Value value = PubSubAdapterUtils.assembleContent(
          message.getData().toByteArray(),
          ingressSettings
      );
      ingest(value);
    } catch (Exception e) {
      error("Failed to ingest message: " + e.getMessage());
      throw new DeferrableException("Ingestion failed", e); // Wrap in DeferrableException
    }
  }

}
