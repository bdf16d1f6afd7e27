/*
 * One scheduling surface for Bukkit, Paper and Folia. On Bukkit and Paper every task goes through
 * Bukkit's scheduler on the main thread; on Folia, detected by its region server class, repeating
 * and delayed tasks go to the global region scheduler and entity work to that entity's scheduler.
 */
package net.beltaza.coinflip.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Timers, delays and entity tasks that work the same on Bukkit, Paper and Folia. */
public final class Scheduler {

    private static final boolean FOLIA = istFolia();

    private Scheduler() {
    }

    /** A scheduled task, whichever scheduler runs it. */
    public interface Task {
        void cancel();
    }

    private static boolean istFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Runs {@code task} after {@code delay} ticks, then every {@code period} ticks. */
    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            // Folia refuses a first delay below one tick.
            return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(),
                    Math.max(1L, delay), Math.max(1L, period))::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
    }

    /** Runs {@code task} once after {@code delay} ticks. */
    public static Task later(Plugin plugin, Runnable task, long delay) {
        if (FOLIA) {
            return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1L, delay))::cancel;
        }
        return Bukkit.getScheduler().runTaskLater(plugin, task, delay)::cancel;
    }

    /** Runs {@code task} on the thread that owns the entity; on Folia nothing runs once it is gone. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) {
            entity.getScheduler().run(plugin, t -> task.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
