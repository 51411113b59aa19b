// Stand-in for the adapter library's AdapterUtils: settings from confs, content assembly (JSON
// through jackson-databind), message dismantling and the @command relay.
package nstream.adapter.common;

import java.util.Properties;
import java.util.function.Function;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import nstream.adapter.common.ingress.AssemblyException;
import nstream.adapter.common.ingress.ValueAssembler;
import nstream.adapter.common.schedule.DeferrableException;

import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;
import swim.util.Log;

public final class AdapterUtils {
  private static final ObjectMapper JSON = new ObjectMapper();

  private AdapterUtils() {
  }

  /**
   * A record tagged {@code tag} goes to fromForm; another record's slots become properties for
   * fromProperties (text as Strings, other values as they are); anything else, or a failure, is
   * logged and gives null.
   */
  public static <S> S settingsFromConf(Log log, String name, String tag, Value conf,
                                       Function<Properties, S> fromProperties,
                                       Function<Value, S> fromForm) {
    try {
      if (conf instanceof Record && tag.equals(((Record) conf).tag())) {
        return fromForm.apply(conf);
      } else if (conf instanceof Record) {
        Properties properties = new Properties();
        for (String key : ((Record) conf).keys()) {
          Value value = conf.get(key);
          properties.put(key, value instanceof Text ? value.stringValue() : value);
        }
        return fromProperties.apply(properties);
      }
      log.error(name + ": conf is not a record: " + conf);
    } catch (RuntimeException e) {
      log.error(name + ": failed to read conf " + conf + " (" + e + ")");
    }
    return null;
  }

  /**
   * A Value passes; a String is parsed as JSON for content type "json", else it is Text.
   */
  public static Value assembleContent(Object raw, String contentType) throws AssemblyException {
    if (raw instanceof Value) {
      return (Value) raw;
    } else if ("json".equals(contentType)) {
      try {
        return Value.fromObject(JSON.readValue((String) raw, Object.class));
      } catch (JsonProcessingException e) {
        throw new AssemblyException("malformed JSON: " + e.getOriginalMessage(), e);
      }
    }
    return Text.from((String) raw);
  }

  public static Value assemble(Object raw, ValueAssembler<?> assembler) throws AssemblyException {
    return assembleContent(raw, assembler.contentType());
  }

  /**
   * JSON text for content type "json"; else a Text's string, or the Recon text of another Value.
   */
  public static String messageDismantle(Value value, String contentType) {
    if ("json".equals(contentType)) {
      try {
        return JSON.writeValueAsString(value.toObject());
      } catch (JsonProcessingException e) {
        throw new IllegalArgumentException("cannot write JSON for " + value, e);
      }
    }
    return value instanceof Text ? value.stringValue() : value.toString();
  }

  /**
   * A relay schema {@code @command{nodeUri, laneUri}} sends the record to that node and lane.
   */
  public static void ingressDslRelay(Value schema, NstreamAgent context, Value record)
      throws DeferrableException {
    if (!(schema instanceof Record) || !"command".equals(((Record) schema).tag())) {
      throw new DeferrableException("unsupported relay schema: " + schema);
    }
    context.command(schema.get("nodeUri").stringValue(), schema.get("laneUri").stringValue(), record);
  }
}
