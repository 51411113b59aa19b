// Stand-in for the adapter library's AbstractProvision: a named value that the host loads from a def.
package nstream.adapter.common.provision;

import java.util.Properties;

import swim.util.Log;

public abstract class AbstractProvision<T> {
  protected T value;
  Properties def;

  public T value() {
    return value;
  }

  public Properties def() {
    return def;
  }

  public abstract void loadValue(Log log, Properties properties);

  protected abstract void unloadValue(Log log);
}
