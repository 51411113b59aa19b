/*
 * Sets up a whole pipeline in one process and feeds standard input through it. It loads five
 * provisions in dependency order, where each later one names an earlier one: a JNDI context from
 * the classpath file, a factory looked up through it, a factory built directly over an in-VM
 * ActiveMQ broker, a plain connection over the JNDI factory, and a retrying connection over the
 * direct factory. It then opens two ingesting patches that relay messages as commands to node
 * /lines, a source agent that prints what it gets, and a publisher. The main thread publishes each
 * input line, waits, closes the agents and unloads the provisions in reverse order.
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import nstream.adapter.common.NstreamAgent;
import nstream.adapter.common.provision.ProvisionLoader;
import nstream.adapter.jms.JMSSource;
import nstream.adapter.jms.JmsAdapterUtils;
import nstream.adapter.jms.JmsIngestingPatch;
import nstream.adapter.jms.JmsPublishingAgent;

import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;

/**
 * Does the host's part: loads the provisions, opens the agents, publishes each line of standard
 * input to a topic that the other agents consume, and at the end stops them all.
 */
public final class Main {
  private static final String TOPIC = "topic://example.lines";

  /**
   * The caller's publishing agent: publishes each value as text.
   */
  static final class LinePublisher extends JmsPublishingAgent {
    /**
     * This only works after NstreamAgent.open has filled egressSettings and session from the
     * jmsEgressConf. Calling publish on an unopened agent fails because it has no producer.
     */
    void publishValue(Value value) throws JMSException {
      publish(JmsAdapterUtils.assemblePublishable(value, egressSettings.contentTypeOverride(), session));
    }
  }

  /**
   * The caller's agent that builds a JMSSource and prints what it hands on.
   */
  static final class SourceAgent extends NstreamAgent {
    /**
     * The source is kept in a field so that willStop stops the same source that didStart built.
     */
    private JMSSource source;

    @Override
    public void didStart() {
      // The builder needs an agent, a consumer and a provision name. "retryingConnection" must
      // already be loaded when the agent opens, which main does before it opens any agent.
      source = JMSSource.builder().fromAgent(this).withConnectionProvision("retryingConnection")
          .withDestination(TOPIC).withConsumer(message -> {
            try {
              System.out.println("source received " + ((TextMessage) message).getText());
            } catch (JMSException e) {
              // A failure to read the text goes to didFail instead of escaping from the consumer
              // callback.
              didFail(e);
            }
          }).build();
      source.start();
    }

    @Override
    public void willStop() {
      source.stop();
    }
  }

  /**
   * Reads its arguments as key, value pairs: def("a", "1", "b", "2") gives {a=1, b=2}. An odd
   * count throws ArrayIndexOutOfBoundsException on the last key.
   */
  private static Properties def(String... pairs) {
    Properties properties = new Properties();
    for (int i = 0; i < pairs.length; i += 2) {
      properties.setProperty(pairs[i], pairs[i + 1]);
    }
    return properties;
  }

  private static Record command(String laneUri) {
    return Record.create(2).attr("command").slot("nodeUri", Text.from("/lines")).slot("laneUri", Text.from(laneUri));
  }

  public static void main(String[] args) throws Exception {
    // Installed before any agent opens, so every command an agent sends is printed rather than
    // lost.
    NstreamAgent.commandSink = command -> System.out.println("host received " + command);
    // getResource returns null when jndi.properties is not on the classpath, and toURI then throws
    // a NullPointerException.
    String jndiFile = Paths.get(Main.class.getResource("/jndi.properties").toURI()).toString();
    ProvisionLoader.load("jndi", "nstream.adapter.jms.JndiProvision", def("file", jndiFile));
    ProvisionLoader.load("jndiFactory", "nstream.adapter.jms.ConnectionFactoryProvision",
        def("jndiProvisionName", "jndi"));
    ProvisionLoader.load("directFactory", "nstream.adapter.jms.ConnectionFactoryProvision",
        def("connectionFactoryClass", "org.apache.activemq.ActiveMQConnectionFactory",
            "brokerURL", "vm://example?broker.persistent=false&broker.useJmx=false"));
    // Under the name "jmsConnectionProvision", this is the connection that ingress settings fall
    // back to when they name none. Both patches below rely on it.
    ProvisionLoader.load("jmsConnectionProvision", "nstream.adapter.jms.ConnectionProvision",
        def("connectionFactoryProvisionName", "jndiFactory"));
    ProvisionLoader.load("retryingConnection", "nstream.adapter.jms.ShareableRetryingConnectionProvision",
        def("connectionFactoryProvisionName", "directFactory"));

    LinePublisher publisher = new LinePublisher();
    // The first patch's conf is tagged @jmsIngressSettings and so is read as a form. With the json
    // override, a line that is not valid JSON yields no command. The second patch's conf is an
    // untagged record, so its slots are read as plain properties, and its destination is whatever
    // the JNDI file binds under "lines".
    List<NstreamAgent> agents = List.of(
        NstreamAgent.open(new JmsIngestingPatch(), "/ingest/json", Record.create(1).slot("jmsIngressConf",
            Record.create(3).attr("jmsIngressSettings").slot("destination", Text.from(TOPIC))
                .slot("contentTypeOverride", Text.from("json")).slot("relaySchema", command("json")))),
        NstreamAgent.open(new JmsIngestingPatch(), "/ingest/jndi", Record.create(1).slot("jmsIngressConf",
            Record.create(3).slot("jndiProvisionName", Text.from("jndi"))
                .slot("jndiDestination", Text.from("lines")).slot("relaySchema", command("text")))),
        NstreamAgent.open(new SourceAgent(), "/source", Record.create(0)),
        NstreamAgent.open(publisher, "/publish", Record.create(1).slot("jmsEgressConf",
            Record.create(1).attr("jmsEgressSettings").slot("destination", Text.from(TOPIC)))));
    // A topic keeps nothing for a subscriber that has not yet arrived.
    Thread.sleep(500); // lets the source subscribe before the first line

    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    // readLine returns null at end of input, which ends the loop. Each line is sent as a Text
    // value.
    for (String line = input.readLine(); line != null; line = input.readLine()) {
      publisher.publishValue(Text.from(line));
    }
    Thread.sleep(1000); // lets the last lines arrive
    // The agents are closed before the provisions they hold are unloaded.
    for (NstreamAgent agent : agents) {
      NstreamAgent.close(agent);
    }
    // Unloads in the reverse order of loading, so no provision is unloaded while a later one still
    // uses it.
    for (String name : List.of("retryingConnection", "jmsConnectionProvision", "directFactory",
        "jndiFactory", "jndi")) {
      ProvisionLoader.unload(name);
    }
  }
}
