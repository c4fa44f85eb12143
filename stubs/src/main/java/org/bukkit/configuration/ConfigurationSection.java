// Stand-in for the Paper server API, written for this project.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Values by key; a dotted path walks through nested sections. A value is kept exactly as set.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * The deep flag is ignored, so only this section's own keys come back; Bukkit with deep set
     * also lists every nested dotted path.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    /**
     * Returns the backing map itself, so changes to it change this section; Bukkit's
     * getValues(boolean) hands back a new map.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Only this section's own values count here; Bukkit's contains(path) also answers true when
     * just the defaults hold the path.
     */
    public boolean contains(String path) {
        return find(path) != null;
    }

    /**
     * The value at the path, else the value that the defaults give.
     */
    public Object get(String path) {
        Object value = find(path);
        return value != null ? value : getDefault(path);
    }

    /**
     * The value at the path, else def; the defaults are not asked.
     */
    public Object get(String path, Object def) {
        Object value = find(path);
        return value != null ? value : def;
    }

    protected Object getDefault(String path) {
        return null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return find(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return find(path) instanceof ConfigurationSection;
    }

    /**
     * Only a String, Number or Boolean becomes text here, anything else gives the default;
     * Bukkit's getString turns any non-null value into text through toString.
     */
    public String getString(String path) {
        return asString(get(path), null);
    }

    public String getString(String path, String def) {
        return asString(get(path, def), def);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0L;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0.0D;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    /**
     * Only a List answers; any other value, an array among them, gives def.
     */
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                String text = asString(element, null);
                if (text != null) {
                    result.add(text);
                }
            }
        }
        return result;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    /**
     * Sections on the way are made as needed; null removes the value.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        if (values.get(head) instanceof ConfigurationSection section) {
            section.set(path.substring(dot + 1), value);
        } else if (value != null) {
            ConfigurationSection section = new ConfigurationSection();
            values.put(head, section);
            section.set(path.substring(dot + 1), value);
        }
    }

    private Object find(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section ? section.find(path.substring(dot + 1)) : null;
    }

    private static String asString(Object value, String def) {
        return value instanceof String || value instanceof Number || value instanceof Boolean ? value.toString() : def;
    }
}
