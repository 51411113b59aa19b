// Stand-in for the adapter library's IngestorMetricsAgent, without metrics (nothing calls them).
package nstream.adapter.common.ingress;

import nstream.adapter.common.NstreamAgent;
import nstream.adapter.common.schedule.DeferrableException;

import swim.structure.Value;

public abstract class IngestorMetricsAgent<S, M> extends NstreamAgent {
  protected volatile S ingressSettings;

  protected void loadSettings(String prop) {
    ingressSettings = parseIngressSettings(getProp(prop));
  }

  protected abstract S parseIngressSettings(Value prop);

  protected abstract void ingest(M message) throws DeferrableException;

  protected abstract void didFailIngest(M message, Exception exception);

  protected abstract void stageReception();

  protected abstract void cancel();

  /**
   * A DeferrableException is logged and the next message is taken; any other goes to didFailIngest.
   */
  protected void ingestOrContinue(M message) {
    try {
      ingest(message);
    } catch (DeferrableException e) {
      warn(e.getMessage() + "; skipped");
    } catch (Exception e) {
      didFailIngest(message, e);
    }
  }

  @Override
  public void didStart() {
    stageReception();
  }

  @Override
  public void willStop() {
    cancel();
  }
}
