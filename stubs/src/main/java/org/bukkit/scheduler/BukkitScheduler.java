// Stand-in for the Bukkit/Paper API: tasks run on the server thread at their tick, or started on a worker.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

  private static final class Task {
    final Runnable body;
    final long period; // in ticks; 0 runs once
    final boolean async;
    long due;

    Task(Runnable body, long due, long period, boolean async) {
      this.body = body;
      this.due = due;
      this.period = period;
      this.async = async;
    }
  }

  private final List<Task> tasks = new ArrayList<>();
  private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "Scheduler worker");
    t.setDaemon(true);
    return t;
  });
  private long currentTick = 0;

  public void runTask(Plugin plugin, Runnable task) { schedule(task, 1, 0, false); }

  public void runTaskAsynchronously(Plugin plugin, Runnable task) { schedule(task, 1, 0, true); }

  public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
    schedule(task, delay, period, false);
  }

  public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
    schedule(task, delay, period, true);
  }

  private synchronized void schedule(Runnable task, long delay, long period, boolean async) {
    // A task is never run in the tick that schedules it; a delay below one tick means the next one.
    tasks.add(new Task(task, currentTick + Math.max(1, delay), period, async));
  }

  /**
   * One server tick, called by the server thread 20 times a second: runs the due sync tasks there in
   * the order they were scheduled, and starts the due async ones on workers.
   */
  public void tick() {
    List<Task> due = new ArrayList<>();
    synchronized (this) {
      currentTick++;
      for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
        Task t = it.next();
        if (t.due > currentTick) continue;
        due.add(t);
        if (t.period > 0) t.due += t.period; else it.remove();
      }
    }
    for (Task t : due) {
      if (t.async) workers.execute(() -> run(t.body)); else run(t.body);
    }
  }

  private static void run(Runnable body) {
    try {
      body.run();
    } catch (Throwable t) {
      Logger.getLogger("").log(Level.SEVERE, "A scheduled task failed", t);
    }
  }
}
