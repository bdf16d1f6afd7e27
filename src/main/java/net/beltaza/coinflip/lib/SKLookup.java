/*
 * Static wrapper around the server plugin manager's lookup by plugin name; the private constructor
 * prevents instances.
 */
package net.beltaza.coinflip.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Looks up another plugin by name; {@code null} when it is not installed. */
public final class SKLookup {
    private SKLookup() {}

    public static Plugin find(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
