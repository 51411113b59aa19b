package nstream.adapter.jms;

import java.util.Properties;

import nstream.adapter.common.provision.AbstractProvision;

import swim.util.Log;

/**
 * Provides a {@link ShareableRetryingConnection}, with the default back-off, over the
 * ConnectionFactory of the provision named by {@code connectionFactoryProvisionName}; used by
 * {@link JMSSourceBuilder}. No connection is opened until a consumer asks for one.
 */
public class ShareableRetryingConnectionProvision extends AbstractProvision<ShareableRetryingConnection> {

  @Override
  public void loadValue(Log log, Properties properties) {
    value = new ShareableRetryingConnection(ConnectionProvision.connectionFactory(log, properties));
  }

  /**
   * Halts the connection; whatever uses it stops once it is released.
   */
  @Override
  protected void unloadValue(Log log) {
    value.shutdown();
  }
}
