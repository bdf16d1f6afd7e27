/* Stand-in for Bukkit's BukkitTask (stubs/, not the real API): one scheduled task. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long next;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long next, long period) {
        this.owner = owner;
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
