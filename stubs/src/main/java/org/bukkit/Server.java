// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server held in memory: one flat world, the players who joined, the plug-ins' commands, the
 * scheduler and the plug-in manager. Plug-in data folders lie in plugins/ under the given folder.
 */
public class Server {
    private final File worldContainer;
    private final World world = new World("world", World.Environment.NORMAL);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            Server.print("[CONSOLE] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(File worldContainer) {
        this.worldContainer = worldContainer;
        Bukkit.setServer(this);
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public Location getSpawnLocation() {
        return new Location(world, 0.5D, World.GROUND_Y + 1, 0.5D);
    }

    /**
     * A player who joins for the first time is made at spawn; the id depends on the name alone,
     * as on a server in offline mode.
     */
    public Player join(String name) {
        Player player = players.computeIfAbsent(name, key -> {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + key).getBytes(StandardCharsets.UTF_8));
            Player created = new Player(id, key, getSpawnLocation());
            world.getEntities().add(created);
            return created;
        });
        player.setOnline(true);
        return player;
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id) && player.isOnline()).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Entity getEntity(UUID id) {
        return world.getEntities().stream().filter(entity -> entity.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        Collection<Player> online = getOnlinePlayers();
        online.forEach(player -> player.getReceivedMessages().add(message));
        return online.size();
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }

    public PlayerProfile createPlayerProfile(UUID id) {
        return new PlayerProfile(id);
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName(), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /**
     * Runs a command line, with or without its slash; an unknown command or a false answer is
     * reported to the sender as a server would.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = withoutSlash(commandLine.trim()).split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Known: " + String.join(", ", commands.keySet()));
            return false;
        }
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
        return true;
    }

    /**
     * The completions of the last word of a command line; a line ending in a space asks for the
     * next word.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = withoutSlash(commandLine).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null || words.length < 2) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private static String withoutSlash(String commandLine) {
        return commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
    }

    /**
     * One server tick: the scheduler runs the tasks that are due.
     */
    public void tick() {
        scheduler.tick();
    }

    /**
     * What the server shows on its console; colour codes are left out.
     */
    public static void print(String line) {
        System.out.println(line.replaceAll(ChatColor.COLOR_CHAR + ".", ""));
    }
}
