/*
 * Stand-in for Bukkit's BukkitScheduler (stubs/, not the real API): tasks run on the main thread,
 * tick by tick, when the stand-in server calls tick(). A delay below one tick means the next tick.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    /** Stand-in only: one server tick - every task that is due runs once. */
    public void tick() {
        tick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.isCancelled() || task.next > tick) {
                continue;
            }
            if (task.period > 0) {
                task.next += task.period;
            } else {
                task.cancel();
            }
            try {
                task.task.run();
            } catch (RuntimeException e) {
                task.owner.getLogger().log(java.util.logging.Level.WARNING, "Task threw an exception", e);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, runnable, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }
}
