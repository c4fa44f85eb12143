// Stand-in for the Paper server API, written for this project.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A configuration kept in a file. With copyDefaults on, keys that only the defaults hold are
 * added before each save.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public FileConfigurationOptions options() {
        return options;
    }

    @Override
    protected Object getDefault(String path) {
        return defaults == null ? null : defaults.get(path);
    }

    /**
     * The defaults are merged in only at save here, so saveToString alone leaves them out; in
     * Bukkit, copyDefaults already makes keys and values report them.
     */
    public void save(File file) throws IOException {
        if (options.copyDefaults() && defaults != null) {
            copyMissing(defaults, "");
        }
        File folder = file.getAbsoluteFile().getParentFile();
        folder.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    private void copyMissing(ConfigurationSection from, String prefix) {
        for (Map.Entry<String, Object> entry : from.getValues().entrySet()) {
            String path = prefix + entry.getKey();
            if (entry.getValue() instanceof ConfigurationSection section) {
                copyMissing(section, path + ".");
            } else if (!contains(path)) {
                set(path, entry.getValue());
            }
        }
    }
}
