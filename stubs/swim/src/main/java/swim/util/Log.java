// Stand-in for the host's swim.util.Log.
package swim.util;

public interface Log {
  void debug(Object message);

  void info(Object message);

  void warn(Object message);

  void error(Object message);
}
