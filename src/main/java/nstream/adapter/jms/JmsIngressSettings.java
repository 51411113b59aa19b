package nstream.adapter.jms;

import nstream.adapter.common.AdapterSettings;

import swim.codec.Format;
import swim.codec.Output;
import swim.structure.Form;
import swim.structure.Kind;
import swim.structure.Tag;
import swim.structure.Value;

@Tag("jmsIngressSettings")
public class JmsIngressSettings implements AdapterSettings {

  private final String connectionProvisionName;
  private final String destination;
  private final String contentTypeOverride;
  private final Value relaySchema;

  public JmsIngressSettings(String connectionProvisionName, String destination,
                            String contentTypeOverride, Value relaySchema) {

    this.connectionProvisionName = connectionProvisionName;
    this.destination = destination;
    this.contentTypeOverride = contentTypeOverride;
    this.relaySchema = relaySchema;
  }

  public JmsIngressSettings() {
    // Only the provision name has a default; destination, content-type override and relay schema
    // stay null, so readers must handle null.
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

  @Override
  public <T> Output<T> debug(Output<T> output) {
    // Renders as a builder-style chain, e.g.
    // JmsIngressSettings.of().connectionProvisionName("x").destination(...)..., with each field
    // written through debug.
    output = output.write("JmsIngressSettings").write('.').write("of").write('(').write(')').write('.')
                   .write("connectionProvisionName").write('(').debug(connectionProvisionName).write(')').write('.')
                   .write("destination").write('(').debug(destination).write(')').write('.')
                   .write("contentTypeOverride").write('(').debug(contentTypeOverride).write(')').write('.')
                   .write("relaySchema").write('(').debug(relaySchema).write(')');
    return output;
  }

  @Override
  public String toString() {
    return Format.debug(this);
  }

  @Kind
  private static Form<JmsIngressSettings> form;

  public static Form<JmsIngressSettings> form() {
    // Built on the first call and then cached in the field @Kind marks.
    if (form == null) {
      form = Form.forClass(JmsIngressSettings.class);
    }
    return form;
  }

  /**
   * One instance, returned to every caller of defaultSettings().
   */
  private static final JmsIngressSettings DEFAULT = new JmsIngressSettings();

  public static JmsIngressSettings defaultSettings() {
    return DEFAULT;
  }

}
