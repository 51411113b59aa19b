/*
 * Holds the settings for a JMS ingress in final fields: the connection provision and destination
 * to read from, an optional content type override, a relay schema, optional JNDI provision and
 * destination names, and a value molder. Settings come from the constructors, from a Properties
 * object through moldFromProperties, or from mergeUnifiedProperties, where each null field falls
 * back to the same-named property of the connection provision. The class also renders itself as a
 * chained debug expression and exposes a lazily built structure Form and a shared default
 * instance.
 */
package nstream.adapter.jms;

import java.util.Properties;

import nstream.adapter.common.AdapterSettings;

import swim.codec.Format;
import swim.codec.Output;
import swim.structure.Form;
import swim.structure.Kind;
import swim.structure.Tag;
import swim.structure.Text;
import swim.structure.Value;
import swim.util.Log;

@Tag("jmsIngressSettings")
public class JmsIngressSettings implements AdapterSettings {

  private final String connectionProvisionName;
  private final String destination;
  private final String contentTypeOverride;
  private final Value relaySchema;
  private final String jndiProvisionName;
  private final String jndiDestination;
  private final Value valueMolder;

  public JmsIngressSettings(String connectionProvisionName, String destination,
                            String contentTypeOverride, Value relaySchema) {
    // The JNDI names and the value molder stay null here, which mergeUnifiedProperties treats as
    // unset and fills from the provision's properties.
    this(connectionProvisionName, destination, contentTypeOverride, relaySchema, null, null, null);
  }

  public JmsIngressSettings(String connectionProvisionName, String destination,
                            String contentTypeOverride, Value relaySchema,
                            String jndiProvisionName, String jndiDestination, Value valueMolder) {

    this.connectionProvisionName = connectionProvisionName;
    this.destination = destination;
    this.contentTypeOverride = contentTypeOverride;
    this.relaySchema = relaySchema;
    this.jndiProvisionName = jndiProvisionName;
    this.jndiDestination = jndiDestination;
    this.valueMolder = valueMolder;
  }

  public JmsIngressSettings() {
    // Only the connection provision name gets a value; through DEFAULT it is also the fallback
    // name in moldFromProperties.
    this("jmsConnectionProvision", null, null, null);
  }

  public String connectionProvisionName() {
    return connectionProvisionName;
  }

  public String destination() {
    return destination;
  }

  public String contentTypeOverride() {
    return contentTypeOverride;
  }

  public Value relaySchema() {
    return relaySchema;
  }

  public String jndiProvisionName() {
    return jndiProvisionName;
  }

  public String jndiDestination() {
    return jndiDestination;
  }

  public Value valueMolder() {
    return valueMolder;
  }

  /**
   * Settings from the same-named properties. A property that holds text stands for a Value as Text.
   */
  public static JmsIngressSettings moldFromProperties(Log log, Properties properties) {
    // The connection provision name is the only property with a default; every other field is null
    // when its property is absent.
    return new JmsIngressSettings(
        properties.getProperty("connectionProvisionName", DEFAULT.connectionProvisionName),
        properties.getProperty("destination"), properties.getProperty("contentTypeOverride"),
        valueProperty(properties, "relaySchema"), properties.getProperty("jndiProvisionName"),
        properties.getProperty("jndiDestination"), valueProperty(properties, "valueMolder"));
  }

  private static Value valueProperty(Properties properties, String name) {
    // Uses get instead of getProperty so that a Value stored directly in the properties is
    // returned as is; a String such as "foo" becomes Text "foo", an absent key gives null, and any
    // other type fails the cast with a ClassCastException.
    Object property = properties.get(name);
    return property instanceof String ? Text.from((String) property) : (Value) property;
  }

  /**
   * Each field that {@code settings} leaves null takes the property of its name from
   * {@code unified}, the def of the connection provision.
   */
  public static JmsIngressSettings mergeUnifiedProperties(Log log, JmsIngressSettings settings,
                                                          Properties unified) {
    // The merged connection provision name is not used: the result always keeps the name from
    // settings, even when it is null.
    JmsIngressSettings merged = moldFromProperties(log, unified);
    return new JmsIngressSettings(settings.connectionProvisionName,
        orElse(settings.destination, merged.destination),
        orElse(settings.contentTypeOverride, merged.contentTypeOverride),
        orElse(settings.relaySchema, merged.relaySchema),
        orElse(settings.jndiProvisionName, merged.jndiProvisionName),
        orElse(settings.jndiDestination, merged.jndiDestination),
        orElse(settings.valueMolder, merged.valueMolder));
  }

  private static <T> T orElse(T value, T fallback) {
    // Only null counts as unset, so an empty string in settings is kept rather than replaced by
    // the fallback.
    return value != null ? value : fallback;
  }

  @Override
  public <T> Output<T> debug(Output<T> output) {
    // Writes an expression such as
    // JmsIngressSettings.of().connectionProvisionName(...).destination(...), with every field
    // passed through debug in declaration order.
    output = output.write("JmsIngressSettings").write('.').write("of").write('(').write(')').write('.')
                   .write("connectionProvisionName").write('(').debug(connectionProvisionName).write(')').write('.')
                   .write("destination").write('(').debug(destination).write(')').write('.')
                   .write("contentTypeOverride").write('(').debug(contentTypeOverride).write(')').write('.')
                   .write("relaySchema").write('(').debug(relaySchema).write(')').write('.')
                   .write("jndiProvisionName").write('(').debug(jndiProvisionName).write(')').write('.')
                   .write("jndiDestination").write('(').debug(jndiDestination).write(')').write('.')
                   .write("valueMolder").write('(').debug(valueMolder).write(')');
    return output;
  }

  @Override
  public String toString() {
    // Delegates to debug, so the text matches the chained expression above.
    return Format.debug(this);
  }

  @Kind
  private static Form<JmsIngressSettings> form;

  public static Form<JmsIngressSettings> form() {
    // Built on the first call and cached in the static field for later calls.
    if (form == null) {
      form = Form.forClass(JmsIngressSettings.class);
    }
    return form;
  }

  /**
   * A shared instance; its connection provision name supplies the default that moldFromProperties
   * uses.
   */
  private static final JmsIngressSettings DEFAULT = new JmsIngressSettings();

  public static JmsIngressSettings defaultSettings() {
    return DEFAULT;
  }

}
