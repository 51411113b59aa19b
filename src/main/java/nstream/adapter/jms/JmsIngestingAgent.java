/*
 * Consumes JMS messages from one destination and hands each one to the superclass ingestion
 * pipeline. stageReception runs setup in the order the code requires: it loads settings, starts
 * the shared Connection from the named provision and opens a non-transacted, auto-acknowledging
 * session, resolves the destination (the string form needs that session), then creates a consumer
 * with a listener. Session, consumer and destination are shared state that the close methods
 * reset.
 */
package nstream.adapter.jms;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

import nstream.adapter.common.LabeledLog;
import nstream.adapter.common.ingress.IngestorMetricsAgent;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.structure.Value;
import swim.util.Log;

/**
 * Abstract behavior to consume and ingest JMS messages via injected provisions
 */
public abstract class JmsIngestingAgent extends IngestorMetricsAgent<JmsIngressSettings, Message> {

  protected Log log;
  /**
   * Volatile so writes are visible across threads, since the JMS provider invokes message
   * listeners on its own thread.
   */
  protected volatile Session session;
  protected volatile Destination destination;
  protected MessageConsumer consumer;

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

  protected void startConsumer() {
    if (session == null) {
      throw new RuntimeException(nodeUri() + ": can't create consumer without assigned connection");
    }
    if (destination == null) {
      throw new RuntimeException(nodeUri() + ": can't create consumer without assigned destination");
    }

    try {
      consumer = session.createConsumer(destination);
      // From here on messages arrive asynchronously, and each one is passed to ingestOrContinue.
      consumer.setMessageListener(this::ingestOrContinue);
    } catch (Exception e) {
      throw new RuntimeException(nodeUri() + ": failed to create consumer", e);
    }
  }

  protected void cancel() {
    execute(this::closeSession);
  }


  protected void closeSession() {
    if (session == null) {
      return;
    }

    try {
      // Fields are cleared only after close succeeds. Closing a JMS session also closes its
      // consumers, so consumer is dropped here too, while destination is kept.
      session.close();
      session = null;
      consumer = null;
    } catch (Exception e) {
      throw new RuntimeException(nodeUri() + ": exception observed in closing session", e);
    }
  }

  protected void closeConsumer() {
    if (consumer == null) {
      return;
    }

    try {
      consumer.close();
      consumer = null;
    } catch (Exception e) {
      throw new RuntimeException(nodeUri() + ": exception observed in closing consumer", e);
    }
  }

  @Override
  protected void didFailIngest(Message message, Exception exception) {
    try {
      // The message ID is used only for the error text. If reading it throws, the fallback reports
      // without it, and both paths pass the original ingest exception as the cause.
      this.didFail(new RuntimeException(nodeUri() + ": message with ID=" + message.getJMSMessageID()
              + " triggered fatal exception; stopping ", exception));
    } catch (JMSException e2) {
      this.didFail(new RuntimeException(nodeUri() + ": message triggered fatal exception; "
              + "unable to get message ID; stopping ", exception));
    }
  }

  @Override
  protected JmsIngressSettings parseIngressSettings(Value prop) {
    return JmsAdapterUtils.evaluateIngressSettings(log, prop);
  }

  protected void stageReception() {
    loadSettings("jmsIngressConf");
    assignConnection((Connection) ProvisionLoader.getProvision(ingressSettings.connectionProvisionName()).value());
    configureDestination();
    startConsumer();

    info("successfully staged consumer for reception");
  }

  protected void configureDestination() {
    // A JNDI provision takes precedence over the destination string. When it is set,
    // jndiDestination must be non-null, and the looked-up object must be a Destination or the cast
    // fails.
    if (ingressSettings.jndiProvisionName() != null) {
      Context context = (Context) ProvisionLoader.getProvision(ingressSettings.jndiProvisionName()).value();
      if (ingressSettings.jndiDestination() == null) {
        throw new RuntimeException(nodeUri() + ": failed to load destination from JNDI as"
                + " jndiDestination is null");
      }
      try {
        Destination destination = (Destination) context.lookup(ingressSettings.jndiDestination());
        assignDestination(destination);
      } catch (NamingException namingException) {
        throw new RuntimeException(nodeUri() + ": failed to load destination from JNDI", namingException);
      }
    } else {
      try {
        assignDestination(JmsAdapterUtils.assembleDestination(ingressSettings.destination(), session));
      } catch (JMSException jmsException) {
        throw new RuntimeException(nodeUri() + ": failed to load JMS destination", jmsException);
      }
    }
  }

  @Override
  public void didStart() {
    // log is set before the superclass start runs, so parseIngressSettings has a non-null log to
    // pass along.
    log = LabeledLog.forAgentContext(context);
    super.didStart();
  }
}
