/*
 * Base plugin class giving optional modules two helpers: disabling themselves through the server's
 * plugin manager, and checking that a registered command belongs to this plugin instance.
 */
package net.beltaza.coinflip.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin class for an optional module. */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin through the plugin manager. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Whether {@code command} exists and belongs to this plugin. */
    protected final boolean owns(PluginCommand command) {
        return command != null && equals(command.getPlugin());
    }
}
