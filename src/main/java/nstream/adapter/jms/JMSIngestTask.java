/*
 * Consumes one JMS destination on a blocking task of the agent's async stage and passes each
 * message to the listener. start sets the running flag and cues the task; runTask takes a
 * connection from the shared container, then repeatedly runs receiveLoop, which opens a session
 * and consumer, polls while running and closes both on exit. A JMSException while receiving makes
 * the task ask the container for a replacement connection, and a null replacement ends the run.
 * stop only clears the flag, which the loops check between receives.
 */
package nstream.adapter.jms;

import java.util.function.Consumer;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import nstream.adapter.common.NstreamAgent;

import swim.concurrent.AbstractTask;

/**
 * Performs the work of consuming a JMS Destination.
 */
public class JMSIngestTask extends AbstractTask implements JMSSource {

  private final NstreamAgent agentContext;
  private final ShareableRetryingConnection connectionContainer;
  private final DestinationProvider destinationProvider;
  private final Consumer<Message> listener;

  private Connection connection;
  /**
   * Volatile so that a stop from another thread is seen by the loops in runTask and receiveLoop.
   */
  private volatile boolean isRunning = false;

  public JMSIngestTask(NstreamAgent agentContext,
                       ShareableRetryingConnection connectionContainer,
                       DestinationProvider destinationProvider,
                       Consumer<Message> listener) {
    this.agentContext = agentContext;
    this.connectionContainer = connectionContainer;
    this.destinationProvider = destinationProvider;
    this.listener = listener;
    // Registering here binds the task to the stage so that cue() in start can schedule runTask;
    // nothing runs before start.
    agentContext.asyncStage().task(this);
  }

  @Override
  public void start() {
    isRunning = true;
    cue();
  }

  @Override
  public void stop() {
    isRunning = false;
  }

  @Override
  public void runTask() {
    // On the first run the null connection is passed as the old one, so the container hands out
    // its current connection or connects if it holds none.
    if (connection == null) {
      obtainConnectionIfRunning();
    }

    // receiveLoop returns normally only once isRunning is false, so this loop ends on stop or when
    // no replacement connection could be obtained.
    while (connection != null && isRunning) {
      try {
        receiveLoop(connection);
      } catch (JMSException jmsException) {
        agentContext.debug("JMS Connection exception while consuming");
        // Passing the failed connection lets the container reconnect only if no other user of it
        // has already replaced that connection.
        obtainConnectionIfRunning();
      }
    }
  }

  /**
   * Attempts to replace the lost {@link Connection}.
   * Will block until either a fresh connection has been established, or the connection is considered lost.
   *
   * Does nothing if {@link JMSIngestTask#stop()} has been called.
   */
  private void obtainConnectionIfRunning() {
    if (isRunning) {
      agentContext.debug("Attempting to obtain a fresh JMS Connection...");
      connection = connectionContainer.waitForNewConnection(connection);

      if (connection == null) {
        agentContext.warn("Could not obtain fresh JMS Connection - stopping");
      } else {
       agentContext.debug("Obtained fresh JMS Connection");
      }
    }
  }

  private void receiveLoop(Connection connection) throws JMSException {
    Session session = null;
    MessageConsumer messageConsumer = null;

    try {
      session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      messageConsumer = session.createConsumer(destinationProvider.get(session));

      while (isRunning) {
        // The one-second timeout keeps the loop checking isRunning; a null result means nothing
        // arrived in time.
        Message message = messageConsumer.receive(1_000);

        if (message != null) {
          listener.accept(message);
        }
      }
    } finally {
      // The consumer is closed before its session, and close errors are swallowed so that any
      // JMSException from receiving still propagates to runTask.
      closeMessageConsumer(messageConsumer);
      closeSession(session);
    }
  }


  private void closeSession(Session session) {
    if (session == null) {
      return;
    }

    try {
      session.close();
    } catch (JMSException jmsException) { /* Swallow */ }
  }

  private void closeMessageConsumer(MessageConsumer messageConsumer) {
    if (messageConsumer == null) {
      return;
    }

    try {
      messageConsumer.close();
    } catch (JMSException jmsException) { /* Swallow */ }
  }

  @Override
  public boolean taskWillBlock() {
    return true;
  }
}
