/*
 * Checks the plug-in end to end: console lines such as join, give, kill, use, click, wait and stop
 * drive it, and the tests then inspect world blocks and entities, player inventories and received
 * messages, and the YAML files in the plug-in folder. start must run before every other helper,
 * and files meant to be read at enable time must be written before it. Calling start again after
 * stop acts as a restart over the same saved files. Many tests begin with alexDiesWithDiamonds,
 * which leaves a single grave at 0 64 0.
 */
package com.example.moregraves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Skull;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Each test enables the built plug-in in the stand-in server and acts through its console.
 */
class MoreGravesTest {
    /**
     * A new folder for each test; it becomes the server's world container, so plugins/MoreGraves
     * lies inside it and survives a second start within one test.
     */
    @TempDir
    File folder;
    private Server server;
    private Console console;
    private World world;

    /**
     * Creating a Server also makes it the one Bukkit hands out, so a second start replaces the
     * previous server while reading the same folder.
     */
    private void start() throws Exception {
        server = new Server(folder);
        console = new Console(server, false);
        // Loads the classes built into target/classes, so the project must be compiled before
        // these tests run.
        server.getPluginManager().enablePlugin(server.getPluginManager().loadPlugin(new File("target/classes")));
        world = server.getWorld("world");
    }

    private void run(String... lines) {
        Arrays.stream(lines).forEach(console::handle);
    }

    private Player player(String name) {
        return server.getPlayerExact(name);
    }

    /**
     * Fails with an index of -1 when the player has received no message at all.
     */
    private String lastMessage(String name) {
        List<String> messages = player(name).getReceivedMessages();
        return messages.get(messages.size() - 1);
    }

    private File data(String path) {
        return new File(folder, "plugins/MoreGraves/" + path);
    }

    private void write(String path, String contents) throws Exception {
        data(path).getParentFile().mkdirs();
        Files.writeString(data(path).toPath(), contents);
    }

