// Stand-in for the Bukkit API type of this name, written for this project. It is a plain in-memory
// tree; YamlConfiguration does the real reading and writing through snakeyaml.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    // Insertion order is kept so that a saved file lists keys in the order they were read or set.
    private final Map<String, Object> values = new LinkedHashMap<>();
    // Block comments of direct keys; a null line stands for a blank line.
    private final Map<String, List<String>> comments = new HashMap<>();
    // Where this section stands from the root; the root's is "".
    private String currentPath = "";

    public String getCurrentPath() {
        return currentPath;
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        ConfigurationSection parent = parentOf(path, false);
        Object value = parent == null ? null : parent.values.get(leaf(path));
        return value == null ? def : value;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry != null) result.add(String.valueOf(entry));
            }
        }
        return result;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys("", deep, keys);
        return keys;
    }

    public void set(String path, Object value) {
        if (value == null) {
            ConfigurationSection parent = parentOf(path, false);
            if (parent != null) {
                parent.values.remove(leaf(path));
                parent.comments.remove(leaf(path));
            }
        } else if (value instanceof Map<?, ?> map) {
            createSection(path, map);
        } else {
            parentOf(path, true).values.put(leaf(path), value);
        }
    }

    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection parent = parentOf(path, true);
        ConfigurationSection section = parent.child(leaf(path));
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            section.set(String.valueOf(entry.getKey()), entry.getValue());
        }
        parent.values.put(leaf(path), section);
        return section;
    }

    public List<String> getComments(String path) {
        ConfigurationSection parent = parentOf(path, false);
        List<String> lines = parent == null ? null : parent.comments.get(leaf(path));
        // A copy, so callers cannot change the stored comments behind the section's back.
        return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
    }

    public void setComments(String path, List<String> lines) {
        ConfigurationSection parent = parentOf(path, false);
        // As in Bukkit, comments belong to an existing key; for a missing one there is nothing to attach to.
        if (parent == null || !parent.values.containsKey(leaf(path))) return;
        if (lines == null || lines.isEmpty()) {
            parent.comments.remove(leaf(path));
        } else {
            parent.comments.put(leaf(path), new ArrayList<>(lines));
        }
    }

    private void collectKeys(String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String path = prefix + entry.getKey();
            keys.add(path);
            if (deep && entry.getValue() instanceof ConfigurationSection child) child.collectKeys(path + ".", true, keys);
        }
    }

    // The section that directly holds the last key of path; with create, missing or non-section
    // parents are replaced by new sections so that set() can always store its value.
    private ConfigurationSection parentOf(String path, boolean create) {
        ConfigurationSection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            Object child = section.values.get(key);
            if (!(child instanceof ConfigurationSection)) {
                if (!create) return null;
                child = section.child(key);
                section.values.put(key, child);
            }
            section = (ConfigurationSection) child;
        }
        return section;
    }

    private ConfigurationSection child(String key) {
        ConfigurationSection section = new ConfigurationSection();
        section.currentPath = currentPath.isEmpty() ? key : currentPath + "." + key;
        return section;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
