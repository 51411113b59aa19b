package nstream.adapter.jms;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import nstream.adapter.common.LabeledLog;

import swim.util.Log;

/**
 * The basic form of resilient JMS connection that handles automated (re)connects via a {@link RetryStrategy}.
 *
 * Holding onto an instance of this object will enable more flexible connection availability checks than through
 * {@link ConnectionFactory} alone.
 *
 * Once a given connection is considered lost, all threads waiting on the connection will begin recovery.
 *
 * Once a connection has been lost, this container enters a halted state. This happens after the last connection
 * attempt after a failure, or in the case of an unrecoverable connection loss.
 *
 */
public class ShareableRetryingConnection {

  /**
   * Log lines go to standard output under a fixed label.
   */
  private final Log log = LabeledLog.forUniform("JMS-Connection", System.out::println);

  private final RetryStrategy retryStrategy;
  private final ConnectionFactory connectionFactory;

  /**
   * Serialises recovery and shutdown so that only one thread reconnects at a time.
   */
  private final Lock recoveryLock = new ReentrantLock();

  private Connection connection;
  /**
   * Volatile so that waiters and the shutdown thread can read it without holding the lock.
   */
  private volatile boolean shutdown = false;

  public ShareableRetryingConnection(ConnectionFactory connectionFactory, RetryStrategy retryStrategy) {
    this.connectionFactory = connectionFactory;
    this.retryStrategy = retryStrategy;
  }

  public ShareableRetryingConnection(ConnectionFactory connectionFactory) {
    this(connectionFactory, RetryStrategy.defaultBackOff());
  }

  /**
   * Attempts to replace the given {@link Connection} with a fresh one.
   *
   * This call will block until recovery of the connection is successful, or the connection
   * has been permanently lost.
   *
   * This call will return a new connection, or null if a new connection could not be provided.
   *
   * @param oldConnection the connection that caused this recovery walk
   * @return the new {@link Connection}, or null if one could not be provided.
   */
  public Connection waitForNewConnection(Connection oldConnection) {
    if (shutdown) {
      return null;
    }

    recoveryLock.lock();
    try {
      // If the current connection differs from oldConnection, another thread has already replaced
      // it, and the caller gets that one without a second reconnect. If both are null, nothing is
      // open yet, so a connect is attempted.
      if (connection == oldConnection) {
        recover();
      }
      // Null once recovery has failed or shutdown has released the connection.
      return connection;
    } finally {
      recoveryLock.unlock();
    }
  }

  /**
   * Signals that the connection should be shutdown ASAP.
   * Will halt anything using the connection once the connection is released and waits for any current
   * recovery in progress to finish.
   */
  public void shutdown() {
    // Runs on its own thread so the caller does not block behind a recovery that holds the lock.
    new Thread(this::waitForShutdown).start();
  }

  /**
   * Blocks until shutdown sequence can be performed.
   */
  public void waitForShutdown() {
    // Set before taking the lock so that a recovery in progress stops retrying at its next loop
    // check.
    shutdown = true;
    recoveryLock.lock();
    try {
      releaseConnection();
    } finally {
      recoveryLock.unlock();
    }
  }


  /**
   * Recover the connection.
   * Will block until the connection has been recovered, or aborted (by shutdown or an interrupt)
   */
  private void recover() {
    if (shutdown) {
      return;
    }

    if (connect()) {
      log.info("Successfully opened JMS Connection");
    } else {
      log.warn("Could not open JMS Connection - stopping");
    }
  }


  /**
   * Attempts a first connect, followed by retries if unsuccessful.
   * Will block until connection is established or is considered lost after retries have returned.
   *
   * Has a side-effect of updating the current JMS {@link Connection}
   *
   * @return true if connected, false if unable to connect.
   */
  private boolean connect() {
    // Retries only if the immediate attempt fails. A successful first attempt leaves the retry
    // strategy's state untouched.
    return firstConnect() || retry();
  }

