/*
 * Runs a Runnable on its own Timer, at once and then every interval milliseconds, until
 * cancelTimer stops both.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTask extends TimerTask
{
  private Runnable target;
  private Timer timer;

  public PeriodicTask(Runnable task, int interval)
  {
    target = task;
    timer = new Timer();
    timer.schedule(this, 0L, interval);
  }

  public void run() {
    target.run();
  }

  public void cancelTimer() {
    if (timer != null) {
      cancel();
      timer.cancel();
      timer = null;
    }
  }
}
