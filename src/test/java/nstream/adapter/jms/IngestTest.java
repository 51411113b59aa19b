/*
 * Drives JmsIngestingPatch against embedded in-VM brokers and reads the commands it relays from
 * TestHost's shared queue. Each test loads its provisions under its own broker name, opens patches
 * at /patch through open, sends messages with a separate connection, and checks each relayed
 * command's nodeUri, laneUri and body. After each test, stop closes every agent still listed and
 * unloads the provisions by name. Covered cases are queue relay, the different message body kinds,
 * JNDI destinations, merging of the connection provision's def, and refused confs.
 */
package nstream.adapter.jms;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nstream.adapter.common.NstreamAgent;

import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;

import static nstream.adapter.jms.TestHost.nextCommand;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IngestTest {
  /**
   * Relayed commands therefore arrive with nodeUri "/sink" and laneUri "in", as the first test
   * asserts.
   */
  private static final Value SCHEMA =
      Record.create(2).attr("command").slot("nodeUri", Text.from("/sink")).slot("laneUri", Text.from("in"));

  /**
   * Lists the patches that stop must close. A test that closes one itself removes it from this
   * list first, so the patch is not closed twice.
   */
  private final List<NstreamAgent> agents = new ArrayList<>();

  @AfterEach
  void stop() throws Exception {
    for (NstreamAgent agent : agents) {
      NstreamAgent.close(agent);
    }
    TestHost.unload("jms", "jmsConnectionProvision", "factory");
  }

  /**
   * Every patch opens at node /patch, with its conf under the jmsIngressConf slot.
   */
  private JmsIngestingPatch open(Value conf) {
    JmsIngestingPatch patch = NstreamAgent.open(new JmsIngestingPatch(), "/patch",
        Record.create(1).slot("jmsIngressConf", conf));
    agents.add(patch);
    return patch;
  }

  private static Record settings(String destination, String contentTypeOverride) {
    Record conf = Record.create(3).attr("jmsIngressSettings").slot("relaySchema", SCHEMA)
        .slot("destination", Text.from(destination));
    return contentTypeOverride == null ? conf : conf.slot("contentTypeOverride", Text.from(contentTypeOverride));
  }

  @Test
  void relaysEachMessageOfAQueueAsACommand() throws Exception {
    // Each test uses its own broker name, so each one gets a separate in-VM broker.
    TestHost.loadConnection(TestHost.vmBroker("ingest"));
    JmsIngestingPatch patch = open(settings("queue://in", "json"));
    try (Connection connection = TestHost.connect()) {
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      TestHost.send(session, "queue://in", session.createTextMessage("{\"a\":1}"));
      Value command = nextCommand();
      assertEquals("/sink in", command.get("nodeUri").stringValue() + " " + command.get("laneUri").stringValue());
      // The body carries the JMS message ID, which has ActiveMQ's "ID:" prefix, next to the
      // assembled value.
      assertTrue(command.get("body").get("id").stringValue().startsWith("ID:"));
      assertEquals(Value.fromObject(Map.of("a", 1)), command.get("body").get("value"));
    }
    agents.remove(patch);
    NstreamAgent.close(patch);
    // Closing the patch releases its session and sets the field to null.
    assertNull(patch.session);
  }

  @Test
  void assemblesEveryBodyKindAndSkipsAMalformedMessage() throws Exception {
    TestHost.loadConnection(TestHost.vmBroker("bodies"));
    // There is no override here, so text stays Text, bytes are decoded as UTF-8, a map becomes a
    // record, and an object message gives its object.
    open(settings("topic://text", null));
    open(Record.create(3).attr("jmsIngressSettings").slot("relaySchema", SCHEMA)
        .slot("destination", Text.from("topic://json")).slot("valueMolder", Record.create(0).attr("json")));
    try (Connection connection = TestHost.connect()) {
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      BytesMessage bytes = session.createBytesMessage();
      bytes.writeBytes("héllo".getBytes(StandardCharsets.UTF_8));
      MapMessage map = session.createMapMessage();
      map.setString("k", "v");
      TestHost.send(session, "topic://text", session.createTextMessage("[1]"), bytes, map,
          session.createObjectMessage("object"));
      // The commands arrive in send order, so each assertion matches the message at the same
      // position.
      assertEquals(Text.from("[1]"), nextCommand().get("body").get("value"));
      assertEquals(Text.from("héllo"), nextCommand().get("body").get("value"));
      assertEquals(Record.create(1).slot("k", Text.from("v")), nextCommand().get("body").get("value"));
      assertEquals(Text.from("object"), nextCommand().get("body").get("value"));

      // The malformed message comes first. The next command holding [1, true] shows that the
      // malformed one was skipped without producing a command.
      TestHost.send(session, "topic://json", session.createTextMessage("{not json"),
          session.createTextMessage("[1, true]"));
      assertEquals(Value.fromObject(List.of(1, true)), nextCommand().get("body").get("value"));
    }
  }

  @Test
  void takesADestinationFromJndiAndSettingsFromPlainProperties(@TempDir Path dir) throws Exception {
    TestHost.loadConnection(TestHost.vmBroker("jndi"));
    TestHost.loadJndi(dir, "queue.inbox=jndi.inbox");
    // This is an untagged record, so its slots are read as plain properties rather than as a
    // settings form.
    open(Record.create(3).slot("jndiProvisionName", Text.from("jms"))
        .slot("jndiDestination", Text.from("inbox")).slot("relaySchema", SCHEMA));
    try (Connection connection = TestHost.connect()) {
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      TestHost.send(session, "queue://jndi.inbox", session.createTextMessage("from jndi"));
      assertEquals(Text.from("from jndi"), nextCommand().get("body").get("value"));
    }
  }

  @Test
  void mergesTheConnectionProvisionDefIntoUnsetFields() throws Exception {
    TestHost.loadConnection(TestHost.vmBroker("merge"), "destination", "queue://fromDef",
        "contentTypeOverride", "json");
    // The conf leaves destination unset, so it is taken from the connection provision's def.
    // contentTypeOverride is set to "text", so it keeps that value over the def's "json". The
    // connection provision name falls back to "jmsConnectionProvision".
    JmsIngressSettings merged = JmsAdapterUtils.evaluateIngressSettings(null,
        Record.create(2).attr("jmsIngressSettings").slot("contentTypeOverride", Text.from("text")));
    assertEquals("queue://fromDef", merged.destination());
    assertEquals("text", merged.contentTypeOverride());
    assertEquals("jmsConnectionProvision", merged.connectionProvisionName());
  }

  @Test
  void refusesAConfWithoutSettingsOrADestinationWithoutPrefix() throws Exception {
    TestHost.loadConnection(TestHost.vmBroker("refuse"));
    // A Text conf is not a record, so no settings come from it and open throws.
    assertThrows(IllegalArgumentException.class, () -> open(Text.from("not settings")));
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> open(settings("plain", null)));
    // A destination without a scheme prefix is refused, and the message names the two accepted
    // prefixes.
    assertTrue(e.getMessage().contains("'queue://' or 'topic://'"));
  }
}
