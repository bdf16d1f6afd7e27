/*
 * Stand-in for Bukkit's PluginManager (stubs/, not the real API): the loaded plugins, their commands
 * and permission defaults from plugin.yml, and events handed to @EventHandler methods.
 */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.plugin().isEnabled() && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                            + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e.getCause());
                }
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        turn(plugin, true);
    }

    /** As on a server: the plugin's tasks are cancelled and its listeners dropped once it is off. */
    public void disablePlugin(Plugin plugin) {
        turn(plugin, false);
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** As on a server, what a plugin throws while turning on or off is logged, not passed on. */
    private void turn(Plugin plugin, boolean on) {
        try {
            ((JavaPlugin) plugin).setEnabled(on);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while " + (on ? "enabling " : "disabling ")
                    + plugin.getName(), e);
        }
    }

    /** Disables every plugin, last loaded first, and forgets them. */
    public void clearPlugins() {
        List<Plugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            disablePlugin(loaded.get(i));
        }
        plugins.clear();
        commands.clear();
        permissionDefaults.clear();
    }

    /** Stand-in only: a loaded plugin, its commands (by name) and its permission defaults. */
    public void add(Plugin plugin, List<PluginCommand> pluginCommands, Map<String, String> defaults) {
        plugins.put(plugin.getName(), plugin);
        for (PluginCommand command : pluginCommands) {
            commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
        }
        permissionDefaults.putAll(defaults);
    }

    /** Stand-in only: the command bound to a name, or null. */
    public PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Stand-in only: plugin.yml's default of a permission node (true, false, op, not op), or null. */
    public String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }
}
