package nstream.adapter.jms;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import nstream.adapter.common.AdapterUtils;
import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ValueAssembler;
import nstream.adapter.common.provision.ProvisionLoader;

import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;
import swim.util.Log;

/**
 * Utility class for JMS adapter
 */
public final class JmsAdapterUtils {

  private JmsAdapterUtils() {
    // static
  }

  /**
   * First builds settings from the agent conf. It then merges the configuration of the connection
   * provision those settings name, so that provision must be loaded first.
   */
  public static JmsIngressSettings evaluateIngressSettings(Log log, Value conf) {
    @SuppressWarnings({"checkstyle:FinalLocalVariable", "UnnecessaryLocalVariable"})
    JmsIngressSettings evaluated = AdapterUtils.settingsFromConf(log,
            "JmsIngressSettings",
            "jmsIngressSettings",
            conf,
            p -> JmsIngressSettings.moldFromProperties(log, p),
            JmsIngressSettings.form()::cast);

    // settingsFromConf signals failure with null. This turns it into an exception that includes
    // the offending conf.
    if (evaluated == null) {
      throw new IllegalArgumentException("Failed to generate JmsIngressSettings from conf " + conf);
    }

    Properties unified = extractUnifiedProperties(evaluated);
    return JmsIngressSettings.mergeUnifiedProperties(log, evaluated, unified);
  }

  static Properties extractUnifiedProperties(JmsIngressSettings settings) {
    return ProvisionLoader.getProvision(settings.connectionProvisionName()).def();
  }

  /**
   * Loads JMS destination from String value
   * @param destination a String value which must be prefixed with either "queue://" or "topic://",
   *                    and suffixed with the JMS destination name
   * @param session a JMS session used to create the destination
   * @return a JMS Destination specified by {@code destination} and created with {@code session}
   * It is strongly recommended (but not a JMS spec requirement) that this is cached by the caller
   * @throws JMSException if underlying JMS exception is thrown
   */
  public static Destination assembleDestination(String destination, Session session)
          throws JMSException {
    if (destination.startsWith("topic://")) {
      return session.createTopic(destination.replaceFirst("topic://", ""));
    } else if (destination.startsWith("queue://")) {
      return session.createQueue(destination.replaceFirst("queue://", ""));
    }
    throw new IllegalArgumentException("destination must be prefixed with "
            + "either 'queue://' or 'topic://'");
  }

  public static Value assembleIngest(Message msg, JmsIngressSettings settings)
          throws AssemblyException, JMSException {
    // The assembler is created from settings on every call. The three-argument overload lets a
    // caller reuse one.
    ValueAssembler<?> valueAssembler = ValueAssembler.create(settings.valueMolder());
    return assembleIngest(msg, settings, valueAssembler);
  }

  /**
   * Wraps {@code msg} in a {@link Value} of {@link Record} structure, such that the Record's
   * {@code id} slot contains the JMS message ID (extant if absent) and {@code value} slot
   * contains the message
   * @param msg a JMS message
   * @param settings Ingress settings instance
   * @param valueMolder instantiated ValueAssembler for assembling message
   * @throws AssemblyException if message is not successfully assembled into a {@link Value}
   */
  public static Value assembleIngest(Message msg, JmsIngressSettings settings,
                                     ValueAssembler<?> valueMolder)
          throws AssemblyException, JMSException {
    // Result shape is {id: "ID:..." or extant, value: ...}. A null assembler falls back to
    // content-based assembly with settings.contentTypeOverride().
    return Record.create(2)
            .slot("id", msg.getJMSMessageID() == null
                    ? Value.extant() : Text.from(msg.getJMSMessageID()))
            .slot("value", valueMolder == null
                    ? AdapterUtils.assembleContent(sanitizeMessage(msg),
                    settings.contentTypeOverride())
                    : AdapterUtils.assemble(sanitizeMessage(msg), valueMolder));
  }

  /**
   * Resolves JMS object into a data type compatible with ValueAssembler
   *
   * @param msg message type to interpret
   * @return Object body of message
   * @throws JMSException if underlying JMS logic throws
   */
  static Object sanitizeMessage(Message msg) throws JMSException {
    // Text and bytes bodies become Strings, and bytes are always decoded as UTF-8. Map and any
    // other bodies are converted to Values.
    if (msg instanceof TextMessage) {
      return ((TextMessage) msg).getText();
    } else if (msg instanceof BytesMessage) {
      return new String(msg.getBody(byte[].class), StandardCharsets.UTF_8);
    } else if (msg instanceof MapMessage) {
      return Value.fromObject(msg.getBody(Map.class));
    } else {
      return Value.fromObject(msg.getBody(Object.class));
    }
  }

  /**
   * Translates {@link Value}, with meaningful mapping to {@code contentType} Content Type, into a
   * JMS {@link Message} that's ready for JMS publication.
   *
   * @throws JMSException if underlying JMS logic throws
   */
  public static Message assemblePublishable(Value value, String valueContentType, Session session) throws JMSException {
    // Always produces a TextMessage, whatever the content type.
    String message = AdapterUtils.messageDismantle(value, valueContentType);
    return session.createTextMessage(message);
  }
}
