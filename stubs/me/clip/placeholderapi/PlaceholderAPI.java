/* Stand-in for PlaceholderAPI's static entry point (stubs/, not the real API). */
package me.clip.placeholderapi;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderAPIPlugin papi = running();
        return papi == null || text == null ? text : papi.apply(player, text);
    }

    /** Stand-in only: the running PlaceholderAPI, or null. */
    public static PlaceholderAPIPlugin running() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi
                && papi.isEnabled() ? papi : null;
    }
}
