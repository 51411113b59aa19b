/*
 * Tests JmsPublishingAgent through a small subclass that publishes one Value at a time. Each test
 * opens a Publisher at /publisher on its own in-VM broker, consumes the destination with a
 * separate connection, and compares the text that arrives. The tests cover the default content
 * type, where Text goes out as its string and a record in Recon form, and the json type, where
 * both are written as JSON. They also check that publishing before open and opening without a
 * destination fail.
 */
package nstream.adapter.jms;

import java.nio.file.Path;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nstream.adapter.common.NstreamAgent;

import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PublishTest {

  /**
   * A caller's subclass, as the example has it.
   */
  static class Publisher extends JmsPublishingAgent {
    /**
     * This is the same publishing step as the example's LinePublisher, so the tests exercise the
     * path that callers use.
     */
    void publishValue(Value value) throws JMSException {
      publish(JmsAdapterUtils.assemblePublishable(value, egressSettings.contentTypeOverride(), session));
    }
  }

  @AfterEach
  void unload() {
    TestHost.unload("jms", "jmsConnectionProvision", "factory");
  }

  /**
   * Marks the given record with the jmsEgressSettings attribute and passes it as the jmsEgressConf
   * slot.
   */
  private static Publisher open(Record egressSettings) {
    return NstreamAgent.open(new Publisher(), "/publisher",
        Record.create(1).slot("jmsEgressConf", egressSettings.attr("jmsEgressSettings")));
  }

  private static String receive(MessageConsumer consumer) throws JMSException {
    // receive returns null after 5 s, and getText then throws, so a missing message fails the test
    // instead of hanging it.
    return ((TextMessage) consumer.receive(5000)).getText();
  }

  @Test
  void publishesValuesThatAConsumerReadsBack() throws Exception {
    TestHost.loadConnection(TestHost.vmBroker("publish"));
    Publisher publisher = open(Record.create(1).slot("destination", Text.from("queue://out")));
    try (Connection connection = TestHost.connect()) {
      MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
          .createConsumer(publisher.destination);
      publisher.publishValue(Text.from("hello"));
      publisher.publishValue(Value.fromObject(Map.of("a", 1)));
      assertEquals("hello", receive(consumer));
      // Without an override, a record is sent in its Recon text form.
      assertEquals("{a:1}", receive(consumer));
    }
    NstreamAgent.close(publisher);
    assertNull(publisher.session);
  }

  @Test
  void publishesJsonToAJndiDestination(@TempDir Path dir) throws Exception {
    TestHost.loadConnection(TestHost.vmBroker("publishJndi"));
    TestHost.loadJndi(dir, "topic.updates=jndi.updates");
    Publisher publisher = open(Record.create(3).slot("jndiProvisionName", Text.from("jms"))
        .slot("jndiDestination", Text.from("updates")).slot("contentTypeOverride", Text.from("json")));
    try (Connection connection = TestHost.connect()) {
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      // The consumer is created before publishing, because a topic delivers nothing sent before a
      // subscriber exists.
      MessageConsumer consumer = session.createConsumer(session.createTopic("jndi.updates"));
      publisher.publishValue(Value.fromObject(Map.of("a", "b")));
      publisher.publishValue(Text.from("quoted"));
      assertEquals("{\"a\":\"b\"}", receive(consumer));
      // As JSON, a string is written with its quotes.
      assertEquals("\"quoted\"", receive(consumer));
    } finally {
      NstreamAgent.close(publisher);
    }
  }

  @Test
  void refusesPublishingWithoutAProducerOrStagingWithoutADestination() throws Exception {
    TestHost.loadConnection(TestHost.vmBroker("publishRefused"));
    // An unopened publisher has no producer to publish with, and its message starts with "null:".
    RuntimeException unstaged = assertThrows(RuntimeException.class, () -> new Publisher().publish(null));
    assertEquals("null: producer must be started before publishing", unstaged.getMessage());
    // A conf with neither a destination nor a JNDI destination makes open throw.
    assertThrows(RuntimeException.class, () -> open(Record.create(0)));
  }
}
