package nstream.adapter.jms;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;

import nstream.adapter.common.provision.AbstractProvision;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.util.Log;

/**
 * Provides a {@link Connection} shared by Ingress configurations, created from a
 * ConnectionFactoryProvision and closed on unload
 */
public class ConnectionProvision extends AbstractProvision<Connection> {

  /**
   * Loads {@link Connection} value according to provided {@code properties}, where intended
   * configuration fields are as listed
   *
   * @param log initialized and ready for use relative to the running Swim Service
   * @param properties from server config file. Options are:
   *  connectionFactoryProvisionName   The instance name of the ConnectionFactoryProvision
   * @throws RuntimeException if configuration is invalid or connecting to broker fails
   */
  @SuppressWarnings({"checkstyle:FinalLocalVariable", "UnnecessaryLocalVariable"})
  @Override
  public void loadValue(Log log, Properties properties) {
    ConnectionFactory connectionFactory = connectionFactory(log, properties);

    try {
      // The connection is created with the factory's default identity and is not started here.
      // Agents call start when they stage.
      value = connectionFactory.createConnection();
    } catch (Exception e) {
      log.error("Did not load ConnectionProvision due to issue loading Connection from properties");
      throw new RuntimeException("Failed to load Connection", e);
    }
  }

  /**
   * The ConnectionFactory of the provision that {@code connectionFactoryProvisionName} names.
   */
  static ConnectionFactory connectionFactory(Log log, Properties properties) {
    String connectionFactoryProvisionName = properties.getProperty("connectionFactoryProvisionName");

    // A missing name and an empty name are both rejected before any lookup.
    if (connectionFactoryProvisionName == null || connectionFactoryProvisionName.isEmpty()) {
      log.error("Did not load ConnectionProvision due to empty "
              + "connectionFactoryProvisionName property");
      throw new IllegalArgumentException("ConnectionProvision config must include nonempty "
              + "connectionFactoryProvisionName");
    }

    ConnectionFactory connectionFactory;
    try {
      // The referenced provision must already be loaded and must hold a ConnectionFactory. A
      // failed lookup or cast is reported as an invalid name.
      connectionFactory = (ConnectionFactory) ProvisionLoader
              .getProvision(connectionFactoryProvisionName).value();
    } catch (RuntimeException e) {
      log.error("Did not load ConnectionProvision due to nonempty but invalid "
              + "connectionFactoryProvisionName property");
      throw new RuntimeException("No appropriate ConnectionFactory provision found under "
                + connectionFactoryProvisionName, e);
    }
    return connectionFactory;
  }

  /**
   * Per JMS, closing the connection also closes every session, consumer and producer that sharing
   * agents opened on it.
   */
  @Override
  protected void unloadValue(Log log) {
    try {
      value.close();
    } catch (Exception e) {
      log.error("Failed to close Connection (" + e.getMessage()  + ")");
      throw new RuntimeException("Failed to close Connection", e);
    }

  }
}
