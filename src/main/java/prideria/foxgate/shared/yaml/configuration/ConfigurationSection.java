package prideria.foxgate.shared.yaml.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of YAML values read through dotted paths ("antivpn.limiter.enable").
 */
public class ConfigurationSection {
    /**
     * Shared, not copied. A child section wraps the same nested map, so set on a child changes the
     * parent.
     */
    protected final Map<String, Object> map;

    protected ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    /** The value at the dotted path, or null when any part of the path is absent. */
    public Object get(String path) {
        Object value = map;
        // Keys that contain a dot cannot be reached. A trailing dot is ignored, so "a." reads "a".
        for (String key : path.split("\\.")) {
            // A scalar in the middle of the path, as in "a.b" when a is 5, gives null.
            if (!(value instanceof Map)) {
                return null;
            }
            // Lookups use String keys. An unquoted numeric YAML key such as 1: loads as an Integer
            // and is not found by "1".
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** Any scalar or list as its text; the default when absent or a section. */
    public String getString(String path, String def) {
        Object value = get(path);
        // A list comes back as its toString, for example "[a, b]".
        return value == null || value instanceof Map ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        // Only real booleans count; the text "true" gives the default.
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        // Truncates and can wrap: 2.9 gives 2, and 3000000000 gives -1294967296.
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public double getDouble(String path, double def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    /** The entries of a list as text; empty for anything else. */
    public List<String> getStringList(String path) {
        // A new list on each call. Null entries are skipped and the number 5 becomes "5".
        List<String> list = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object entry : (List<?>) value) {
                if (entry != null) {
                    list.add(entry.toString());
                }
            }
        }
        return list;
    }

    /** The section at the path, or null when absent or not a map. */
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }

    /** The keys of this section; with deep, the dotted paths of every nested value too. */
    public Set<String> getKeys(boolean deep) {
        // Keeps file order, with each parent before its children: "a", then "a.b".
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            // The key is resolved again as a dotted path, so a key that contains a dot is not
            // descended into.
            ConfigurationSection child = deep ? getConfigurationSection(entry.getKey()) : null;
            if (child != null) {
                for (String key : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + key);
                }
            }
        }
        return keys;
    }

    /** Sets the value at the dotted path, making the sections on the way; null removes it. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = map;
        // A scalar met on the way is replaced. With a: 5, set("a.b", 1) leaves a as {b: 1}.
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            if (!(child instanceof Map)) {
                // A LinkedHashMap, so new keys are saved in insertion order.
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            // Removing leaves any emptied parent sections in place.
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }
}
