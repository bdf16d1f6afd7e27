/*
 * Stand-in for Paper's GlobalRegionScheduler (stubs/, not the real API). The stand-in server is no
 * Folia server, so this only hands the task on to the Bukkit scheduler.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class GlobalRegionScheduler {
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                        long periodTicks) {
        return wrap(task, run -> Bukkit.getScheduler().runTaskTimer(plugin, run, initialDelayTicks, periodTicks));
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return wrap(task, run -> Bukkit.getScheduler().runTaskLater(plugin, run, delayTicks));
    }

    static ScheduledTask wrap(Consumer<ScheduledTask> task, Function<Runnable, BukkitTask> schedule) {
        ScheduledTask[] self = new ScheduledTask[1];
        BukkitTask scheduled = schedule.apply(() -> task.accept(self[0]));
        self[0] = () -> {
            scheduled.cancel();
            return ScheduledTask.CancelledState.CANCELLED_BY_CALLER;
        };
        return self[0];
    }
}
