// Stand-in for the Paper server API, written for this project.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * YAML through SnakeYAML. An ItemStack is written as a map whose "==" key names its class, and is
 * read back as an ItemStack.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final String CLASS_KEY = "==";

    /**
     * Empty when the file is missing or cannot be read.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (file.isFile()) {
            try {
                // A malformed document is not caught here, so SnakeYAML's exception leaves this
                // method; Bukkit logs it and returns the empty configuration.
                configuration.load(new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
            } catch (IOException exception) {
                System.err.println("Cannot load " + file + ": " + exception.getMessage());
            }
        }
        return configuration;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.load(new Yaml().load(reader));
        return configuration;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Map<?, ?> tree = (Map<?, ?>) toYaml(this);
        return tree.isEmpty() ? "" : new Yaml(options).dump(tree);
    }

    private void load(Object root) {
        // A document whose top is not a map leaves the configuration empty here, where Bukkit
        // rejects it as invalid.
        if (root instanceof Map<?, ?> map) {
            fill(this, map);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child && !child.containsKey(CLASS_KEY)) {
                ConfigurationSection childSection = new ConfigurationSection();
                fill(childSection, child);
                section.set(key, childSection);
            } else {
                section.set(key, fromYaml(entry.getValue()));
            }
        }
    }

    private static Object fromYaml(Object value) {
        // Only ItemStack is rebuilt; a map naming any other class under "==" stays a plain Map,
        // where Bukkit deserializes every registered serializable class.
        if (value instanceof Map<?, ?> map && ItemStack.class.getName().equals(map.get(CLASS_KEY))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> serialized = (Map<String, Object>) map;
            return ItemStack.deserialize(serialized);
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>();
            list.forEach(element -> converted.add(fromYaml(element)));
            return converted;
        }
        return value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            section.getValues().forEach((key, child) -> map.put(key, toYaml(child)));
            return map;
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(CLASS_KEY, ItemStack.class.getName());
            map.putAll(item.serialize());
            return map;
        }
        if (value instanceof Object[] array) {
            return toYaml(Arrays.asList(array));
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>();
            list.forEach(element -> converted.add(toYaml(element)));
            return converted;
        }
        return value;
    }
}
