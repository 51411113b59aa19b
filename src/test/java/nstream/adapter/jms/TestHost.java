/*
 * Holds helpers shared by the test classes. Loading this class points NstreamAgent.commandSink at
 * one queue that all tests read from. Other helpers load the broker's factory and connection
 * provisions under fixed names, write and load a JNDI file, open started connections, send
 * messages to prefixed destinations and wait for the next command. The fixed provision names are
 * the ones the tests later unload.
 */
package nstream.adapter.jms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import nstream.adapter.common.NstreamAgent;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.structure.Value;

/**
 * Does the host's part for the tests: loads the provisions of an embedded broker and collects the
 * commands that agents send.
 */
final class TestHost {
  /**
   * Shared by every test in the run. nextCommand always takes the oldest command waiting.
   */
  static final BlockingQueue<Value> COMMANDS = new LinkedBlockingQueue<>();

  static {
    // This runs on the first use of any TestHost member, which tests do before opening agents, so
    // no command is lost.
    NstreamAgent.commandSink = COMMANDS::add;
  }

  private TestHost() {
  }

  static Properties props(String... pairs) {
    Properties properties = new Properties();
    for (int i = 0; i < pairs.length; i += 2) {
      properties.setProperty(pairs[i], pairs[i + 1]);
    }
    return properties;
  }

  /**
   * The broker is created in-VM when the first connection is made, under this name, with no
   * persistence and no JMX.
   */
  static String vmBroker(String name) {
    return "vm://" + name + "?broker.persistent=false&broker.useJmx=false";
  }

  /**
   * Loads "factory" for the broker and "jmsConnectionProvision" over it, whose def also holds
   * {@code connectionDef}.
   */
  static void loadConnection(String brokerUrl, String... connectionDef) throws Exception {
    ProvisionLoader.load("factory", ConnectionFactoryProvision.class.getName(),
        props("connectionFactoryClass", "org.apache.activemq.ActiveMQConnectionFactory",
            "brokerURL", brokerUrl));
    Properties def = props(connectionDef);
    // Set after connectionDef is copied, so it wins over a same-named key there.
    def.setProperty("connectionFactoryProvisionName", "factory");
    ProvisionLoader.load("jmsConnectionProvision", ConnectionProvision.class.getName(), def);
  }

  /**
   * Loads "jms", a JndiProvision from a file of ActiveMQ's JNDI properties with these lines.
   */
  static void loadJndi(Path dir, String... lines) throws Exception {
    Path file = dir.resolve("jndi.properties");
    Files.write(file, List.of(lines));
    // The factory line is appended after the caller's lines. In a properties file the last value
    // of a key wins, so this factory applies even if a caller's line sets the same key.
    Files.writeString(file, "java.naming.factory.initial="
        + "org.apache.activemq.jndi.ActiveMQInitialContextFactory\n", StandardOpenOption.APPEND);
    ProvisionLoader.load("jms", JndiProvision.class.getName(), props("file", file.toString()));
  }

  static void unload(String... names) {
    for (String name : names) {
      ProvisionLoader.unload(name);
    }
  }

  static Connection connect() throws Exception {
    Connection connection = ProvisionLoader.<ConnectionFactory>getProvision("factory").value()
        .createConnection();
    // The connection is started so that consumers on it receive messages. Callers close it
    // themselves.
    connection.start();
    return connection;
  }

  static void send(Session session, String destination, Message... messages) throws Exception {
    MessageProducer producer =
        session.createProducer(JmsAdapterUtils.assembleDestination(destination, session));
    for (Message message : messages) {
      producer.send(message);
    }
  }

  static Value nextCommand() throws InterruptedException {
    // Returns null after 5 s with no command, so the caller's next get throws instead of waiting
    // forever.
    return COMMANDS.poll(5, TimeUnit.SECONDS);
  }
}
