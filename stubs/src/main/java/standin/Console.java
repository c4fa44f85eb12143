// Stand-in server for the Paper server, written for this project: its console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.plugin.Plugin;

/**
 * Reads one line at a time and plays the server's part: players join, die, respawn, click and
 * break blocks, and type commands. Run from a shell, the server ticks 20 times a second and a
 * failing line is reported; otherwise wait ticks at once and a failure is thrown.
 */
public final class Console {
    private static final long TICK_NANOS = 50_000_000L;
    private final Server server;
    private final boolean realTime;

    public Console(Server server, boolean realTime) {
        this.server = server;
        this.realTime = realTime;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-standin-server.jar <plug-in jar>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        Plugin plugin = server.getPluginManager().loadPlugin(new File(args[0]));
        server.getPluginManager().enablePlugin(plugin);
        Server.print("Stand-in server started with " + plugin.getName() + " enabled; type stop to end.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception exception) {
                System.err.println("Console input ended: " + exception.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        Console console = new Console(server, true);
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            String line = lines.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick();
                nextTick += TICK_NANOS;
            } else if (!console.handle(line)) {
                break;
            } else {
                nextTick = Math.max(nextTick, System.nanoTime());
            }
        }
    }

    /**
     * Runs one console line; false once the server has stopped.
     */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "stop" -> {
                    for (Plugin plugin : server.getPluginManager().getPlugins()) {
                        server.getPluginManager().disablePlugin(plugin);
                    }
                    Server.print("Server stopped.");
                    return false;
                }
                case "join" -> Server.print(server.join(words[1]).getName() + " joined the game");
                case "op" -> player(words[1]).setOp(true);
                case "give" -> give(player(words[1]), words);
                case "xp" -> player(words[1]).giveExp(Integer.parseInt(words[2]));
                case "tp" -> player(words[1]).teleport(location(words, 2));
                case "kill" -> kill(player(words[1]), words);
                case "respawn" -> {
                    Player player = player(words[1]);
                    // The player is moved before the event here, and the event carries no respawn
                    // location; a server fires it first and places the player where its handlers
                    // leave that location.
                    player.teleport(server.getSpawnLocation());
                    server.getPluginManager().callEvent(new PlayerRespawnEvent(player));
                }
                case "use" -> use(player(words[1]), location(words, 2).getBlock(), words.length > 5 && words[5].equals("sneak"));
                case "break" -> breakBlock(player(words[1]), location(words, 2).getBlock());
                case "click" -> report(new InventoryClickEvent(view(words[1]), Integer.parseInt(words[2]),
                    words.length > 3 && words[3].equals("right") ? ClickType.RIGHT : ClickType.LEFT));
                case "drag" -> report(new InventoryDragEvent(view(words[1])));
                case "close" -> player(words[1]).closeInventory();
                case "inv" -> printInventory(player(words[1]));
                case "look" -> look(location(words, 1));
                case "as" -> server.dispatchCommand(player(words[1]), rest(line, 2));
                case "tab" -> {
                    CommandSender sender = words[1].equals("console") ? server.getConsoleSender() : player(words[1]);
                    Server.print(server.tabComplete(sender, rest(line, 2)).toString());
                }
                case "wait" -> waitSeconds(Double.parseDouble(words[1]));
                default -> server.dispatchCommand(server.getConsoleSender(), line.trim());
            }
        } catch (RuntimeException exception) {
            if (!realTime) {
                throw exception;
            }
            Server.print("Error in '" + line.trim() + "': " + exception);
            if (exception.getCause() != null) {
                exception.getCause().printStackTrace();
            }
        }
        return true;
    }

    private void give(Player player, String[] words) {
        Material material = Objects.requireNonNull(Material.matchMaterial(words[2]), "No material " + words[2]);
        int amount = words.length > 3 ? Integer.parseInt(words[3]) : 1;
        // Leftovers are only reported; the server's /give drops what does not fit at the player's
        // position.
        player.getInventory().addItem(new ItemStack(material, amount))
            .values().forEach(left -> Server.print("No room for " + left));
    }

    /**
     * As on a server: the death event sees the inventory as drops and the player's experience;
     * what stays in the drops falls, then the inventory empties.
     */
    private void kill(Player player, String[] words) {
        String message = words.length > 2 ? String.join(" ", Arrays.copyOfRange(words, 2, words.length)) : player.getName() + " died";
        List<ItemStack> drops = new ArrayList<>(Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).toList());
        // Dropped experience starts at the player's whole total here; a server starts it at seven
        // points a level, at most 100.
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, player.getTotalExperience(), message);
        server.getPluginManager().callEvent(event);
        Location at = player.getLocation();
        event.getDrops().forEach(item -> at.getWorld().dropItemNaturally(at, item));
        if (event.getDroppedExp() > 0) {
            at.getWorld().spawnEntity(at, EntityType.EXPERIENCE_ORB).setCustomName(event.getDroppedExp() + " experience");
        }
        player.getInventory().clear();
        player.setTotalExperience(0);
        Server.print(message);
    }

    /**
     * A right click fires for the main hand, then for the off hand unless the first was cancelled.
     */
    private void use(Player player, Block block, boolean sneak) {
        player.setSneaking(sneak);
        for (EquipmentSlot hand : EquipmentSlot.values()) {
            PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block, hand);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                break;
            }
        }
        player.setSneaking(false);
    }

    private void breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // No items or experience drop here, as they would from a block broken in survival mode
            // on a server.
            block.setType(Material.AIR, true);
        }
        Server.print(event.isCancelled() ? "Refused or handled by the plug-in." : "The block is broken.");
    }

    private void report(InventoryInteractEvent event) {
        server.getPluginManager().callEvent(event);
        Server.print(event.isCancelled() ? "Refused or handled by the plug-in." : "Allowed; the stand-in moves no items itself.");
    }

    private void printInventory(Player player) {
        Server.print(player.getName() + " has " + player.getTotalExperience() + " experience");
        printSlots("inventory", player.getInventory());
        if (player.getOpenInventory() != null) {
            printSlots("view \"" + player.getOpenInventory().getTopInventory().getTitle() + "\"", player.getOpenInventory().getTopInventory());
        }
    }

    private void printSlots(String label, Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                String lodestone = contents[slot].getItemMeta() instanceof CompassMeta meta && meta.getLodestone() != null
                    ? " pointing at " + meta.getLodestone().getBlockX() + " " + meta.getLodestone().getBlockY() + " " + meta.getLodestone().getBlockZ() : "";
                Server.print("  " + label + " slot " + slot + ": " + contents[slot] + lodestone);
            }
        }
    }

    private void look(Location location) {
        Block block = location.getBlock();
        String texture = block.getState() instanceof Skull skull && skull.getOwnerProfile() != null
            ? " with texture " + skull.getOwnerProfile().getTextures().getSkin() : "";
        Server.print("Block " + block.getType() + texture);
        Location centre = location.clone().add(0.5D, 0.5D, 0.5D);
        for (Entity entity : location.getWorld().getNearbyEntitiesByType(Entity.class, centre, 2.0D)) {
            String what = entity instanceof Item item ? " " + item.getItemStack() : "";
            Server.print("  " + entity.getType() + what + " \"" + entity.getName() + "\" at " + entity.getLocation());
        }
    }

    private void waitSeconds(double seconds) {
        for (long tick = Math.round(seconds * 20); tick > 0; tick--) {
            server.tick();
            if (realTime) {
                try {
                    Thread.sleep(TICK_NANOS / 1_000_000L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private Player player(String name) {
        return Objects.requireNonNull(server.getPlayerExact(name), "No player " + name + " has joined");
    }

    private InventoryView view(String name) {
        return Objects.requireNonNull(player(name).getOpenInventory(), name + " has no view open");
    }

    private Location location(String[] words, int from) {
        World world = server.getWorld("world");
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    private static String rest(String line, int skippedWords) {
        String rest = line.stripLeading();
        for (int word = 0; word < skippedWords; word++) {
            rest = rest.substring(rest.indexOf(' ') + 1).stripLeading();
        }
        return rest;
    }
}
