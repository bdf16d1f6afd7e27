/*
 * Stand-in for Paper's EntityScheduler (stubs/, not the real API). The stand-in server is no Folia
 * server, so this only hands the task on to the Bukkit scheduler.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return GlobalRegionScheduler.wrap(task, run -> Bukkit.getScheduler().runTask(plugin, run));
    }
}
