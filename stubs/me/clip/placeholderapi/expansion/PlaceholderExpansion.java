/* Stand-in for PlaceholderAPI's PlaceholderExpansion (stubs/, not the real API): the members the plugin uses. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when PlaceholderAPI is not running or the identifier is taken. */
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPI.running();
        return papi != null && papi.register(this);
    }
}
