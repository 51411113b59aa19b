// Stand-in for the adapter library's NstreamAgent, and for the host's agent runtime: open() starts
// an agent at a node URI with its props, execute() runs on the agent's own thread, close() stops
// it, and commands go to commandSink, which the runner of the host sets.
package nstream.adapter.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import swim.concurrent.Stage;
import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;
import swim.util.Log;

public abstract class NstreamAgent {
  private static final Stage ASYNC_STAGE = new Stage();

  /**
   * Receives each command as {@code @command{nodeUri, laneUri, body}}.
   */
  public static volatile Consumer<Value> commandSink = command -> { };

  /**
   * In this stand-in an agent is its own context.
   */
  protected final NstreamAgent context = this;
  private final ExecutorService thread = Executors.newSingleThreadExecutor();
  private String nodeUri;
  private Record props;
  private Log log;

  public static <A extends NstreamAgent> A open(A agent, String nodeUri, Record props) {
    NstreamAgent opened = agent;
    opened.nodeUri = nodeUri;
    opened.props = props;
    opened.log = LabeledLog.forAgentContext(agent);
    agent.didStart();
    return agent;
  }

  /**
   * Calls willStop, then waits for what the agent has left to execute.
   */
  public static void close(NstreamAgent agent) throws InterruptedException {
    try {
      agent.willStop();
    } finally {
      agent.thread.shutdown();
      agent.thread.awaitTermination(10, TimeUnit.SECONDS);
    }
  }

  void command(String nodeUri, String laneUri, Value body) {
    commandSink.accept(Record.create(3).attr("command").slot("nodeUri", Text.from(nodeUri))
        .slot("laneUri", Text.from(laneUri)).slot("body", body));
  }

  public NstreamAgent agentContext() {
    return context;
  }

  public String nodeUri() {
    return nodeUri;
  }

  public Value getProp(String name) {
    return props.get(name);
  }

  public Stage asyncStage() {
    return ASYNC_STAGE;
  }

  public void execute(Runnable runnable) {
    thread.execute(() -> {
      try {
        runnable.run();
      } catch (RuntimeException e) {
        didFail(e);
      }
    });
  }

  public void debug(Object message) {
    log.debug(message);
  }

  public void info(Object message) {
    log.info(message);
  }

  public void warn(Object message) {
    log.warn(message);
  }

  public void error(Object message) {
    log.error(message);
  }

  public void didFail(Throwable error) {
    log.error(error + (error.getCause() == null ? "" : " (cause: " + error.getCause() + ")"));
  }

  public void didStart() {
  }

  public void willStop() {
  }
}
