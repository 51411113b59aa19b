/*
 * Holds the immutable egress configuration for a JMS publisher: which connection provision to use
 * and where to send, given either as a prefixed destination string or as a JNDI provision plus
 * lookup name, along with an optional content type override. Instances are read from Recon through
 * the lazily built form, and defaultSettings supplies one shared fallback instance.
 */
package nstream.adapter.jms;

import nstream.adapter.common.AdapterSettings;

import swim.codec.Format;
import swim.codec.Output;
import swim.structure.Form;
import swim.structure.Kind;
import swim.structure.Tag;

/**
 * Configuration object provided to JmsPublishingAgent
 */
@Tag("jmsEgressSettings")
public class JmsEgressSettings implements AdapterSettings {
  private final String connectionProvisionName;
  private final String destination;
  private final String jndiProvisionName;
  private final String jndiDestination;
  private final String contentTypeOverride;

  public JmsEgressSettings(String connectionProvisionName, String destination,
                           String jndiProvisionName, String jndiDestination,
                           String contentTypeOverride) {
    this.connectionProvisionName = connectionProvisionName;
    this.destination = destination;
    this.jndiProvisionName = jndiProvisionName;
    this.jndiDestination = jndiDestination;
    this.contentTypeOverride = contentTypeOverride;
  }

  /**
   * The defaults name the provision jmsConnectionProvision and leave the destination, both JNDI
   * fields and the content type override null.
   */
  public JmsEgressSettings() {
    this("jmsConnectionProvision", null, null, null, null);
  }

  public String connectionProvisionName() {
    return connectionProvisionName;
  }

  public String destination() {
    return this.destination;
  }

  public String jndiProvisionName() {
    return jndiProvisionName;
  }

  public String jndiDestination() {
    return jndiDestination;
  }

  public String contentTypeOverride() {
    return contentTypeOverride;
  }

  @Override
  public <T> Output<T> debug(Output<T> output) {
    output = output.write("JmsEgressSettings").write('.').write("of").write('(').write(')')
            .write('.').write("connectionProvisionName").write('(')
            .debug(connectionProvisionName).write(')').write('.')
            .write("destination").write('(').debug(destination).write(')').write('.')
            .write("jndiProvisionName").write('(').debug(jndiProvisionName).write(')').write('.')
            .write("jndiDestination").write('(').debug(jndiDestination).write(')').write('.')
            .write("contentTypeOverride").write('(').debug(contentTypeOverride).write(')');
    return output;
  }

  @Override
  public String toString() {
    return Format.debug(this);
  }

  /**
   * One shared instance built from the no-arg constructor, so every caller of defaultSettings gets
   * this same object.
   */
  private static final JmsEgressSettings DEFAULT = new JmsEgressSettings();

  @Kind
  private static Form<JmsEgressSettings> form;

  /**
   * Built on the first call and cached in the static field, so later calls reuse it.
   */
  public static Form<JmsEgressSettings> form() {
    if (form == null) {
      form = Form.forClass(JmsEgressSettings.class);
    }
    return form;
  }

  public static JmsEgressSettings defaultSettings() {
    return DEFAULT;
  }
}
