// Stand-in for the host's swim.concurrent.Stage: a pool of daemon threads that runs cued tasks.
package swim.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Stage {
  final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "stage");
    thread.setDaemon(true);
    return thread;
  });

  public void task(AbstractTask task) {
    task.stage = this;
  }
}