  /**
   * Attempts to open the initial connection on boot.
   *
   * @return true if the connection was established, or false otherwise.
   */
  private boolean firstConnect() {
    try {
      log.debug("Attempting to open JMS Connection");
      refreshConnection();
      return true;
    } catch (JMSException jmsException) {
      log.warn("Failed to open JMS Connection");
      jmsException.printStackTrace();
      return false;
    }
  }

  /**
   * Attempts to re-establish the connection according to the failure behaviour.
   *
   * Will block until the connection is established or is considered lost.
   *
   * Once the return value of this method has been disseminated to the different message handlers, the connection
   * is halted so cannot be used to fetch messages.
   *
   * @return true if successful or false if connection is lost
   */
  private boolean retry() {
    while (retryStrategy.shouldRetry() && !shutdown) {
      try {
        log.debug("Waiting " + retryStrategy.interval() / 1000 + "s before next retry...");
        // Sleeps before every retry, so the first retry comes one initial interval after the
        // failed first attempt.
        Thread.sleep(retryStrategy.interval());
        refreshConnection();
        // Resets the back-off so that a later loss starts again from the initial interval.
        retryStrategy.success();
        return true;
      } catch (JMSException jmsException) {
        retryStrategy.fail();
        log.warn("Retry attempt failed. Cause: " + jmsException.getMessage());
      } catch (InterruptedException e) {
        // Restores the flag and gives up this recovery without halting the container.
        Thread.currentThread().interrupt();
        return false;
      }
    }
    // Once retries are exhausted or shutdown was requested, the container halts, and later
    // waitForNewConnection calls return null immediately.
    shutdown = true;
    return false;
  }

  /**
   * Attempts to release any existing connection and create a fresh one.
   * @throws JMSException if the new connection could not be created
   */
  private void refreshConnection() throws JMSException {
    // The old connection is closed before a new one is created, so at most one connection is held
    // at a time.
    releaseConnection();
    establishConnection();
  }

  /**
   * Attempts to establish a new connection if there is currently no connection.
   * @throws JMSException if the new connection could not be created
   */
  private void establishConnection() throws JMSException {
    if (connection == null) {
      connection = createConnection();
    }
  }

  /**
   * Attempts to close any existing connection
   */
  private void releaseConnection() {
    closeConnection(connection);
    connection = null;
  }

  /**
   * Attempts to create and start a connection and registers an exception listener that logs
   * connection exceptions.
   * @return the new connection, if successful
   * @throws JMSException if connection creation failed
   */
  private Connection createConnection() throws JMSException {
    Connection connection = connectionFactory.createConnection();

    try {
      // The connection is started before it is handed out, so consumers can receive straight away.
      // If starting fails, it is closed rather than left open.
      connection.start();
      connection.setExceptionListener(this::onException);
      return connection;
    } catch (JMSException jmsException) {
      closeConnection(connection);
      throw jmsException;
    }
  }

  /**
   * Attempts to close the given JMS connection
   * @param connection the connection to close
   */
  private void closeConnection(Connection connection) {
    if (connection == null) {
      return;
    }

    try {
      connection.close();
    } catch (JMSException jmsException) {
      // The field is still cleared by releaseConnection even when close fails.
      log.debug("Failed to close JMS Connection - assumed already closed");
    } catch (Throwable throwable) {
      log.error("Unexpected error trying to close JMS Connection");
      throwable.printStackTrace();
    }
  }


  /**
   * JMS connection exception handler.
   * Logs the exception; recovery is left to the consumers of the connection.
   *
   * @param jmsException the exception
   */
  private void onException(JMSException jmsException) {
    // Does not start recovery itself. Consumers see a JMSException in receive and then call
    // waitForNewConnection.
    log.debug("JMS Connection exception - awaiting recovery");
    jmsException.printStackTrace();
  }
}
