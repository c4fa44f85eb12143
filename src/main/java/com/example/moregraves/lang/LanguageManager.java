/*
 * Serves chat messages in each player's chosen language. load copies the five bundled language
 * files into the lang folder when absent, merges any keys missing from them back in from the jar,
 * and keeps the results in memory by code. Player language choices are read from
 * player-languages.yml once at construction and written back on each change. Lookups try the
 * player's code, then the configured default language, then English, then the key itself; until
 * load runs the map is empty and every lookup yields its key. format fills %name% placeholders.
 */
package com.example.moregraves.lang;

import com.example.moregraves.MoreGravesPlugin;
import com.example.moregraves.util.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class LanguageManager {
    private final MoreGravesPlugin plugin;
    private final File langFolder;
    private final File playerLanguageFile;
    private final YamlConfiguration playerLanguageConfig;
    /**
     * Loaded language files keyed by lowercase code such as "en"; filled only by load.
     */
    private final Map<String, YamlConfiguration> languages = new HashMap<>();

    public LanguageManager(MoreGravesPlugin plugin) {
        this.plugin = plugin;
        this.langFolder = new File(plugin.getDataFolder(), "lang");
        this.playerLanguageFile = new File(plugin.getDataFolder(), "player-languages.yml");
        // Read only here. A reload keeps the in-memory choices and writes them back, so edits made
        // to the file while the server runs are replaced.
        this.playerLanguageConfig = YamlConfiguration.loadConfiguration(playerLanguageFile);
    }

    public void load() {
        // saveResource with false keeps existing copies, so edited files survive and only absent
        // ones are extracted.
        plugin.saveResource("lang/en.yml", false);
        plugin.saveResource("lang/nl.yml", false);
        plugin.saveResource("lang/de.yml", false);
        plugin.saveResource("lang/fr.yml", false);
        plugin.saveResource("lang/es.yml", false);
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        // Cleared first so a reload drops old entries before the five codes are loaded again.
        languages.clear();
        loadLanguage("en");
        loadLanguage("nl");
        loadLanguage("de");
        loadLanguage("fr");
        loadLanguage("es");
        savePlayerLanguages();
    }

    public List<String> getAvailableLanguages() {
        // Sorted so usage messages and tab completion list codes in a stable order: de, en, es,
        // fr, nl when all five load.
        return languages.keySet().stream().sorted().toList();
    }

    public String getDefaultLanguage() {
        return plugin.getConfig().getString("language.default", "en").toLowerCase();
    }

    public String getLanguage(Player player) {
        // Choices are keyed by UUID string; a player without one gets the configured default.
        return playerLanguageConfig.getString(player.getUniqueId().toString(), getDefaultLanguage()).toLowerCase();
    }

    public boolean setLanguage(Player player, String language) {
        String normalized = language.toLowerCase();
        if (!languages.containsKey(normalized)) {
            return false;
        }
        playerLanguageConfig.set(player.getUniqueId().toString(), normalized);
        savePlayerLanguages();
        return true;
    }

    public String getMessage(CommandSender sender, String key) {
        if (sender instanceof Player player) {
            return getMessage(player, key);
        }
        return getMessage(getDefaultLanguage(), key);
    }

    public String getMessage(Player player, String key) {
        return getMessage(getLanguage(player), key);
    }

    public String getMessage(String language, String key) {
        // Resolution order: the requested language's file, or the default language's file when
        // that code is not loaded. If the key is still missing and the request was not "en", the
        // English file is tried. Last comes the key itself, so a missing text shows its key
        // instead of null. For example, a "de" player with no German entry for
        // command.reload-success gets the English text.
        YamlConfiguration configuration = languages.getOrDefault(language, languages.get(getDefaultLanguage()));
        String message = configuration == null ? null : configuration.getString(key);
        if (message == null && !language.equals("en")) {
            YamlConfiguration fallback = languages.get("en");
            message = fallback == null ? null : fallback.getString(key);
        }
        return MessageUtil.colorize(message == null ? key : message);
    }

    public String format(CommandSender sender, String key, Map<String, String> replacements) {
        String format = getMessage(sender, key);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // Plain text replacement: a "seconds" entry of "600" turns every "%seconds%" into
            // "600". Placeholders without an entry stay as written.
            format = format.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return format;
    }

    public String format(Player player, String key, Map<String, String> replacements) {
        // Same as the sender overload, but always in this player's language.
        String format = getMessage(player, key);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            format = format.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return format;
    }

    private void loadLanguage(String code) {
        File file = new File(langFolder, code + ".yml");
        if (!file.exists()) {
            return;
        }
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        // The bundled copy serves as defaults. copyDefaults adds keys the disk file lacks and the
        // save writes them into it, while values already there are kept. If reading or saving
        // fails, a warning is logged and the language is still registered.
        try (InputStreamReader reader = new InputStreamReader(plugin.getResource("lang/" + code + ".yml"), StandardCharsets.UTF_8)) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
            configuration.setDefaults(defaults);
            configuration.options().copyDefaults(true);
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not merge defaults for language " + code + ": " + exception.getMessage());
        }
        languages.put(code, configuration);
    }

    private void savePlayerLanguages() {
        // Failures are logged, not thrown, so a failed write neither stops setLanguage from
        // returning true nor stops load from finishing.
        try {
            playerLanguageConfig.save(playerLanguageFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save player-languages.yml: " + exception.getMessage());
        }
    }
}