    private <T extends Entity> List<T> entities(Class<T> type) {
        return world.getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * Adds up amounts over every slot and skips empty ones; stacks of 16 and 4 diamonds give 20.
     */
    private int count(String name, Material type) {
        return Arrays.stream(player(name).getInventory().getContents())
            .filter(item -> item != null && item.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    private Material block(int x, int y, int z) {
        return world.getBlockAt(x, y, z).getType();
    }

    /** Alex dies at spawn holding five diamonds and 30 experience; the grave stands at 0 64 0. */
    private void alexDiesWithDiamonds() {
        run("join Alex", "give Alex DIAMOND 5", "xp Alex 30", "kill Alex");
    }

    @Test
    void startWritesFilesMergesLanguagesAndStopSavesGraves() throws Exception {
        // Seeded before start with a single key. The checks below expect that value to be kept and
        // missing keys such as grave.restored to be filled in with Dutch text.
        write("lang/nl.yml", "command:\n  reload-success: Eigen tekst\n");
        start();
        for (String file : List.of("config.yml", "graves.yml", "player-languages.yml", "lang/en.yml", "lang/de.yml", "lang/fr.yml", "lang/es.yml")) {
            assertTrue(data(file).isFile(), file);
        }
        YamlConfiguration dutch = YamlConfiguration.loadConfiguration(data("lang/nl.yml"));
        assertEquals("Eigen tekst", dutch.getString("command.reload-success"));
        assertTrue(dutch.getString("grave.restored").contains("graf"));
        // The trailing space asks for the first argument of the command.
        assertEquals("[reload, lifetime]", server.tabComplete(server.getConsoleSender(), "moregraves ").toString());

        alexDiesWithDiamonds();
        run("stop");
        // After stop no hologram stand may remain, while graves.yml must still hold the diamonds.
        assertTrue(entities(ArmorStand.class).isEmpty());
        assertTrue(Files.readString(data("graves.yml").toPath()).contains("DIAMOND"));
    }

    @Test
    void deathMakesAGraveWithHeadHologramAndMessagesAndDropsNothing() throws Exception {
        start();
        alexDiesWithDiamonds();
        assertEquals(Material.PLAYER_HEAD, block(0, 64, 0));
        Skull skull = (Skull) world.getBlockAt(0, 64, 0).getState();
        assertTrue(skull.getOwnerProfile().getTextures().getSkin().toString().startsWith("http://textures.minecraft.net/texture/"));
        ArmorStand hologram = entities(ArmorStand.class).get(0);
        // The trailing time must read 02:5x:xx or 03:0x:xx, which fits a countdown from the
        // three-hour default lifetime of 10800 seconds checked in the lifetime test.
        assertTrue(hologram.getCustomName().matches(".*Alex.*died.*0[23]:[05]\\d:\\d\\d"), hologram.getCustomName());
        List<String> messages = player("Alex").getReceivedMessages();
        assertTrue(messages.get(0).contains("compass") && messages.get(1).contains("world") && messages.get(1).contains("0 64 0"), messages.toString());
        assertTrue(entities(Item.class).isEmpty());
        assertTrue(world.getEntities().stream().noneMatch(entity -> entity.getType() == EntityType.EXPERIENCE_ORB));

        // Bob carries experience but no items, so no grave is made and his 7 experience drops as
        // exactly one orb.
        run("join Bob", "xp Bob 7", "tp Bob 10.5 64 10.5", "kill Bob");
        assertEquals(Material.AIR, block(10, 64, 10));
        assertEquals(1, world.getEntities().stream().filter(entity -> entity.getType() == EntityType.EXPERIENCE_ORB).count());
    }

    @Test
    void graveTakesTheNearestUsableSpotNeverInTheAirOrInsideABlock() throws Exception {
        start();
        // Alex's grave takes 0 64 0, so Bob, dying at the same spawn, gets 0 64 1. Carl dies in
        // the air at y 70 and Dana inside the ground at y 60, and both graves land at y 64, just
        // above the ground that ends at y 63.
        alexDiesWithDiamonds();
        run("join Bob", "give Bob BREAD", "kill Bob");
        assertEquals(Material.PLAYER_HEAD, block(0, 64, 1));
        run("join Carl", "give Carl BREAD", "tp Carl 10.5 70 10.5", "kill Carl");
        assertEquals(Material.PLAYER_HEAD, block(10, 64, 10));
        run("join Dana", "give Dana BREAD", "tp Dana 20.5 60 20.5", "kill Dana");
        assertEquals(Material.PLAYER_HEAD, block(20, 64, 20));
    }

    @Test
    void respawnGivesOneCompassPointingAtTheGrave() throws Exception {
        start();
        alexDiesWithDiamonds();
        // Respawning twice must still leave a single compass, found in slot 0.
        run("respawn Alex", "wait 0.05", "respawn Alex", "wait 0.05");
        assertEquals(1, count("Alex", Material.COMPASS));
        CompassMeta meta = (CompassMeta) player("Alex").getInventory().getItem(0).getItemMeta();
        assertEquals("Grave compass", meta.getDisplayName().replaceAll("\u00A7.", ""));
        assertEquals(2, meta.getLore().size());
        Location lodestone = meta.getLodestone();
        assertEquals(List.of(0, 64, 0), List.of(lodestone.getBlockX(), lodestone.getBlockY(), lodestone.getBlockZ()));
    }

    @Test
    void rightClickRestoresItemsAndHalfTheExperience() throws Exception {
        start();
        alexDiesWithDiamonds();
        // Experience is halved on restore, so 30 becomes 15. The compass and the bread given after
        // respawn leave the inventory; the bread lies in the world as a dropped item, so goods
        // already held are pushed out rather than kept.
        run("respawn Alex", "wait 0.05", "give Alex BREAD 2", "use Alex 0 64 0");
        assertEquals(5, count("Alex", Material.DIAMOND));
        assertEquals(0, count("Alex", Material.COMPASS));
        assertEquals(0, count("Alex", Material.BREAD));
        assertEquals(Material.BREAD, entities(Item.class).get(0).getItemStack().getType());
        assertEquals(15, player("Alex").getTotalExperience());
        assertEquals(Material.AIR, block(0, 64, 0));
        assertTrue(entities(ArmorStand.class).isEmpty());
        assertTrue(lastMessage("Alex").contains("took back"));
    }

    @Test
    void othersAreRefusedUnlessTheyMayOpenOtherGraves() throws Exception {
        start();
        alexDiesWithDiamonds();
        // A plain use, a sneaking use and a break each produce one refusal, three in all, and none
        // of them opens a view or removes the head.
        run("join Bob", "use Bob 0 64 0", "use Bob 0 64 0 sneak", "break Bob 0 64 0");
        assertEquals(3, player("Bob").getReceivedMessages().stream().filter(message -> message.contains("not yours")).count());
        assertNull(player("Bob").getOpenInventory());
        assertEquals(Material.PLAYER_HEAD, block(0, 64, 0));

        // As an operator Bob may open the 54-slot preview of another player's grave.
        run("op Bob", "use Bob 0 64 0 sneak");
        assertEquals(54, player("Bob").getOpenInventory().getTopInventory().getSize());

        String config = Files.readString(data("config.yml").toPath());
        // With only-owner-can-open turned off and the config reloaded, Carl, who is no operator,
        // takes Alex's diamonds. Bob's open preview is closed once the grave is gone.
        write("config.yml", config.replace("only-owner-can-open: true", "only-owner-can-open: false"));
        run("join Carl", "as Carl moregraves reload", "use Carl 0 64 0");
        assertTrue(player("Carl").getReceivedMessages().get(0).contains("reloaded"));
        assertEquals(5, count("Carl", Material.DIAMOND));
        assertNull(player("Bob").getOpenInventory());
    }

    @Test
    void previewShowsTheLayoutAndTakesStacksOrSingleItems() throws Exception {
        start();
        run("join Alex", "give Alex DIAMOND 16");
        // The armour array runs boots to helmet; the preview puts the helmet in slot 45, the boots
        // in 48 and the off-hand shield in 49.
        player("Alex").getInventory().setArmorContents(new ItemStack[]{new ItemStack(Material.DIAMOND_BOOTS), null, null, new ItemStack(Material.DIAMOND_HELMET)});
        player("Alex").getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
        run("kill Alex", "use Alex 0 64 0 sneak");
        var view = player("Alex").getOpenInventory().getTopInventory();
        assertEquals(54, view.getSize());
        assertEquals(List.of(Material.DIAMOND, Material.DIAMOND_HELMET, Material.DIAMOND_BOOTS, Material.SHIELD),
            List.of(view.getItem(0).getType(), view.getItem(45).getType(), view.getItem(48).getType(), view.getItem(49).getType()));

        // A right click takes a single item: the grave's 16 diamonds drop to 15 and Alex holds 1.
        run("click Alex 0 right");
        assertEquals(1, count("Alex", Material.DIAMOND));
        assertEquals(15, view.getItem(0).getAmount());
        // Slot 60 lies past the 54 top slots, and neither it nor the drag adds diamonds. Clicking
        // slot 0 takes the other 15 for 16 in all, and 45 and 48 take the armour. The grave stays
        // while the shield is left in it.
        run("click Alex 60", "drag Alex 1", "click Alex 0", "click Alex 45", "click Alex 48");
        assertEquals(16, count("Alex", Material.DIAMOND));
        assertEquals(Material.PLAYER_HEAD, block(0, 64, 0));
        // Taking the last item closes the view and removes the head.
        run("click Alex 49");
        assertEquals(1, count("Alex", Material.SHIELD));
        assertNull(player("Alex").getOpenInventory());
        assertEquals(Material.AIR, block(0, 64, 0));
    }

    @Test
    void breakingTheGraveDropsItsItemsThere() throws Exception {
        start();
        alexDiesWithDiamonds();
        run("break Alex 0 64 0");
        assertEquals(Material.AIR, block(0, 64, 0));
        Item dropped = entities(Item.class).get(0);
        assertEquals(5, dropped.getItemStack().getAmount());
        assertEquals(0, dropped.getLocation().getBlockX());
        List<String> messages = player("Alex").getReceivedMessages();
        // The grave reports two messages in this order: "grave is gone", then "crumbled".
        assertTrue(messages.get(messages.size() - 2).contains("grave is gone") && lastMessage("Alex").contains("crumbled"), messages.toString());
    }

    @Test
    void tickerRefreshesHologramsShowsParticlesAndRemovesStrays() throws Exception {
        start();
        alexDiesWithDiamonds();
        ArmorStand hologram = entities(ArmorStand.class).get(0);
        // A stale name must be rewritten within one second of ticks, and at least 10 soul-fire
        // flames and 5 soul particles must be spawned in that time.
        hologram.setCustomName("stale");
        run("wait 1");
        assertTrue(hologram.getCustomName().contains("Alex"));
        assertTrue(world.getSpawnedParticles(Particle.SOUL_FIRE_FLAME) >= 10 && world.getSpawnedParticles(Particle.SOUL) >= 5);

        // A stand moved away from the grave counts as a stray: it is removed and a new one
        // appears, so exactly one remains.
        hologram.teleport(new Location(world, 0.5, 70, 0.5));
        run("wait 1");
        assertFalse(world.getEntities().contains(hologram));
        assertEquals(1, entities(ArmorStand.class).size());
    }

    @Test
    void graveWhoseTimeIsUpDropsItsItemsOnTheNextTick() throws Exception {
        start();
        alexDiesWithDiamonds();
        run("stop");
        String saved = Files.readString(data("graves.yml").toPath());
        // An expires-at of 0 marks the saved grave as past its time. After the restart the head
        // stays until the first tick and then drops the 5 diamonds.
        write("graves.yml", saved.replaceAll("expires-at: \\d+", "expires-at: 0"));
        start();
        assertEquals(Material.PLAYER_HEAD, block(0, 64, 0));
        run("wait 1");
        assertEquals(Material.AIR, block(0, 64, 0));
        assertEquals(5, entities(Item.class).get(0).getItemStack().getAmount());
    }

    @Test
    void gravesKeepTheirItemsThroughReloadLifetimeAndRestart() throws Exception {
        String otherWorldGrave = "00000000-0000-0000-0000-000000000001";
        // A grave record in a world called other, which this server does not have; reloads and
        // restarts must keep it in graves.yml.
        write("graves.yml", "graves:\n  " + otherWorldGrave + ":\n    owner-id: " + otherWorldGrave + "\n    world: other\n");
        start();
        alexDiesWithDiamonds();
        // Changing the lifetime after death must not cost the existing grave its items, and the
        // restart must leave a single hologram rather than a duplicate.
        run("moregraves reload", "moregraves lifetime 10m", "stop");
        start();
        assertEquals(Material.PLAYER_HEAD, block(0, 64, 0));
        assertEquals(1, entities(ArmorStand.class).size());
        run("join Alex", "moregraves reload", "use Alex 0 64 0");
        assertEquals(5, count("Alex", Material.DIAMOND));
        assertTrue(Files.readString(data("graves.yml").toPath()).contains(otherWorldGrave));
    }

    @Test
    void lifetimeCommandParsesDurationsAndIsSavedForNewGraves() throws Exception {
        start();
        run("join Alex", "as Alex moregraves lifetime 1h", "op Alex");
        assertTrue(player("Alex").getReceivedMessages().get(0).contains("permission"));
        // Worked values: 1h30m gives 3600 + 1800 = 5400; adding 1mo gives 5400 + 2592000 =
        // 2597400, so a month is 30 days; 1y sets 31536000, which is 365 days. 5m! is rejected and
        // 3s lies below the five-second floor, so both leave the value unchanged. Removing 2y
        // would go negative and is held at 5, and reset returns to 10800.
        String[][] cases = {
            {"lifetime 1h30m", "5400"}, {"lifetime add 1mo", "2597400"}, {"lifetime set 1y", "31536000"},
            {"lifetime 5m!", "31536000"}, {"lifetime 3s", "31536000"}, {"lifetime remove 2y", "5"}, {"lifetime reset", "10800"},
        };
        for (String[] step : cases) {
            run("as Alex moregraves " + step[0]);
            assertEquals(step[1], YamlConfiguration.loadConfiguration(data("config.yml")).getString("grave.lifetime-seconds"), step[0]);
        }
        assertTrue(player("Alex").getReceivedMessages().get(4).contains("at least 5 seconds"));
        run("as Alex moregraves lifetime show", "as Alex moregraves what");
        assertTrue(player("Alex").getReceivedMessages().get(8).contains("10800"));
        assertTrue(lastMessage("Alex").contains("Usage: /moregraves"));

        run("as Alex moregraves lifetime 2h", "give Alex DIAMOND", "kill Alex");
        YamlConfiguration graves = YamlConfiguration.loadConfiguration(data("graves.yml"));
        String id = graves.getConfigurationSection("graves").getKeys(false).iterator().next();
        // The lifetime set just before death applies to the new grave: 2h puts expires-at 7200
        // seconds after created-at.
        assertEquals(7200, graves.getLong("graves." + id + ".expires-at") - graves.getLong("graves." + id + ".created-at"));
    }

    @Test
    void langCommandSetsThePlayersLanguage() throws Exception {
        start();
        run("join Alex", "as Alex lang", "as Alex lang xx", "lang nl");
        List<String> messages = player("Alex").getReceivedMessages();
        assertTrue(messages.get(0).contains("Usage: /lang") && messages.get(1).contains("Unknown language"), messages.toString());
        // The language code is accepted in upper case and saved per player in
        // player-languages.yml.
        run("as Alex lang NL", "give Alex DIAMOND", "kill Alex");
        assertTrue(lastMessage("Alex").contains("Je spullen liggen in een graf"));
        assertTrue(Files.readString(data("player-languages.yml").toPath()).contains(": nl"));
        // Completion lists the five bundled languages in alphabetical order.
        assertEquals("[de, en, es, fr, nl]", server.tabComplete(player("Alex"), "lang ").toString());
        assertEquals(21, server.tabComplete(player("Alex"), "moregraves lifetime add ").size());
    }

    @Test
    void unknownDefaultLanguageFallsBackToEnglish() throws Exception {
        // pt is not bundled, so messages fall back to English.
        write("config.yml", "language:\n  default: pt\n");
        start();
        alexDiesWithDiamonds();
        assertTrue(lastMessage("Alex").contains("Your items are kept in a grave"));
    }

    @Test
    void oldConfigDefaultsAreMigratedAndOwnValuesKept() throws Exception {
        // Of these settings, block and hologram-height are replaced by PLAYER_HEAD and 1.55 on
        // start, while marker-block and use-custom-head keep the written values.
        write("config.yml", "grave:\n  block: POLISHED_DEEPSLATE\n  marker-block: STONE_BRICK_WALL\n  use-custom-head: false\n  hologram-height: 1.7\n");
        start();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml"));
        assertEquals(List.of("PLAYER_HEAD", "STONE_BRICK_WALL", "false", "1.55"), List.of(config.getString("grave.block"),
            config.getString("grave.marker-block"), config.getString("grave.use-custom-head"), config.getString("grave.hologram-height")));

        alexDiesWithDiamonds();
        // The marker wall stands one block above the grave spot, and using it restores the grave
        // as the head would.
        assertEquals(Material.STONE_BRICK_WALL, block(0, 65, 0));
        run("use Alex 0 65 0");
        assertEquals(5, count("Alex", Material.DIAMOND));
        assertEquals(Material.AIR, block(0, 65, 0));
        assertTrue(lastMessage("Alex").contains("took back"));
    }
}
