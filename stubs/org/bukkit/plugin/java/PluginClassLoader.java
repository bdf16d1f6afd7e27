/*
 * Stand-in for the server's plugin loader (stubs/, not the real API): reads a jar's plugin.yml
 * (name, version, main, commands, permissions and their defaults), loads the main class in a class
 * loader of the jar's own and gives the plugin its folder plugins/<name>/. The jar's own classes
 * come first, so a plugin loaded again after a restart starts from fresh classes.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginClassLoader extends URLClassLoader {
    JavaPlugin plugin;

    private PluginClassLoader(File jar) throws IOException {
        super(new URL[] {jar.toURI().toURL()}, PluginClassLoader.class.getClassLoader());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null) {
                try {
                    found = findClass(name);
                } catch (ClassNotFoundException notInJar) {
                    found = super.loadClass(name, false);
                }
            }
            if (resolve) {
                resolveClass(found);
            }
            return found;
        }
    }

    /** Loads the plugin of a jar into the server's plugin manager, not yet enabled. */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Server server, File jar) throws Exception {
        PluginClassLoader loader = new PluginClassLoader(jar);
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException(jar + " holds no plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = yml.openStream()) {
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        PluginDescriptionFile file = new PluginDescriptionFile(String.valueOf(description.get("name")),
                String.valueOf(description.get("version")), String.valueOf(description.get("main")));
        JavaPlugin plugin = (JavaPlugin) Class.forName(file.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        loader.plugin = plugin;
        plugin.init(server, file, new File(jar.getParentFile(), file.getName()), loader);

        List<PluginCommand> commands = new ArrayList<>();
        Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((name, entry) -> {
            Map<String, Object> options = entry == null ? Map.of() : entry;
            commands.add(new PluginCommand(name,
                    String.valueOf(options.getOrDefault("usage", "/" + name)), plugin));
        });
        Map<String, String> defaults = new HashMap<>();
        Map<String, Map<String, Object>> permissions =
                (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, entry) -> defaults.put(node,
                String.valueOf(entry == null ? "op" : entry.getOrDefault("default", "op"))));
        server.getPluginManager().add(plugin, commands, defaults);
        return plugin;
    }

    /** A plugin that the stand-in server brings along itself, with no jar. */
    public static void builtIn(Server server, JavaPlugin plugin, String name, String version) {
        plugin.init(server, new PluginDescriptionFile(name, version, plugin.getClass().getName()), null, null);
        server.getPluginManager().add(plugin, List.of(), Map.of());
    }
}
