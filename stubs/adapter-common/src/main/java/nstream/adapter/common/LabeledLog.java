// Stand-in for the adapter library's LabeledLog: each line is "[LEVEL] label: message".
package nstream.adapter.common;

import java.util.function.Consumer;

import swim.util.Log;

public final class LabeledLog implements Log {
  private final String label;
  private final Consumer<String> out;

  private LabeledLog(String label, Consumer<String> out) {
    this.label = label;
    this.out = out;
  }

  public static LabeledLog forUniform(String label, Consumer<String> out) {
    return new LabeledLog(label, out);
  }

  /**
   * Labels lines with the agent's node URI and writes them to standard output.
   */
  public static LabeledLog forAgentContext(NstreamAgent context) {
    return forUniform(context.nodeUri(), System.out::println);
  }

  private void write(String level, Object message) {
    out.accept("[" + level + "] " + label + ": " + message);
  }

  @Override
  public void debug(Object message) {
    write("DEBUG", message);
  }

  @Override
  public void info(Object message) {
    write("INFO", message);
  }

  @Override
  public void warn(Object message) {
    write("WARN", message);
  }

  @Override
  public void error(Object message) {
    write("ERROR", message);
  }
}
