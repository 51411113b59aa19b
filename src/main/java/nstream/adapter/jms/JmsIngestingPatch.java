package nstream.adapter.jms;

import javax.jms.Message;

import nstream.adapter.common.AdapterUtils;
import nstream.adapter.common.schedule.DeferrableException;

import swim.structure.Value;

/**
 * Ingests messages consumed from a configured topic or queue and relays them to Swim agent lanes
 */
public class JmsIngestingPatch extends JmsIngestingAgent {

  /**
   * Both steps signal failure with DeferrableException. What happens next is left to
   * ingestOrContinue.
   */
  @Override
  protected void ingest(Message unstructured) throws DeferrableException {
    Value v = assembleIngest(unstructured);
    ingest(v);
  }

  /**
   *
   * @param unstructured compatible with JMS-consumed values
   * @return a structured Value of the consumed JMS message
   */
  protected Value assembleIngest(Message unstructured) throws DeferrableException {
    // Any failure, including JMSException, is logged and then wrapped with the node URI.
    try {
      return JmsAdapterUtils.assembleIngest(unstructured, ingressSettings);
    } catch (Exception e) {
      error(e.getMessage());
      throw new DeferrableException(nodeUri() + ": Exception while assembling message", e);
    }
  }

  /**
   * Relays this one message to configured agent lanes
   *
   * @param messageStructure presumed to be {@link swim.structure.Record} of "id" and "value" tagged slots
   * @throws DeferrableException if relaying the message fails
   */
  protected void ingest(Value messageStructure) throws DeferrableException {
    // Where the record goes is decided entirely by relaySchema in the ingress settings.
    AdapterUtils.ingressDslRelay(ingressSettings.relaySchema(), agentContext(), messageStructure);
  }
}
