// Stand-in for the host's swim.concurrent.AbstractTask: runs on the Stage it is bound to.
package swim.concurrent;

public abstract class AbstractTask {
  volatile Stage stage;

  public abstract void runTask();

  public boolean taskWillBlock() {
    return false;
  }

  /**
   * Has the bound stage run runTask on one of its threads.
   */
  public void cue() {
    if (stage == null) {
      throw new IllegalStateException("task is not bound to a stage");
    }
    stage.executor.execute(this::runTask);
  }
}
