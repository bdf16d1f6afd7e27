/*
 * The one start-up line in the log, written only once a plugin's start went through, so the log
 * never claims a start that failed.
 */
package net.beltaza.coinflip.lib.platform;

import org.bukkit.plugin.Plugin;

/** The start-up report. */
public final class Startup {

    private Startup() {
    }

    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion()
                + " is up.");
    }
}
