// Stand-in for the Paper server API, written for this project.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Loads a plug-in from a jar, or a folder of classes, by its plugin.yml: makes the main class and
 * registers the commands it declares.
 */
public class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionFile = classLoader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IllegalArgumentException(file + " holds no plugin.yml");
        }
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(descriptionFile.openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        // Bukkit rejects a plugin.yml lacking name, version or main; none of them is checked here.
        String name = description.getString("name");
        JavaPlugin plugin = Class.forName(description.getString("main"), true, classLoader)
            .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(server.getWorldContainer(), "plugins/" + name), classLoader);

        ConfigurationSection commands = description.getConfigurationSection("commands");
        if (commands != null) {
            for (String command : commands.getKeys(false)) {
                server.registerCommand(new PluginCommand(command.toLowerCase(), commands.getString(command + ".usage", "/" + command)));
            }
        }
        return plugin;
    }

    /**
     * An exception from onEnable reaches the caller here; Bukkit's loader catches and logs it.
     */
    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
