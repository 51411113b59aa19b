/*
 * Tests the retrying consumer side. JMSSource is built from an agent over a
 * ShareableRetryingConnection provision. JMSIngestTask resumes consuming after its broker restarts
 * on the same port. A container whose retries are spent gives up at once. BackoffStrategy's
 * intervals grow to a cap and start over. The builder refuses incomplete input. Messages are
 * handed to a BlockingQueue and read with a timeout, so a lost message fails the test rather than
 * hanging it.
 */
package nstream.adapter.jms;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

import nstream.adapter.common.NstreamAgent;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.structure.Record;
import swim.structure.Text;

import static nstream.adapter.jms.TestHost.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SourceTest {

  /**
   * An agent that builds a source of the destination in its "destination" prop.
   */
  static class SourceAgent extends NstreamAgent {
    /**
     * The consumer adds each message here from the JMS delivery thread, and the test thread polls
     * it.
     */
    final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    JMSSource source;

    @Override
    public void didStart() {
      // The "retrying" provision must be loaded before this agent opens, since build looks it up
      // by name.
      source = JMSSource.builder().fromAgent(this).withConnectionProvision("retrying")
          .withDestination(getProp("destination").stringValue()).withConsumer(received::add).build();
      source.start();
    }

    @Override
    public void willStop() {
      source.stop();
    }
  }

  /**
   * Waits up to 10 s. On timeout the result is null, and getText then throws.
   */
  private static String text(BlockingQueue<Message> received) throws Exception {
    return ((TextMessage) received.poll(10, TimeUnit.SECONDS)).getText();
  }

  private static void send(ActiveMQConnectionFactory factory, String queue, String text) throws Exception {
    try (Connection connection = factory.createConnection()) {
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      session.createProducer(session.createQueue(queue)).send(session.createTextMessage(text));
    }
  }

  /**
   * Port 0 lets the system pick a free port. A non-persistent broker keeps no messages across a
   * restart.
   */
  private static BrokerService startBroker(int port) throws Exception {
    BrokerService broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector("tcp://localhost:" + port);
    broker.start();
    return broker;
  }

  @Test
  void anAgentsSourceHandsOnEveryMessage() throws Exception {
    TestHost.loadConnection(TestHost.vmBroker("source"));
    ProvisionLoader.load("retrying", ShareableRetryingConnectionProvision.class.getName(),
        props("connectionFactoryProvisionName", "factory"));
    SourceAgent agent = NstreamAgent.open(new SourceAgent(), "/source",
        Record.create(1).slot("destination", Text.from("queue://source")));
    ActiveMQConnectionFactory factory = ProvisionLoader.<ActiveMQConnectionFactory>getProvision("factory").value();
    send(factory, "source", "one");
    send(factory, "source", "two");
    assertEquals("one", text(agent.received));
    assertEquals("two", text(agent.received));
    NstreamAgent.close(agent);
    // "retrying" is unloaded first, since it is built over "factory".
    TestHost.unload("retrying", "jmsConnectionProvision", "factory");
  }

  @Test
  void resumesConsumingOnceALostBrokerIsBack() throws Exception {
    BrokerService broker = startBroker(0);
    // The port actually bound is read back so the restart can bind the same one, keeping the
    // factory's URL valid.
    int port = broker.getTransportConnectors().get(0).getConnectUri().getPort();
    ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://localhost:" + port);
    ShareableRetryingConnection container =
        new ShareableRetryingConnection(factory, new BackoffStrategy(100, 2, 400, -1));
    // An empty anonymous agent is enough here, because the task only needs an agent as its
    // context.
    NstreamAgent agent = NstreamAgent.open(new NstreamAgent() { }, "/restart", Record.create(0));
    BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    // The destination is given as a function of the session, so it can be created again on each
    // new connection.
    JMSIngestTask task = new JMSIngestTask(agent, container, session -> session.createQueue("restart"), received::add);
    task.start();
    // A queue holds the message until the consumer takes it, so sending right after start does not
    // race the subscription.
    send(factory, "restart", "before");
    assertEquals("before", text(received));

    broker.stop();
    broker.waitUntilStopped();
    Thread.sleep(500); // the first reconnect fails, then the back-off retries
    // Only "after", sent to the new broker, can arrive, because the old broker kept nothing.
    broker = startBroker(port);
    try {
      send(factory, "restart", "after");
      assertEquals("after", text(received));
    } finally {
      // The task is stopped and the container fully shut down before the broker stops, so no
      // reconnect runs against a stopping broker.
      task.stop();
      container.waitForShutdown();
      broker.stop();
    }
  }

  @Test
  void haltsWhenRetriesRunOut() throws Exception {
    // The socket is closed right away, so nothing listens on the port and every connection attempt
    // fails.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    ShareableRetryingConnection container = new ShareableRetryingConnection(
        new ActiveMQConnectionFactory("tcp://localhost:" + port), new BackoffStrategy(10, 2, 20, 2));
    // With a retry limit of 2, the attempts run out and the call returns null.
    assertNull(container.waitForNewConnection(null));
    long start = System.nanoTime();
    assertNull(container.waitForNewConnection(null));
    // A second call on a spent container returns at once, without backing off again.
    assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(10));
  }

  @Test
  void backsOffByDoublingToItsCapAndStartsOverOnSuccessOrReset() {
    BackoffStrategy unlimited = BackoffStrategy.getDefault();
    List<Long> intervals = new ArrayList<>();
    // Eleven rounds double from 1000 to 256000. The next doubling, 512000, is over the 300000 cap,
    // so the last two intervals are 300000.
    for (int i = 0; i < 11; i++) {
      assertTrue(unlimited.shouldRetry());
      intervals.add(unlimited.interval());
      unlimited.fail();
    }
    assertEquals(List.of(1000L, 2000L, 4000L, 8000L, 16000L, 32000L, 64000L, 128000L, 256000L,
        300000L, 300000L), intervals);
    // A success resets the interval to its start.
    unlimited.success();
    assertEquals(1000L, unlimited.interval());

    // After two failures this strategy has reached its 50 ms cap and used up its two retries.
    // reset restores both the count and the interval.
    BackoffStrategy limited = new BackoffStrategy(10, 3, 50, 2);
    limited.fail();
    assertTrue(limited.shouldRetry());
    limited.fail();
    assertFalse(limited.shouldRetry());
    assertEquals(50L, limited.interval());
    limited.reset();
    assertTrue(limited.shouldRetry());
    assertEquals(10L, limited.interval());
  }

  @Test
  void buildRefusesAMissingAgentConsumerOrProvision() {
    // The agent is never opened, because build only checks its inputs. A missing agent, consumer
    // or provision name throws NullPointerException, and an unknown provision name throws
    // IllegalArgumentException.
    NstreamAgent agent = new NstreamAgent() { };
    assertThrows(NullPointerException.class, () -> JMSSource.builder().withConsumer(m -> { })
        .withConnectionProvision("retrying").build());
    assertThrows(NullPointerException.class, () -> JMSSource.builder().fromAgent(agent)
        .withConnectionProvision("retrying").build());
    assertThrows(NullPointerException.class, () -> JMSSource.builder().fromAgent(agent)
        .withConsumer(m -> { }).build());
    assertThrows(IllegalArgumentException.class, () -> JMSSource.builder().fromAgent(agent)
        .withConsumer(m -> { }).withConnectionProvision("unknown").build());
  }
}
