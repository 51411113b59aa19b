/*
 * Collects settings through chained setters, then build checks the required ones, loads the shared
 * connection from a named provision and chooses how the destination is resolved. With a JNDI
 * provision name set, the destination is looked up once in that JNDI context; otherwise it is
 * assembled from the destination string in each session. The result is a JMSIngestTask registered
 * with the agent's stage but not yet started.
 */
package nstream.adapter.jms;

import java.util.Objects;
import java.util.function.Consumer;

import javax.jms.Destination;
import javax.jms.Message;
import javax.naming.Context;
import javax.naming.NamingException;

import nstream.adapter.common.NstreamAgent;
import nstream.adapter.common.provision.ProvisionLoader;

/**
 * Builder for {@link JMSSource}s
 */
public class JMSSourceBuilder {

  private NstreamAgent agentContext;

  private String connectionProvision;

  /**
   * Both JNDI fields are read only when jndiProvision is set, and jndiDestination is then
   * required.
   */
  private String jndiProvision;
  private String jndiDestination;

  /**
   * Ignored whenever a JNDI provision name is set.
   */
  private String destination;

  private Consumer<Message> consumer;

  public JMSSourceBuilder fromAgent(NstreamAgent agentContext) {
    this.agentContext = agentContext;
    return this;
  }

  public JMSSourceBuilder withConnectionProvision(String connectionProvision) {
    this.connectionProvision = connectionProvision;
    return this;
  }

  public JMSSourceBuilder withJNDIProvision(String jndiProvision) {
    this.jndiProvision = jndiProvision;
    return this;
  }

  public JMSSourceBuilder withJNDIDestination(String jndiDestination) {
    this.jndiDestination = jndiDestination;
    return this;
  }

  public JMSSourceBuilder withDestination(String destination) {
    this.destination = destination;
    return this;
  }

  public JMSSourceBuilder withConsumer(Consumer<Message> consumer) {
    this.consumer = consumer;
    return this;
  }

  /**
   * @throws NullPointerException if required fields were not injected
   * @return the new {@link JMSSource}
   */
  public JMSSource build() {
    Objects.requireNonNull(agentContext, "Agent cannot be null");
    Objects.requireNonNull(consumer, "Listener cannot be null");
    Objects.requireNonNull(connectionProvision, "connectionProvisionName cannot be null");

    ShareableRetryingConnection connection =
        ProvisionLoader.<ShareableRetryingConnection>getProvision(connectionProvision).value();
    // A null provision value is rejected with a NullPointerException that names the provision.
    Objects.requireNonNull(connection, "Connection provision '" + connectionProvision + "' not found");

    // Only the presence of jndiProvision decides, so if both styles are configured the destination
    // string is ignored.
    DestinationProvider destinationProvider =
        jndiProvision == null ? buildDestinationResolver() : buildJndiDestinationProvider();

    // The caller must still call start for consumption to begin.
    return new JMSIngestTask(agentContext, connection, destinationProvider, consumer);
  }

  private DestinationProvider buildJndiDestinationProvider() {
    Context context = ProvisionLoader.<Context>getProvision(jndiProvision).value();
    Objects.requireNonNull(context, "JNDI provision '" + jndiProvision + "' not found");
    Objects.requireNonNull(jndiDestination, "jndiDestination cannot be null when using JNDI");


    try {
      // The lookup runs once at build time, and the same destination object is returned for every
      // session.
      Destination destination = (Destination) context.lookup(jndiDestination);
      return session -> destination;
    } catch (NamingException namingException) {
      // Wraps the checked NamingException so that build declares no checked exceptions.
      throw new RuntimeException("Failed to load destination '" + jndiDestination + "' from JNDI", namingException);
    }
  }

  private DestinationProvider buildDestinationResolver() {
    Objects.requireNonNull(destination, "destination cannot be null");
    // The string is assembled again each time receiveLoop opens a session, including after a
    // reconnect.
    return session -> JmsAdapterUtils.assembleDestination(destination, session);
  }
}
