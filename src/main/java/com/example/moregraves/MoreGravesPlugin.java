/*
 * Starts the plugin. It makes sure a config file exists and rewrites a few outdated config values
 * to current defaults. It then builds the shared LanguageManager and GraveManager, loads saved
 * graves and starts their tasks, and only after that wires the event listener and the moregraves
 * and lang commands to those managers. Each command gets its own MoreGravesCommand holding the
 * same two managers, and that class tells the commands apart by name. On disable the grave manager
 * is shut down.
 */
package com.example.moregraves;

import com.example.moregraves.command.MoreGravesCommand;
import com.example.moregraves.grave.GraveListener;
import com.example.moregraves.grave.GraveManager;
import com.example.moregraves.lang.LanguageManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class MoreGravesPlugin extends JavaPlugin {
    private GraveManager graveManager;
    private LanguageManager languageManager;

    @Override
    public void onEnable() {
        // saveDefaultConfig must run before migrateConfigDefaults so there is a file to read and
        // rewrite; it leaves an existing config untouched.
        saveDefaultConfig();
        migrateConfigDefaults();
        // The language manager is created and loaded before the command executors, which receive
        // it in their constructors.
        this.languageManager = new LanguageManager(this);
        this.languageManager.load();
        this.graveManager = new GraveManager(this);
        this.graveManager.loadAll();
        this.graveManager.startTasks();

        getServer().getPluginManager().registerEvents(new GraveListener(this, graveManager), this);

        PluginCommand moreGravesCommand = getCommand("moregraves");
        // getCommand returns null when the command is not declared in plugin.yml, so registration
        // is skipped instead of failing the enable.
        if (moreGravesCommand != null) {
            MoreGravesCommand commandExecutor = new MoreGravesCommand(this, graveManager, languageManager);
            moreGravesCommand.setExecutor(commandExecutor);
            moreGravesCommand.setTabCompleter(commandExecutor);
        }

        PluginCommand langCommand = getCommand("lang");
        if (langCommand != null) {
            MoreGravesCommand langCommandExecutor = new MoreGravesCommand(this, graveManager, languageManager);
            langCommand.setExecutor(langCommandExecutor);
            langCommand.setTabCompleter(langCommandExecutor);
        }
    }

    @Override
    public void onDisable() {
        // graveManager stays null if enabling stopped before it was created, so shutdown runs only
        // on a built manager.
        if (graveManager != null) {
            graveManager.shutdown();
        }
    }

    public GraveManager getGraveManager() {
        return graveManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * Replaces known earlier defaults with the current ones. For example, a grave.block of
     * POLISHED_DEEPSLATE, or a missing or blank one, becomes PLAYER_HEAD, and one of the listed
     * wall marker blocks becomes AIR. The file is written back only when at least one value
     * changed.
     */
    private void migrateConfigDefaults() {
        String blockType = getConfig().getString("grave.block", "");
        String markerType = getConfig().getString("grave.marker-block", "");
        boolean changed = false;

        if ("POLISHED_DEEPSLATE".equalsIgnoreCase(blockType)
                || "POLISHED_DEEPSLATE_SLAB".equalsIgnoreCase(blockType)
                || "WITHER_SKELETON_SKULL".equalsIgnoreCase(blockType)
                || blockType.isBlank()) {
            getConfig().set("grave.block", "PLAYER_HEAD");
            changed = true;
        }
        if ("COBBLED_DEEPSLATE_WALL".equalsIgnoreCase(markerType)
                || "COBBLESTONE_WALL".equalsIgnoreCase(markerType)
                || "DEEPSLATE_BRICK_WALL".equalsIgnoreCase(markerType)
                || markerType.isBlank()) {
            getConfig().set("grave.marker-block", "AIR");
            changed = true;
        }
        // getString returns the "" fallback when the key is absent, so only a missing or blank
        // value is set to true.
        if (getConfig().getString("grave.use-custom-head", "").isBlank()) {
            getConfig().set("grave.use-custom-head", true);
            changed = true;
        }
        // A hologram height within 0.0001 of 1.7 counts as the old default. A missing key counts
        // too, because 1.7 is the fallback. Either becomes 1.55, while any other chosen height is
        // kept.
        if (Math.abs(getConfig().getDouble("grave.hologram-height", 1.7D) - 1.7D) < 0.0001D) {
            getConfig().set("grave.hologram-height", 1.55D);
            changed = true;
        }

        if (changed) {
            saveConfig();
        }
    }
}
