/*
 * Repeats a task every 500 ms on the main looper. start posts the tick at once, and each tick runs
 * the task and posts itself again for as long as running stays set.
 */
package com.calvetia.ustad.DasadLatif;

import android.os.Handler;
import android.os.Looper;

// Runs a task on the main thread every half second while started
final class BlinkController
{
  private static final long INTERVAL = 500L;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private boolean running;
  private final Runnable tick = new Runnable()
  {
    @Override
    public void run()
    {
      if (BlinkController.this.running)
      {
        BlinkController.this.task.run();
        BlinkController.this.handler.postDelayed(this, INTERVAL);
      }
    }
  };

  BlinkController(Runnable task)
  {
    this.task = task;
  }

  void start()
  {
    // This guard stops a second start from launching a second chain of ticks.
    if (!this.running)
    {
      this.running = true;
      this.handler.post(this.tick);
    }
  }

  void stop()
  {
    // Clearing the flag stops a tick that is already running from posting again, and
    // removeCallbacks drops the tick that is waiting.
    this.running = false;
    this.handler.removeCallbacks(this.tick);
  }
}
