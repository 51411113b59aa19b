/*
 * Tests the three kinds of provision: a ConnectionFactoryProvision built from a class name plus
 * bean properties, or looked up in a JNDI context; a ConnectionProvision that shares one
 * connection and closes it on unload; and JndiProvision from a file or from the default
 * environment. Failures are checked through the chain of causes of the exception that load throws.
 * After each test, every name a test may have loaded is unloaded.
 */
package nstream.adapter.jms;

import java.nio.file.Path;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Session;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nstream.adapter.common.provision.ProvisionLoader;

import static nstream.adapter.jms.TestHost.props;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProvisionTest {
  private static final String FACTORY_CLASS = "org.apache.activemq.ActiveMQConnectionFactory";

  @AfterEach
  void unload() {
    TestHost.unload("jmsConnectionProvision", "factory", "jndiFactory", "jms");
  }

  @Test
  void sharesOneConnectionFromADirectFactoryAndClosesItOnUnload() throws Exception {
    // Each string is converted to its setter's type: closeTimeout to int,
    // optimizeAcknowledgeTimeOut to long, useAsyncSend to boolean. noSuchSetting matches no
    // setter, and the load still succeeds.
    ProvisionLoader.load("factory", ConnectionFactoryProvision.class.getName(),
        props("connectionFactoryClass", FACTORY_CLASS, "brokerURL", TestHost.vmBroker("provision"),
            "closeTimeout", "1234", "optimizeAcknowledgeTimeOut", "567", "useAsyncSend", "true",
            "noSuchSetting", "x"));
    ActiveMQConnectionFactory factory =
        ProvisionLoader.<ActiveMQConnectionFactory>getProvision("factory").value();
    assertEquals(1234, factory.getCloseTimeout());
    assertEquals(567L, factory.getOptimizeAcknowledgeTimeOut());
    assertTrue(factory.isUseAsyncSend());

    ProvisionLoader.load("jmsConnectionProvision", ConnectionProvision.class.getName(),
        props("connectionFactoryProvisionName", "factory"));
    Connection connection = ProvisionLoader.<Connection>getProvision("jmsConnectionProvision").value();
    connection.createSession(false, Session.AUTO_ACKNOWLEDGE).close();
    ProvisionLoader.unload("jmsConnectionProvision");
    // Unloading closes the shared connection. JMS then throws its own IllegalStateException, not
    // java.lang's, when the connection is used.
    assertThrows(javax.jms.IllegalStateException.class,
        () -> connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
  }

  @Test
  void looksUpTheFactoryInAJndiContextFromAFileOrTheDefaultEnvironment(@TempDir Path dir)
      throws Exception {
    // With provider.url set to the in-VM broker, the factory from ActiveMQ's context carries that
    // broker URL. No jndiName is given, so the default name is looked up.
    TestHost.loadJndi(dir, "java.naming.provider.url=" + TestHost.vmBroker("jndiFactory"));
    ProvisionLoader.load("factory", ConnectionFactoryProvision.class.getName(),
        props("jndiProvisionName", "jms"));
    assertEquals(TestHost.vmBroker("jndiFactory"), ProvisionLoader
        .<ActiveMQConnectionFactory>getProvision("factory").value().getBrokerURL());

    // "jms" is unloaded so it can be loaded again without a file.
    ProvisionLoader.unload("jms");
    // With no properties, the InitialContext reads the factory class from this system property.
    // The finally block clears it so that later tests see the environment unchanged.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
    try {
      ProvisionLoader.load("jms", JndiProvision.class.getName(), new Properties());
      ProvisionLoader.load("jndiFactory", ConnectionFactoryProvision.class.getName(),
          props("jndiProvisionName", "jms", "jndiName", "ConnectionFactory"));
      assertTrue(ProvisionLoader.getProvision("jndiFactory").value() instanceof ConnectionFactory);
      // An unbound name fails the load with a RuntimeException whose cause is the NamingException.
      RuntimeException missing = assertThrows(RuntimeException.class, () -> ProvisionLoader.load("missing",
          ConnectionFactoryProvision.class.getName(), props("jndiProvisionName", "jms", "jndiName", "nope")));
      assertTrue(missing.getCause() instanceof javax.naming.NamingException);
    } finally {
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }
  }

  @Test
  void refusesABadFactoryDefinition() {
    assertRefused("connectionFactoryClass property not specified", props("brokerURL", "vm://x"));
    assertRefused("connectionFactoryClass not found: no.Such",
        props("connectionFactoryClass", "no.Such"));
    // prefetchPolicy's setter takes an ActiveMQPrefetchPolicy, which cannot be built from a
    // string.
    assertRefused("Unsupported property type: org.apache.activemq.ActiveMQPrefetchPolicy",
        props("connectionFactoryClass", FACTORY_CLASS, "prefetchPolicy", "x"));
    // "soon" is not a number, so the message is that of Java's NumberFormatException.
    assertRefused("For input string: \"soon\"",
        props("connectionFactoryClass", FACTORY_CLASS, "closeTimeout", "soon"));
  }

  /**
   * Joins the messages of the whole cause chain, each followed by a newline. Matching reason +
   * "\n" means some message must end with the reason: for example "x\nconnectionFactoryClass not
   * found: no.Such\n" passes for the second case. A cause without a message adds "null".
   */
  private static void assertRefused(String reason, Properties def) {
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> ProvisionLoader.load("factory", ConnectionFactoryProvision.class.getName(), def));
    StringBuilder causes = new StringBuilder();
    for (Throwable cause = e; cause != null; cause = cause.getCause()) {
      causes.append(cause.getMessage()).append('\n');
    }
    assertTrue(causes.toString().contains(reason + "\n"), causes::toString);
  }

  @Test
  void refusesAnEmptyOrUnknownFactoryProvisionName() {
    // An empty name is refused outright. An unknown name fails with a message that names it.
    assertThrows(IllegalArgumentException.class, () -> ProvisionLoader.load("jmsConnectionProvision",
        ConnectionProvision.class.getName(), props("connectionFactoryProvisionName", "")));
    RuntimeException e = assertThrows(RuntimeException.class, () -> ProvisionLoader.load(
        "jmsConnectionProvision", ConnectionProvision.class.getName(),
        props("connectionFactoryProvisionName", "unknown")));
    assertEquals("No appropriate ConnectionFactory provision found under unknown", e.getMessage());
  }
}
