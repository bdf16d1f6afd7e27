/*
 * Builds the plugin's data store from the settings' storage section. The one backend keeps each
 * namespace as a YAML file under data/ in the plugin folder (data/coinflip-games.yml and so on),
 * one row a section of strings under its key. Writes and deletes wait in memory until flush, which
 * reads the file afresh and changes only the rows that were touched, so rows the plugin did not
 * touch - an owner's hand edit among them - stay as they are. A file that cannot be read is never
 * written over: reading or flushing it throws instead.
 */
package net.beltaza.coinflip.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Chooses and builds the storage backend. */
public final class StorageFactory {

    private StorageFactory() {
    }

    /** @param section the {@code storage:} section of the settings, or null */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String type = section == null ? "yaml" : section.getString("type", "yaml");
        if (!"yaml".equalsIgnoreCase(type)) {
            plugin.getLogger().warning("storage.type: '" + type + "' is unknown - using yaml.");
        }
        return new YamlStorage(new File(plugin.getDataFolder(), "data"));
    }

    /** One YAML file per namespace. */
    private static final class YamlStorage implements Storage {
        private final File folder;
        /** namespace -> key -> row, or null for a delete; kept until it is on disk. */
        private final Map<String, Map<String, Map<String, String>>> pending = new LinkedHashMap<>();

        YamlStorage(File folder) {
            this.folder = folder;
        }

        private File file(String namespace) {
            return new File(folder, namespace + ".yml");
        }

        private YamlConfiguration open(String namespace) {
            YamlConfiguration yaml = new YamlConfiguration();
            File file = file(namespace);
            if (file.exists()) {
                try {
                    yaml.load(file);
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not read " + file, e);
                } catch (InvalidConfigurationException e) {
                    throw new IllegalStateException(file + " is not valid YAML - fix it by hand: "
                            + e.getMessage(), e);
                }
            }
            return yaml;
        }

        @Override
        public synchronized Map<String, String> read(String namespace, String key) {
            ConfigurationSection row = open(namespace).getConfigurationSection(key);
            return row == null ? new HashMap<>() : fields(row);
        }

        @Override
        public synchronized Map<String, Map<String, String>> readAll(String namespace) {
            YamlConfiguration yaml = open(namespace);
            Map<String, Map<String, String>> rows = new LinkedHashMap<>();
            for (String key : yaml.getKeys(false)) {
                ConfigurationSection row = yaml.getConfigurationSection(key);
                // A key whose value is no section is a row without fields.
                rows.put(key, row == null ? new LinkedHashMap<>() : fields(row));
            }
            return rows;
        }

        private static Map<String, String> fields(ConfigurationSection row) {
            Map<String, String> fields = new LinkedHashMap<>();
            for (String field : row.getKeys(false)) {
                fields.put(field, row.getString(field));
            }
            return fields;
        }

        @Override
        public synchronized void write(String namespace, String key, Map<String, String> row) {
            pending.computeIfAbsent(namespace, n -> new LinkedHashMap<>()).put(key, new LinkedHashMap<>(row));
        }

        @Override
        public synchronized void delete(String namespace, String key) {
            pending.computeIfAbsent(namespace, n -> new LinkedHashMap<>()).put(key, null);
        }

        @Override
        public synchronized void flush() {
            for (var it = pending.entrySet().iterator(); it.hasNext(); ) {
                var namespace = it.next();
                YamlConfiguration yaml = open(namespace.getKey());
                namespace.getValue().forEach((key, row) -> {
                    if (row == null) {
                        yaml.set(key, null);
                    } else {
                        yaml.createSection(key, row);
                    }
                });
                try {
                    yaml.save(file(namespace.getKey()));
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not write " + file(namespace.getKey()), e);
                }
                // Dropped only once on disk: a failed flush keeps it for the next one.
                it.remove();
            }
        }

        @Override
        public void close() {
            flush();
        }
    }
}
