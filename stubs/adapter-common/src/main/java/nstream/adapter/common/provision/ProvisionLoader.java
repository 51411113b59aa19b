// Stand-in for the adapter library's ProvisionLoader, with the host's part: load() makes a named
// provision from its class and def, unload() releases it.
package nstream.adapter.common.provision;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import nstream.adapter.common.LabeledLog;

public final class ProvisionLoader {
  private static final Map<String, AbstractProvision<?>> PROVISIONS = new ConcurrentHashMap<>();

  private ProvisionLoader() {
  }

  @SuppressWarnings("unchecked")
  public static <T> AbstractProvision<T> getProvision(String name) {
    AbstractProvision<?> provision = name == null ? null : PROVISIONS.get(name);
    if (provision == null) {
      throw new IllegalArgumentException("no provision loaded as " + name);
    }
    return (AbstractProvision<T>) provision;
  }

  public static void load(String name, String className, Properties def)
      throws ReflectiveOperationException {
    AbstractProvision<?> provision =
        (AbstractProvision<?>) Class.forName(className).getDeclaredConstructor().newInstance();
    provision.def = def;
    provision.loadValue(LabeledLog.forUniform(name, System.out::println), def);
    PROVISIONS.put(name, provision);
  }

  public static void unload(String name) {
    AbstractProvision<?> provision = PROVISIONS.remove(name);
    if (provision != null) {
      provision.unloadValue(LabeledLog.forUniform(name, System.out::println));
    }
  }
}
