/*
 * Publishes Message objects to one JMS destination through a producer. On didStart,
 * stagePublication loads settings, starts the shared Connection from the named provision, opens a
 * non-transacted, auto-acknowledging session, resolves the destination (the string form needs that
 * session) and creates the producer. publish then sends through that producer until willStop
 * closes the session. Session, destination and producer are shared fields that the close methods
 * reset.
 */
package nstream.adapter.jms;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

import nstream.adapter.common.egress.PublisherAgent;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.structure.Value;

/**
 * Abstract behavior to create and publish JMS messages via injected provisions
 */
public abstract class JmsPublishingAgent extends PublisherAgent<JmsEgressSettings, Message> {

  /**
   * Volatile so that assignments made during setup or cancel are visible to other threads that
   * read them.
   */
  protected volatile Session session;
  protected volatile Destination destination;
  protected MessageProducer producer;

  protected void assignConnection(Connection connection) {
    try {
      connection.start();
      session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    } catch (Exception e) {
      throw new RuntimeException(nodeUri() + ": failed to start connection and create session", e);
    }
  }

  protected void assignDestination(Destination destination) {
    this.destination = destination;
  }

  protected void startProducer() {
    if (session == null) {
      throw new RuntimeException(nodeUri() + ": can't create producer without assigned connection");
    }
    if (destination == null) {
      throw new RuntimeException(nodeUri() + ": can't create producer without assigned destination");
    }

    try {
      producer = session.createProducer(destination);
    } catch (Exception e) {
      throw new RuntimeException(nodeUri() + ": failed to create producer", e);
    }
  }

  @Override
  protected void publish(Message publishable) {
    // Guards calls made before stagePublication has finished or after closeSession has cleared the
    // producer. Send failures are rethrown unchecked with the node URI.
    if (producer == null) {
      throw new RuntimeException(nodeUri() + ": producer must be started before publishing");
    }
    try {
      producer.send(publishable);
    } catch (JMSException jmsException) {
      throw new RuntimeException(nodeUri() + ": exception while publishing message", jmsException);
    }
  }

  protected void cancel() {
    // Hands closeSession to execute instead of closing inline.
    execute(this::closeSession);
  }


  protected void closeSession() {
    if (session == null) {
      return;
    }

    try {
      // Fields are cleared only after a successful close. Closing a JMS session also closes its
      // producers, so producer is dropped with it, while destination is kept.
      session.close();
      session = null;
      producer = null;
    } catch (Exception e) {
      throw new RuntimeException(nodeUri() + ": exception observed in closing session", e);
    }
  }

  protected void closeProducer() {
    if (producer == null) {
      return;
    }

    try {
      producer.close();
      producer = null;
    } catch (Exception e) {
      throw new RuntimeException(nodeUri() + ": exception observed in closing producer", e);
    }
  }

  @Override
  protected JmsEgressSettings parseEgressSettings(Value prop) {
    JmsEgressSettings settings = JmsEgressSettings.form().cast(prop);
    // A conf that does not cast to JmsEgressSettings falls back to the shared default, whose
    // connection provision is jmsConnectionProvision.
    return  settings == null ? JmsEgressSettings.defaultSettings() : settings;
  }

  protected void stagePublication() {
    loadSettings("jmsEgressConf");
    assignConnection((Connection) ProvisionLoader.getProvision(egressSettings.connectionProvisionName()).value());
    configureDestination();
    startProducer();

    info("successfully staged producer for publication");
  }

  private void configureDestination() {
    if (egressSettings.jndiProvisionName() != null) {
      Context context = (Context) ProvisionLoader.getProvision(egressSettings.jndiProvisionName()).value();
      if (egressSettings.jndiDestination() == null) {
        throw new RuntimeException(nodeUri() + ": failed to load destination from JNDI as"
                + " jndiDestination is null");
      }
      try {
        Destination destination = (Destination) context.lookup(egressSettings.jndiDestination());
        assignDestination(destination);
      } catch (NamingException namingException) {
        throw new RuntimeException(nodeUri() + ": failed to load destination from JNDI", namingException);
      }
    } else {
      try {
        assignDestination(JmsAdapterUtils.assembleDestination(egressSettings.destination(), session));
      } catch (JMSException jmsException) {
        throw new RuntimeException(nodeUri() + ": failed to load JMS destination", jmsException);
      }
    }
  }


  @Override
  public void didStart() {
    info("didStart");
    // Unlike the ingesting agent, staging happens directly in didStart, and a failure in any step
    // propagates from here as a RuntimeException.
    this.stagePublication();
  }

  @Override
  public void willStop() {
    info("willStop");
    this.closeSession();
  }
}
