// Stand-in for the adapter library's PublisherAgent.
package nstream.adapter.common.egress;

import nstream.adapter.common.NstreamAgent;

import swim.structure.Value;

public abstract class PublisherAgent<S, P> extends NstreamAgent {
  protected volatile S egressSettings;

  protected void loadSettings(String prop) {
    egressSettings = parseEgressSettings(getProp(prop));
  }

  protected abstract S parseEgressSettings(Value prop);

  protected abstract void publish(P publishable);
}
