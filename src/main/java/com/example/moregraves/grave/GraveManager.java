/*
 * Turns a player's death into a grave: the inventory is copied into a GraveRecord, a head block is
 * placed near the death spot with an optional marker block above it, and the items wait there.
 * They leave when the owner restores them, takes them through a 54-slot preview, breaks the grave,
 * or the timer runs out. The graves map is the working state; saveAll rewrites graves.yml from it
 * after changes, and loadAll rebuilds the map, blocks and holograms from that YAML. A repeating
 * tick, started by startTasks, removes expired graves and refreshes each hologram's countdown and
 * particles. Side maps tie players to open previews and to a compass that createGrave queues and
 * givePendingCompass hands out, and removeGrave clears every trace of one grave together.
 */
package com.example.moregraves.grave;

import com.example.moregraves.MoreGravesPlugin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class GraveManager {

    /**
     * Length of every stored storage array: cloneFixed and readFixedItems pad shorter input with
     * nulls and cut longer input to this size.
     */
    private static final int STORAGE_SLOTS = 36;
    /**
     * Armor arrays are kept at four entries; the preview shows index 3 down to index 0 in slots 45
     * to 48.
     */
    private static final int ARMOR_SLOTS = 4;

    /**
     * Maps a head style name to the skin texture URL that applyBaseBlock puts on the head block.
     * Unknown names fall back to the "tombstone" entry in getHeadTextureUrl, and
     * getConfiguredHeadStyles only accepts names that are keys here.
     */
    private static final Map<String, String> HEAD_STYLES = Map.of(
        "tombstone", "http://textures.minecraft.net/texture/114f1e163335cd1b232747610329496286aa7d727d82dad22f79844c1a59f526",
        "grave", "http://textures.minecraft.net/texture/b7cab56c82cb81bdb9979a464bc9d3ba3e6722ba122cf6c52873010a2b59aefe",
        "dark", "http://textures.minecraft.net/texture/29f27773f08dcc685473a21f6476feb6aad89ac24a13f04ef63692b9ac9fea90"
    );

    private final MoreGravesPlugin plugin;
    private final File gravesFile;
    /**
     * Loaded once in the constructor; loadAll reads this in-memory copy and saveAll writes it
     * back, so the file on disk is not re-read by loadAll.
     */
    private final YamlConfiguration gravesConfig;
    /**
     * Grave id to record; the same id is the YAML key under "graves" and the value stored in
     * openPreviewGraves and pendingCompasses.
     */
    private final Map<UUID, GraveRecord> graves = new HashMap<>();
    /**
     * Grave id to the entity id of its hologram armor stand. An entry can outlive its entity,
     * which cleanupOrphanedHolograms detects and drops.
     */
    private final Map<UUID, UUID> holograms = new HashMap<>();
    /**
     * Viewer player id to the grave whose preview that player has open; kept in step with
     * openPreviewInventories by openGravePreview, handlePreviewClose and removeGrave.
     */
    private final Map<UUID, UUID> openPreviewGraves = new HashMap<>();
    /**
     * Viewer player id to the exact preview Inventory, compared with equals so clicks and closes
     * in other inventories are ignored.
     */
    private final Map<UUID, Inventory> openPreviewInventories = new HashMap<>();
    /**
     * Owner id to the grave whose compass is waiting for givePendingCompass. A second grave for
     * the same player overwrites the entry, so only the latest one is queued.
     */
    private final Map<UUID, UUID> pendingCompasses = new HashMap<>();
    /**
     * Keys in graves.yml of the graves that loadAll skipped because their world was not loaded.
     */
    private final Set<String> skippedGraveKeys = new HashSet<>();

    /**
     * Stays null until startTasks runs; reload cancels it and schedules a new one.
     */
    private BukkitTask tickerTask;

    public GraveManager(MoreGravesPlugin plugin) {
        this.plugin = plugin;
        this.gravesFile = new File(plugin.getDataFolder(), "graves.yml");
        // A missing graves.yml yields an empty configuration here, which loadAll then handles by
        // writing a fresh file.
        this.gravesConfig = YamlConfiguration.loadConfiguration(gravesFile);
    }

    public void startTasks() {
        // The period doubles as the first delay and has a floor of 20 ticks, so a configured 5
        // becomes 20 and the default stays 20.
        long ticks = Math.max(20L, plugin.getConfig().getLong("grave.update-interval-ticks", 20L));
        tickerTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, ticks, ticks);
    }

    public void shutdown() {
        if (tickerTask != null) {
            tickerTask.cancel();
        }
        // Holograms go first so no armor stands remain; graves are then written so the next start
        // can rebuild them.
        clearHolograms();
        saveAll();
    }

    public void reload() {
        // The plugin config is reloaded before loadAll and startTasks so both read the new values,
        // such as the marker block and the tick interval.
        plugin.reloadConfig();
        loadAll();
        if (tickerTask != null) {
            tickerTask.cancel();
        }
        startTasks();
    }

    public void loadAll() {
        // Old holograms and records are cleared first so a repeated load does not leave duplicate
        // stands or stale graves.
        clearHolograms();
        graves.clear();
        // Rebuilt on every load; only the keys skipped in this pass are protected from saveAll's
        // cleanup.
        skippedGraveKeys.clear();

        if (!gravesFile.exists()) {
            // With the map just cleared this writes a file with no graves.
            saveAll();
            return;
        }

        ConfigurationSection section = gravesConfig.getConfigurationSection("graves");
        if (section == null) {
            return;
        }

        // A key that is not a UUID, or a grave without owner-id, throws out of this loop, leaving
        // the graves read before it in the map.
        for (String key : section.getKeys(false)) {
            ConfigurationSection graveSection = section.getConfigurationSection(key);
            if (graveSection == null) {
                continue;
            }

            // A grave whose world is not loaded is skipped. saveAll keeps it in the file, so a
            // later load brings it back once its world is there.
            World world = getWorld(graveSection.getString("world"));
            if (world == null) {
                plugin.getLogger().warning("Skipped grave " + key + " because the world is missing.");
                skippedGraveKeys.add(key);
                continue;
            }

            // saveAll writes integer block coordinates, so these doubles come back as whole
            // numbers on the block's corner.
            Location baseLocation = new Location(
                world,
                graveSection.getDouble("base.x"),
                graveSection.getDouble("base.y"),
                graveSection.getDouble("base.z")
            );

            Location markerLocation = null;
            // The marker section is absent when the grave was saved without a marker, and the
            // record then keeps a null marker.
            if (graveSection.isConfigurationSection("marker")) {
                markerLocation = new Location(
                    world,
                    graveSection.getDouble("marker.x"),
                    graveSection.getDouble("marker.y"),
                    graveSection.getDouble("marker.z")
                );
            }

            GraveRecord record = new GraveRecord(
                UUID.fromString(key),
                UUID.fromString(Objects.requireNonNull(graveSection.getString("owner-id"))),
                graveSection.getString("owner-name", "Unknown"),
                baseLocation,
                markerLocation,
                readFixedItems(graveSection, "storage", STORAGE_SLOTS),
                readFixedItems(graveSection, "armor", ARMOR_SLOTS),
                graveSection.getItemStack("offhand"),
                graveSection.getString("head-style", "tombstone"),
                graveSection.getString("death-cause", "Onbekend"),
                graveSection.getInt("stored-experience"),
                graveSection.getLong("created-at"),
                graveSection.getLong("expires-at")
            );

            graves.put(record.id(), record);
            // Re-places the head block and restores the marker only where its block differs from
            // the configured marker material.
            ensureStructure(record);
            spawnOrRefreshHologram(record);
        }
    }

    /**
     * Clears the graves section, all but the graves that loadAll skipped, and writes it again from
     * memory, so a record removed from the map also disappears from the file. This runs after
     * every change. A failed write is only logged and the in-memory state stays as it is.
     */
    public void saveAll() {
        // Each stored grave key is deleted before rewriting, so a grave that left the map
        // disappears from the file; keys skipped by loadAll stay as they were.
        ConfigurationSection stored = gravesConfig.getConfigurationSection("graves");
        if (stored != null) {
            stored.getKeys(false).stream()
                .filter(key -> !skippedGraveKeys.contains(key))
                .forEach(key -> stored.set(key, null));
        }

        for (GraveRecord record : graves.values()) {
            String path = "graves." + record.id();
            gravesConfig.set(path + ".owner-id", record.ownerId().toString());
            gravesConfig.set(path + ".owner-name", record.ownerName());
            // The world is taken from the base location; the marker is assumed to be in the same
            // world when loaded.
            gravesConfig.set(path + ".world", record.baseLocation().getWorld().getName());
            // Block coordinates drop the fractional part, for example x 10.7 is stored as 10 and
            // -3.2 as -4.
            gravesConfig.set(path + ".base.x", record.baseLocation().getBlockX());
            gravesConfig.set(path + ".base.y", record.baseLocation().getBlockY());
            gravesConfig.set(path + ".base.z", record.baseLocation().getBlockZ());

            if (record.markerLocation() != null) {
                gravesConfig.set(path + ".marker.x", record.markerLocation().getBlockX());
                gravesConfig.set(path + ".marker.y", record.markerLocation().getBlockY());
                gravesConfig.set(path + ".marker.z", record.markerLocation().getBlockZ());
            } else {
                // Clears any marker section left from an earlier save of the same grave.
                gravesConfig.set(path + ".marker", null);
            }

            gravesConfig.set(path + ".created-at", record.createdAtEpochSecond());
            gravesConfig.set(path + ".expires-at", record.expiresAtEpochSecond());
            // Arrays are written as lists so positions survive and readFixedItems can restore each
            // slot by index.
            gravesConfig.set(path + ".storage", Arrays.asList(record.storageContents()));
            gravesConfig.set(path + ".armor", Arrays.asList(record.armorContents()));
            gravesConfig.set(path + ".offhand", record.offHand());
            gravesConfig.set(path + ".head-style", record.headStyle());
            gravesConfig.set(path + ".death-cause", record.deathCause());
            gravesConfig.set(path + ".stored-experience", record.storedExperience());
        }

        try {
            gravesConfig.save(gravesFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save graves.yml: " + exception.getMessage());
        }
    }

    /**
     * Linear scan over all graves that matches either the base block or the marker block; if
     * several match, the first in HashMap order wins.
     */
    public Optional<GraveRecord> getByLocation(Location location) {
        return graves.values().stream()
            .filter(record -> sameBlock(record.baseLocation(), location)
                || (record.markerLocation() != null && sameBlock(record.markerLocation(), location)))
            .findFirst();
    }

    /**
     * Returns false without touching the inventory when there is nothing to store or no usable
     * spot nearby; otherwise the grave is stored, saved and built before the player's inventory is
     * cleared.
     */
    public boolean createGrave(Player player, Location deathLocation, String deathCause, int droppedExperience) {
        PlayerInventory inventory = player.getInventory();
        // Copies, so clearing the live inventory afterwards does not empty the stored arrays.
        ItemStack[] storage = cloneFixed(inventory.getStorageContents(), STORAGE_SLOTS);
        ItemStack[] armor = cloneFixed(inventory.getArmorContents(), ARMOR_SLOTS);
        ItemStack offHand = cloneItem(inventory.getItemInOffHand());

        // Null and air stacks count as empty, so a player with only empty slots gets no grave and
        // keeps dropping nothing here.
        if (isCompletelyEmpty(storage, armor, offHand)) {
            return false;
        }

        Location baseLocation = findPlacementLocation(deathLocation).orElse(null);
        if (baseLocation == null) {
            return false;
        }

        Location markerLocation = findMarkerLocation(baseLocation);
        long now = Instant.now().getEpochSecond();
        // Lifetime has a floor of 60 seconds; with the default of 10800 seconds a grave created at
        // time T expires at T + 10800.
        long lifetime = Math.max(60L, plugin.getConfig().getLong("grave.lifetime-seconds", 3600L * 3L));
        String headStyle = pickHeadStyle();

        GraveRecord record = new GraveRecord(
            UUID.randomUUID(),
            player.getUniqueId(),
            player.getName(),
            baseLocation,
            markerLocation,
            storage,
            armor,
            offHand,
            headStyle,
            deathCause,
            droppedExperience,
            now,
            now + lifetime
        );

        // The record is stored, the blocks placed and the file saved before inventory.clear, so
        // the items exist in graves.yml before they leave the player.
        graves.put(record.id(), record);
        placeStructure(record);
        saveAll();
        spawnOrRefreshHologram(record);

        inventory.clear();

        // The compass is only queued here; givePendingCompass hands it out on a later call.
        pendingCompasses.put(player.getUniqueId(), record.id());
        player.sendMessage(message(player, "grave.compass"));
        player.sendMessage(message(player, "grave.created", Map.of(
            "world", baseLocation.getWorld().getName(),
            "x", Integer.toString(baseLocation.getBlockX()),
            "y", Integer.toString(baseLocation.getBlockY()),
            "z", Integer.toString(baseLocation.getBlockZ())
        )));
        return true;
    }

    public boolean canOpen(Player player, GraveRecord record) {
        // When the option is off, every player may open any grave.
        if (!plugin.getConfig().getBoolean("grave.only-owner-can-open", true)) {
            return true;
        }
        // With the option on, only the owner or a holder of the open-others permission passes.
        return player.getUniqueId().equals(record.ownerId()) || player.hasPermission("moregraves.open.others");
    }

    public void notifyDenied(Player player) {
        player.sendMessage(message(player, "grave.open-denied"));
    }

    /**
     * Returns false only when no grave is at the location; a denied player also gets true, meaning
     * the location did belong to a grave.
     */
    public boolean restoreGrave(Player player, Location location) {
        Optional<GraveRecord> optional = getByLocation(location);
        if (optional.isEmpty()) {
            return false;
        }

        GraveRecord record = optional.get();
        if (!canOpen(player, record)) {
            notifyDenied(player);
            return true;
        }

        // Items are moved to the player before removeGrave deletes the record and, with
        // removeStructure true, the blocks.
        restoreToPlayer(player, record);
        removeGrave(record, false, true);
        player.sendMessage(message(player, "grave.restored"));
        return true;
    }

    public boolean openGravePreview(Player player, Location location) {
        Optional<GraveRecord> optional = getByLocation(location);
        if (optional.isEmpty()) {
            return false;
        }

        GraveRecord record = optional.get();
        if (!canOpen(player, record)) {
            notifyDenied(player);
            return true;
        }

        // A 54-slot chest whose title uses the default language, not the viewer's, with the owner
        // name filled in.
        Inventory inventory = Bukkit.createInventory(
            null,
            54,
            message(plugin.getLanguageManager().getDefaultLanguage(), "grave.preview-title", Map.of("player", record.ownerName()))
        );
        // The preview holds copies; taking an item goes through handlePreviewClick, which changes
        // the record itself.
        ItemStack[] preview = buildPreviewContents(record);
        for (int slot = 0; slot < preview.length && slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, preview[slot]);
        }

        // Both maps are filled together so handlePreviewClick and handlePreviewClose can find the
        // grave and the exact inventory.
        openPreviewGraves.put(player.getUniqueId(), record.id());
        openPreviewInventories.put(player.getUniqueId(), inventory);
        player.openInventory(inventory);
        return true;
    }

    public boolean isPreviewInventory(Player player) {
        // Checks only the grave map; isPreviewTopInventory also compares the inventory itself.
        return openPreviewGraves.containsKey(player.getUniqueId());
    }

    public boolean isPreviewTopInventory(Player player, Inventory inventory) {
        if (inventory == null) {
            return false;
        }
        // With no tracked preview the lookup returns null and equals yields false.
        return inventory.equals(openPreviewInventories.get(player.getUniqueId()));
    }

    public void handlePreviewClose(Player player, Inventory closedInventory) {
        Inventory trackedInventory = openPreviewInventories.get(player.getUniqueId());
        // Closing any inventory other than the tracked preview leaves the tracking in place.
        if (trackedInventory == null || !trackedInventory.equals(closedInventory)) {
            return;
        }

        openPreviewGraves.remove(player.getUniqueId());
        openPreviewInventories.remove(player.getUniqueId());
    }

    /**
     * Returns false only when the top inventory is not this player's tracked preview; otherwise
     * returns true, whether an item moved or not. A click on a filled grave slot moves the taken
     * items from the record into the player's inventory.
     */
    public boolean handlePreviewClick(Player player, Inventory clickedInventory, Inventory topInventory, int rawSlot, ClickType clickType) {
        UUID graveId = openPreviewGraves.get(player.getUniqueId());
        Inventory trackedInventory = openPreviewInventories.get(player.getUniqueId());
        if (graveId == null || trackedInventory == null || topInventory == null || !trackedInventory.equals(topInventory)) {
            return false;
        }

        // Clicks in the player's own inventory under the preview move nothing but still return
        // true.
        if (clickedInventory == null || !clickedInventory.equals(topInventory)) {
            return true;
        }

        // Raw slots outside the top inventory, such as -999 for a click outside the window, move
        // nothing.
        if (rawSlot < 0 || rawSlot >= topInventory.getSize()) {
            return true;
        }

        GraveRecord record = graves.get(graveId);
        // The grave was removed while the preview stayed open, so the window is closed instead of
        // taking items.
        if (record == null) {
            player.closeInventory();
            return true;
        }

        ItemStack current = getRecordItemAtPreviewSlot(record, rawSlot);
        // Slots 36 to 44, 50 to 53 and emptied slots give null or air and move nothing.
        if (current == null || current.getType() == Material.AIR) {
            return true;
        }

        // Right click takes a single item, any other click takes the whole stack
        int amountToTake = clickType.isRightClick() ? 1 : current.getAmount();
        // Clamps to 1..stack size: a right click on 16 items takes 1 and leaves 15, any other
        // click takes 16 and leaves the slot null.
        amountToTake = Math.max(1, Math.min(amountToTake, current.getAmount()));

        ItemStack taken = current.clone();
        taken.setAmount(amountToTake);

        int remainingAmount = current.getAmount() - amountToTake;
        ItemStack remaining = null;
        if (remainingAmount > 0) {
            remaining = current.clone();
            remaining.setAmount(remainingAmount);
        }

        // The record is replaced, the preview slot updated and the file saved before the items
        // reach the player.
        GraveRecord updated = setRecordItemAtPreviewSlot(record, rawSlot, remaining);
        graves.put(graveId, updated);
        trackedInventory.setItem(rawSlot, cloneItem(remaining));
        saveAll();

        // Items that do not fit in the player's inventory drop at the player's feet.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(taken);
        leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        player.updateInventory();

        // Taking the last item removes the grave with its blocks and closes the preview.
        if (isCompletelyEmpty(updated.storageContents(), updated.armorContents(), updated.offHand())) {
            removeGrave(updated, false, true);
            player.closeInventory();
        }

        return true;
    }

    public void givePendingCompass(Player player) {
        // The entry is removed before the grave lookup, so each queued compass is handed out at
        // most once.
        UUID graveId = pendingCompasses.remove(player.getUniqueId());
        if (graveId == null) {
            return;
        }

        GraveRecord record = graves.get(graveId);
        // The grave may have expired or been restored since it was queued; nothing is given then.
        if (record == null) {
            return;
        }

        giveCompass(player, record);
    }

    public void breakGrave(Location location) {
        // A location without a grave does nothing; otherwise the items drop on the spot and the
        // grave is removed.
        getByLocation(location).ifPresent(this::dropAndRemove);
    }

    private void restoreToPlayer(Player player, GraveRecord record) {
        PlayerInventory inventory = player.getInventory();
        // Compasses for this grave are taken first so dropCurrentInventory does not throw them on
        // the ground.
        removeMatchingCompasses(player, record);
        // Whatever the player carries now is dropped at the player's feet rather than overwritten.
        dropCurrentInventory(player, inventory);
        inventory.setStorageContents(cloneFixed(record.storageContents(), STORAGE_SLOTS));
        inventory.setArmorContents(cloneFixed(record.armorContents(), ARMOR_SLOTS));
        inventory.setItemInOffHand(cloneItem(record.offHand()));
        // A second pass removes any compass to this grave that came back with the restored
        // contents.
        removeMatchingCompasses(player, record);
        // Only half of the stored experience is returned, by integer division: 31 stored gives 15.
        player.giveExp(Math.max(0, record.storedExperience() / 2));
        player.updateInventory();
    }

    private void dropCurrentInventory(Player player, PlayerInventory inventory) {
        dropItems(player.getLocation(), inventory.getStorageContents());
        dropItems(player.getLocation(), inventory.getArmorContents());
        dropItems(player.getLocation(), new ItemStack[]{inventory.getItemInOffHand()});
        inventory.clear();
    }

    private void dropRecordItems(GraveRecord record) {
        // The block centre, 0.4 up, so the items appear inside the grave block rather than on its
        // corner.
        Location dropLocation = record.baseLocation().clone().add(0.5D, 0.4D, 0.5D);
        dropItems(dropLocation, record.storageContents());
        dropItems(dropLocation, record.armorContents());
        dropItems(dropLocation, new ItemStack[]{record.offHand()});
    }

    private void dropItems(Location location, ItemStack[] items) {
        for (ItemStack item : items) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            // Each drop is a copy, so the world item does not share the stored stack.
            Item dropped = location.getWorld().dropItemNaturally(location, item.clone());
            // The small straight-up velocity replaces the scatter of dropItemNaturally, keeping
            // items near the grave.
            dropped.setVelocity(new Vector(0.0D, 0.1D, 0.0D));
        }
    }

    private void tick() {
        // Orphaned or misplaced holograms are removed first, so spawnOrRefreshHologram below can
        // spawn fresh ones.
        cleanupOrphanedHolograms();
        // A sorted copy, so dropAndRemove can delete from graves while this loop runs; earliest
        // expiries are handled first.
        List<GraveRecord> ordered = graves.values().stream()
            .sorted(Comparator.comparingLong(GraveRecord::expiresAtEpochSecond))
            .toList();

        long now = Instant.now().getEpochSecond();
        for (GraveRecord record : ordered) {
            // A grave counts as expired from its expiry second on: expires at 1000 and now 1000
            // means removal.
            if (record.expiresAtEpochSecond() <= now) {
                dropAndRemove(record);
                continue;
            }

            spawnOrRefreshHologram(record);
            spawnParticles(record);
        }
    }

    private void dropAndRemove(GraveRecord record) {
        // Items drop at the grave before removal; the owner gets a private message if online and
        // every player gets the broadcast in the default language.
        dropRecordItems(record);
        Player owner = Bukkit.getPlayer(record.ownerId());
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(message(owner, "grave.broken"));
        }
        Bukkit.broadcastMessage(message(
            plugin.getLanguageManager().getDefaultLanguage(),
            "grave.expired",
            Map.of("player", record.ownerName())
        ));
        removeGrave(record, false, true);
    }

    /**
     * Removes the hologram, the record, any preview tracking and any queued compass for this
     * grave. The openPreviewInventories map is pruned to match openPreviewGraves, and the previews
     * of this grave are closed, so their items can no longer be taken. Compasses are taken from
     * the owner only when the owner is online.
     */
    private void removeGrave(GraveRecord record, boolean silent, boolean removeStructure) {
        // removeHologram deletes the tracked stand, and cleanupNearbyHolograms catches named
        // stands near the grave that the map does not track.
        removeHologram(record.id());
        cleanupNearbyHolograms(record);
        graves.remove(record.id());
        // The viewers are collected before their tracking is removed, so their windows can be
        // closed below.
        List<UUID> viewerIds = openPreviewGraves.entrySet().stream()
            .filter(entry -> entry.getValue().equals(record.id())).map(Map.Entry::getKey).toList();
        openPreviewGraves.keySet().removeAll(viewerIds);
        // Any preview inventory without a matching grave entry is dropped, keeping both maps the
        // same set of players.
        openPreviewInventories.entrySet().removeIf(entry -> !openPreviewGraves.containsKey(entry.getKey()));
        // Closing the windows stops viewers from taking items from a grave that no longer exists.
        viewerIds.stream().map(Bukkit::getPlayer).filter(Objects::nonNull).forEach(Player::closeInventory);
        // A queued compass for this grave would point at nothing, so it is dropped from the queue.
        pendingCompasses.entrySet().removeIf(entry -> entry.getValue().equals(record.id()));

        Player owner = Bukkit.getPlayer(record.ownerId());
        // Compasses can only be taken from an online owner; an offline owner keeps them.
        if (owner != null && owner.isOnline()) {
            removeMatchingCompasses(owner, record);
        }

        if (removeStructure) {
            clearStructure(record);
        }

        // Saved after the record leaves the map, so the grave also leaves graves.yml.
        saveAll();

        if (!silent) {
            plugin.getLogger().info("Removed grave " + record.id() + " for " + record.ownerName());
        }
    }

    /**
     * Sets the marker block unconditionally; ensureStructure only changes it when it differs.
     */
    private void placeStructure(GraveRecord record) {
        applyBaseBlock(record.baseLocation().getBlock(), record.headStyle());
        if (record.markerLocation() != null) {
            record.markerLocation().getBlock().setType(getMarkerMaterial(), false);
        }
    }

    private void ensureStructure(GraveRecord record) {
        applyBaseBlock(record.baseLocation().getBlock(), record.headStyle());

        if (record.markerLocation() != null && record.markerLocation().getBlock().getType() != getMarkerMaterial()) {
            record.markerLocation().getBlock().setType(getMarkerMaterial(), false);
        }
    }

    private void clearStructure(GraveRecord record) {
        // Only a block still of the base material is cleared, so a block that replaced the grave
        // is left standing.
        if (record.baseLocation().getBlock().getType() == getBaseMaterial()) {
            record.baseLocation().getBlock().setType(Material.AIR, false);
        }

        // The marker spot is cleared only while it still holds the configured marker material.
        if (record.markerLocation() != null
            && record.markerLocation().getBlock().getType() != Material.AIR
            && record.markerLocation().getBlock().getType() == getMarkerMaterial()) {
            record.markerLocation().getBlock().setType(Material.AIR, false);
        }
    }

    /**
     * With radius 3 this tests 5 × 7 × 7 = 245 spots around the death point plus 49 column tops,
     * returning the usable one nearest the death location, or empty when none qualifies.
     */
    private Optional<Location> findPlacementLocation(Location deathLocation) {
        int radius = Math.max(1, plugin.getConfig().getInt("grave.search-radius", 3));
        List<Location> candidates = new ArrayList<>();
        World world = deathLocation.getWorld();
        int deathX = deathLocation.getBlockX();
        int deathY = deathLocation.getBlockY();
        int deathZ = deathLocation.getBlockZ();

        // Five layers from two below to two above the death block.
        for (int y = -2; y <= 2; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    candidates.add(new Location(world, deathX + x, deathY + y, deathZ + z));
                }
            }
        }

        // Also consider the spot just above the highest block of every column in range
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int worldX = deathX + x;
                int worldZ = deathZ + z;
                // The block above the highest block in each column, so a death high in the air or
                // deep below can still find the surface.
                candidates.add(world.getHighestBlockAt(worldX, worldZ).getLocation().add(0.0D, 1.0D, 0.0D));
            }
        }

        // Squared distance gives the same order as distance without a square root; among equal
        // distances the first candidate in list order is kept.
        return candidates.stream()
            .filter(this::isUsableSpot)
            .min(Comparator.comparingDouble(location -> location.distanceSquared(deathLocation)));
    }

    private boolean isUsableSpot(Location location) {
        // Spots at y 127 or higher in a nether world are rejected.
        if (location.getWorld().getEnvironment() == World.Environment.NETHER && location.getBlockY() >= 127) {
            return false;
        }

        Block feet = location.getBlock();
        Block head = location.clone().add(0.0D, 1.0D, 0.0D).getBlock();
        Block ground = location.clone().add(0.0D, -1.0D, 0.0D).getBlock();

        // The grave block and the block above must both be empty or passable, and the ground below
        // must be solid and not lava, water or fire.
        if (!feet.isEmpty() && !feet.isPassable()) {
            return false;
        }

        if (!head.isEmpty() && !head.isPassable()) {
            return false;
        }

        if (!ground.getType().isSolid()) {
            return false;
        }

        Material groundType = ground.getType();
        return groundType != Material.LAVA
            && groundType != Material.WATER
            && groundType != Material.FIRE
            && groundType != Material.SOUL_FIRE;
    }

    private Location findMarkerLocation(Location baseLocation) {
        // A marker material of air, the default, means the grave has no marker block.
        if (getMarkerMaterial() == Material.AIR) {
            return null;
        }

        Location above = baseLocation.clone().add(0.0D, 1.0D, 0.0D);
        // The marker goes directly above the base block and only where that block is empty or
        // passable; otherwise the grave has no marker.
        return above.getBlock().isEmpty() || above.getBlock().isPassable() ? above : null;
    }

    private void spawnOrRefreshHologram(GraveRecord record) {
        ArmorStand armorStand = null;
        UUID entityId = holograms.get(record.id());
        // An existing stand is reused only if its entity is still found and is an armor stand;
        // otherwise a new one is spawned and tracked.
        if (entityId != null && Bukkit.getEntity(entityId) instanceof ArmorStand existing) {
            armorStand = existing;
        }

        double height = plugin.getConfig().getDouble("grave.hologram-height", 1.7D);
        Location anchor = record.baseLocation();
        // The stand sits at the block centre, by default 1.7 blocks above the base.
        Location holoLocation = anchor.clone().add(0.5D, height, 0.5D);

        if (armorStand == null) {
            // An invisible, gravity-free, small marker stand with a visible name serves as the
            // text line.
            armorStand = (ArmorStand) anchor.getWorld().spawnEntity(holoLocation, EntityType.ARMOR_STAND);
            armorStand.setVisible(false);
            armorStand.setGravity(false);
            armorStand.setMarker(true);
            armorStand.setSmall(true);
            armorStand.setCustomNameVisible(true);
            armorStand.setInvulnerable(true);
            // Not persistent, so the stand is not stored with its chunk; loadAll spawns holograms
            // again.
            armorStand.setPersistent(false);
            holograms.put(record.id(), armorStand.getUniqueId());
        } else {
            armorStand.teleport(holoLocation);
        }

        armorStand.setCustomName(buildHologramText(record));
    }

    private String buildHologramText(GraveRecord record) {
        // Remaining time never goes below zero; 3725 seconds gives hours 1, minutes 2, seconds 5,
        // shown as 01:02:05.
        long remaining = Math.max(0L, record.expiresAtEpochSecond() - Instant.now().getEpochSecond());
        long hours = remaining / 3600L;
        long minutes = (remaining % 3600L) / 60L;
        long seconds = remaining % 60L;

        return message(
            plugin.getLanguageManager().getDefaultLanguage(),
            "grave.hologram",
            Map.of(
                "player", record.ownerName(),
                "cause", record.deathCause(),
                "time", String.format("%02d:%02d:%02d", hours, minutes, seconds)
            )
        );
    }

    private void clearHolograms() {
        // Removes every tracked stand that is still found and empties the map.
        Iterator<UUID> iterator = holograms.values().iterator();
        while (iterator.hasNext()) {
            UUID entityId = iterator.next();
            if (entityId != null && Bukkit.getEntity(entityId) != null) {
                Bukkit.getEntity(entityId).remove();
            }
            iterator.remove();
        }
    }

    private void removeHologram(UUID graveId) {
        UUID entityId = holograms.remove(graveId);
        if (entityId != null && Bukkit.getEntity(entityId) != null) {
            Bukkit.getEntity(entityId).remove();
        }
    }

    /**
     * Drops entries whose grave is gone, whose stand has moved from the expected spot, or whose
     * entity can no longer be found, so the next refresh spawns a new stand.
     */
    private void cleanupOrphanedHolograms() {
        Iterator<Map.Entry<UUID, UUID>> iterator = holograms.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, UUID> entry = iterator.next();
            GraveRecord record = graves.get(entry.getKey());
            if (record == null) {
                if (Bukkit.getEntity(entry.getValue()) != null) {
                    Bukkit.getEntity(entry.getValue()).remove();
                }
                iterator.remove();
                continue;
            }

            if (Bukkit.getEntity(entry.getValue()) instanceof ArmorStand armorStand) {
                if (!isExpectedHologramSpot(record, armorStand.getLocation())) {
                    armorStand.remove();
                    iterator.remove();
                }
            } else {
                // The entity is missing or no longer an armor stand, so only the tracking entry
                // goes.
                iterator.remove();
            }
        }
    }

    private void cleanupNearbyHolograms(GraveRecord record) {
        Location anchor = record.baseLocation();
        // Uses a default height of 1.55 when no hologram height is configured.
        double height = plugin.getConfig().getDouble("grave.hologram-height", 1.55D);
        Location expected = anchor.clone().add(0.5D, height, 0.5D);

        // Looks within 1.2 blocks of the expected hologram point for armor stands.
        for (ArmorStand armorStand : anchor.getWorld().getNearbyEntitiesByType(ArmorStand.class, expected, 1.2D)) {
            if (!armorStand.isCustomNameVisible()) {
                continue;
            }

            String customName = armorStand.getCustomName();
            // Only stands whose visible name contains the owner's name are removed; other named
            // stands nearby stay.
            if (customName == null || !customName.contains(record.ownerName())) {
                continue;
            }

            armorStand.remove();
        }
    }

    private boolean isExpectedHologramSpot(GraveRecord record, Location candidate) {
        Location anchor = record.baseLocation();
        double height = plugin.getConfig().getDouble("grave.hologram-height", 1.55D);
        Location expected = anchor.clone().add(0.5D, height, 0.5D);
        // Squared distance under 0.25 means the stand is within half a block of where it belongs
        // in the same world.
        return expected.getWorld().equals(candidate.getWorld())
            && expected.distanceSquared(candidate) < 0.25D;
    }

    private Material getBaseMaterial() {
        // With the custom head option on, the base is a player head; otherwise the configured
        // block name is used, and an unknown or non-block name falls back to a wither skeleton
        // skull.
        if (plugin.getConfig().getBoolean("grave.use-custom-head", true)) {
            return Material.PLAYER_HEAD;
        }

        String configured = plugin.getConfig().getString("grave.block", Material.WITHER_SKELETON_SKULL.name());
        Material material = Material.matchMaterial(configured);
        return material != null && material.isBlock() ? material : Material.WITHER_SKELETON_SKULL;
    }

    private Material getMarkerMaterial() {
        // The configured name is matched to a material; anything unknown or not a block becomes
        // air, meaning no marker.
        String configured = plugin.getConfig().getString("grave.marker-block", Material.AIR.name());
        Material material = Material.matchMaterial(configured);
        return material != null && material.isBlock() ? material : Material.AIR;
    }

    private World getWorld(String worldName) {
        // A null name from a section without a world entry yields null, so loadAll skips that
        // grave.
        return worldName == null ? null : Bukkit.getWorld(worldName);
    }

    /**
     * Returns exactly size slots: missing list entries stay null and extra entries are ignored.
     */
    private ItemStack[] readFixedItems(ConfigurationSection section, String path, int size) {
        ItemStack[] items = new ItemStack[size];
        List<?> raw = section.getList(path, List.of());
        for (int index = 0; index < size && index < raw.size(); index++) {
            Object object = raw.get(index);
            if (object instanceof ItemStack itemStack) {
                items[index] = itemStack;
            }
        }
        return items;
    }

    /**
     * Compares world and block coordinates, so (10.2, 64.9, -3.1) and (10.8, 64.0, -3.9) are the
     * same block 10, 64, -4.
     */
    private boolean sameBlock(Location first, Location second) {
        return first.getWorld().equals(second.getWorld())
            && first.getBlockX() == second.getBlockX()
            && first.getBlockY() == second.getBlockY()
            && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * Copies each stack into an array of exactly size slots, padding with null or cutting the
     * source.
     */
    private ItemStack[] cloneFixed(ItemStack[] source, int size) {
        ItemStack[] result = new ItemStack[size];
        for (int index = 0; index < size && index < source.length; index++) {
            result[index] = cloneItem(source[index]);
        }
        return result;
    }

    private ItemStack cloneItem(ItemStack item) {
        return item == null ? null : item.clone();
    }

    /**
     * Layout: slots 0 to 35 mirror storage, slots 45 to 48 show armor from helmet to boots, slot
     * 49 the off hand, and the rest stay empty.
     */
    private ItemStack[] buildPreviewContents(GraveRecord record) {
        ItemStack[] contents = new ItemStack[54];
        for (int index = 0; index < record.storageContents().length && index < STORAGE_SLOTS; index++) {
            contents[index] = cloneItem(record.storageContents()[index]);
        }

        // Bottom row: armor from helmet down to boots, then the off-hand item
        contents[45] = cloneItem(record.armorContents().length > 3 ? record.armorContents()[3] : null);
        contents[46] = cloneItem(record.armorContents().length > 2 ? record.armorContents()[2] : null);
        contents[47] = cloneItem(record.armorContents().length > 1 ? record.armorContents()[1] : null);
        contents[48] = cloneItem(record.armorContents().length > 0 ? record.armorContents()[0] : null);
        contents[49] = cloneItem(record.offHand());
        return contents;
    }

    /**
     * Returns a copy, so the caller can change the amount without touching the record.
     */
    private ItemStack getRecordItemAtPreviewSlot(GraveRecord record, int rawSlot) {
        if (rawSlot >= 0 && rawSlot < STORAGE_SLOTS) {
            return cloneItem(record.storageContents()[rawSlot]);
        }

        return switch (rawSlot) {
            case 45 -> cloneItem(record.armorContents().length > 3 ? record.armorContents()[3] : null);
            case 46 -> cloneItem(record.armorContents().length > 2 ? record.armorContents()[2] : null);
            case 47 -> cloneItem(record.armorContents().length > 1 ? record.armorContents()[1] : null);
            case 48 -> cloneItem(record.armorContents().length > 0 ? record.armorContents()[0] : null);
            case 49 -> cloneItem(record.offHand());
            default -> null;
        };
    }

    /**
     * Builds a new record with copied arrays and one slot replaced; getRecordItemAtPreviewSlot
     * uses the same slot layout.
     */
    private GraveRecord setRecordItemAtPreviewSlot(GraveRecord record, int rawSlot, ItemStack replacement) {
        ItemStack[] storage = cloneFixed(record.storageContents(), STORAGE_SLOTS);
        ItemStack[] armor = cloneFixed(record.armorContents(), ARMOR_SLOTS);
        ItemStack offHand = cloneItem(record.offHand());

        if (rawSlot >= 0 && rawSlot < STORAGE_SLOTS) {
            storage[rawSlot] = cloneItem(replacement);
        } else {
            switch (rawSlot) {
                case 45 -> armor[3] = cloneItem(replacement);
                case 46 -> armor[2] = cloneItem(replacement);
                case 47 -> armor[1] = cloneItem(replacement);
                case 48 -> armor[0] = cloneItem(replacement);
                case 49 -> offHand = cloneItem(replacement);
                default -> {
                    // Slots outside the layout return the record unchanged.
                    return record;
                }
            }
        }

        return new GraveRecord(
            record.id(),
            record.ownerId(),
            record.ownerName(),
            record.baseLocation(),
            record.markerLocation(),
            storage,
            armor,
            offHand,
            record.headStyle(),
            record.deathCause(),
            record.storedExperience(),
            record.createdAtEpochSecond(),
            record.expiresAtEpochSecond()
        );
    }

    private void giveCompass(Player player, GraveRecord record) {
        // A lodestone compass pointing at the base block, named and described in the player's
        // language with the grave's block coordinates.
        ItemStack compass = new ItemStack(Material.COMPASS);
        ItemMeta rawMeta = compass.getItemMeta();
        if (rawMeta instanceof CompassMeta meta) {
            meta.setDisplayName(message(player, "grave.compass-item-name"));
            meta.setLore(List.of(
                message(player, "grave.compass-item-lore"),
                message(player, "grave.compass-item-location", Map.of(
                    "x", Integer.toString(record.baseLocation().getBlockX()),
                    "y", Integer.toString(record.baseLocation().getBlockY()),
                    "z", Integer.toString(record.baseLocation().getBlockZ())
                ))
            ));
            meta.setLodestone(record.baseLocation());
            // Untracked, so the compass points at the spot without needing a lodestone block
            // there.
            meta.setLodestoneTracked(false);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            compass.setItemMeta(meta);
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(compass);
            if (!leftovers.isEmpty()) {
                // A full inventory drops the compass at the player's feet.
                leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            }
            return;
        }
        // Without compass meta a plain compass is added and any leftover is not dropped.
        player.getInventory().addItem(compass);
    }

    /**
     * Clears every compass whose lodestone is this grave's base block, checking the full contents
     * and then the off hand separately.
     */
    private void removeMatchingCompasses(Player player, GraveRecord record) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getType() != Material.COMPASS) {
                continue;
            }

            ItemMeta meta = item.getItemMeta();
            if (meta instanceof CompassMeta compassMeta) {
                Location lodestone = compassMeta.getLodestone();
                // Matching is by block, so any compass pointing at this grave's base block is
                // removed, wherever it came from.
                if (lodestone != null && sameBlock(lodestone, record.baseLocation())) {
                    inventory.setItem(slot, null);
                }
            }
        }

        ItemStack offHand = inventory.getItemInOffHand();
        if (offHand != null && offHand.getType() == Material.COMPASS) {
            ItemMeta meta = offHand.getItemMeta();
            if (meta instanceof CompassMeta compassMeta && compassMeta.getLodestone() != null && sameBlock(compassMeta.getLodestone(), record.baseLocation())) {
                inventory.setItemInOffHand(null);
            }
        }

        player.updateInventory();
    }

    private void applyBaseBlock(Block block, String headStyle) {
        Material baseMaterial = getBaseMaterial();

        if (baseMaterial == Material.PLAYER_HEAD) {
            // Physics is off so placing the head does not update neighbours.
            block.setType(Material.PLAYER_HEAD, false);
            if (block.getState() instanceof Skull skull) {
                String textureUrl = getHeadTextureUrl(headStyle);
                // The profile id is derived from the texture URL, so every grave of one style gets
                // the same id and skin.
                PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(textureUrl.getBytes(StandardCharsets.UTF_8)));
                PlayerTextures textures = profile.getTextures();
                try {
                    textures.setSkin(new URL(textureUrl));
                    profile.setTextures(textures);
                    skull.setOwnerProfile(profile);
                } catch (MalformedURLException exception) {
                    plugin.getLogger().warning("Invalid grave head texture URL: " + exception.getMessage());
                }
                // Forces the block state update, again without physics.
                skull.update(true, false);
            }
            return;
        }

        // Other base materials are set only when the block differs, so an existing block of that
        // type is left as is.
        if (block.getType() != baseMaterial) {
            block.setType(baseMaterial, false);
        }
    }

    private void spawnParticles(GraveRecord record) {
        // Particles can be turned off entirely; the hologram still refreshes.
        if (!plugin.getConfig().getBoolean("grave.particles.enabled", true)) {
            return;
        }

        Particle particle;
        try {
            // The configured name is uppercased before lookup, so "soul_fire_flame" works; an
            // unknown name falls back to the soul fire flame particle.
            particle = Particle.valueOf(plugin.getConfig().getString("grave.particles.type", "SOUL_FIRE_FLAME").toUpperCase());
        } catch (IllegalArgumentException exception) {
            particle = Particle.SOUL_FIRE_FLAME;
        }

        // Count is at least 1 and spread and extra at least 0.
        int count = Math.max(1, plugin.getConfig().getInt("grave.particles.count", 10));
        double spread = Math.max(0.0D, plugin.getConfig().getDouble("grave.particles.spread", 0.28D));
        double extra = Math.max(0.0D, plugin.getConfig().getDouble("grave.particles.extra", 0.02D));

        Location particleLocation = record.baseLocation().clone().add(0.5D, 0.45D, 0.5D);
        particleLocation.getWorld().spawnParticle(particle, particleLocation, count, spread, 0.2D, spread, extra);
        // A second burst of soul particles slightly higher uses half the count, at least 2: count
        // 10 gives 5, count 3 gives 2.
        particleLocation.getWorld().spawnParticle(Particle.SOUL, particleLocation.clone().add(0.0D, 0.15D, 0.0D), Math.max(2, count / 2), spread * 0.7D, 0.12D, spread * 0.7D, 0.0D);
    }

    private String getHeadTextureUrl(String style) {
        // Unknown or null style names get the tombstone texture.
        return HEAD_STYLES.getOrDefault(style, HEAD_STYLES.get("tombstone"));
    }

    private String pickHeadStyle() {
        List<String> available = getConfiguredHeadStyles();
        if (available.isEmpty()) {
            return "tombstone";
        }
        // Each configured style is equally likely.
        int index = ThreadLocalRandom.current().nextInt(available.size());
        return available.get(index);
    }

    private List<String> getConfiguredHeadStyles() {
        LinkedHashSet<String> styles = new LinkedHashSet<>();

        // Entries are lowercased and kept only if they name a known style; the set removes
        // duplicates while keeping order.
        for (String configured : plugin.getConfig().getStringList("grave.head-styles")) {
            String normalized = configured.toLowerCase();
            if (HEAD_STYLES.containsKey(normalized)) {
                styles.add(normalized);
            }
        }

        // The single head-style entry is added too, so it joins the random pool alongside the
        // list.
        String fallback = plugin.getConfig().getString("grave.head-style", "tombstone");
        if (fallback != null) {
            String normalized = fallback.toLowerCase();
            if (HEAD_STYLES.containsKey(normalized)) {
                styles.add(normalized);
            }
        }

        // If nothing valid was configured the pool is just tombstone.
        if (styles.isEmpty()) {
            styles.add("tombstone");
        }

        return List.copyOf(styles);
    }

    /**
     * True when every storage and armor slot and the off hand are null or air.
     */
    private boolean isCompletelyEmpty(ItemStack[] storage, ItemStack[] armor, ItemStack offHand) {
        for (ItemStack item : storage) {
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }

        for (ItemStack item : armor) {
            if (item != null && item.getType() != Material.AIR) {
                return false;
            }
        }

        return offHand == null || offHand.getType() == Material.AIR;
    }

    /**
     * Prefers the death message without the player's name, then the killer's name, then the
     * damaging entity's custom or type name, then the last damage cause, and finally "died".
     */
    public String formatDeathCause(Player player, String deathMessage) {
        if (deathMessage != null && !deathMessage.isBlank()) {
            String stripped = stripPlayerPrefix(deathMessage, player);
            // A message that was only the player's name turns into "died" through
            // stripPlayerPrefix.
            if (!stripped.isBlank()) {
                return stripped;
            }
        }

        Player killer = player.getKiller();
        if (killer != null) {
            return "was slain by " + killer.getName();
        }

        if (player.getLastDamageCause() instanceof EntityDamageByEntityEvent entityEvent) {
            String name = entityEvent.getDamager().getName();
            String customName = entityEvent.getDamager().getCustomName();
            if (customName != null && !customName.isBlank()) {
                return "was killed by " + customName;
            }
            // The damager's name is used unless blank or "entity"; otherwise the type name is made
            // readable, so CAVE_SPIDER becomes "Cave Spider".
            return "was killed by " + prettifyName(name, entityEvent.getDamager().getType().name());
        }

        EntityDamageEvent lastDamage = player.getLastDamageCause();
        // No recorded damage cause gives the plain text "died".
        if (lastDamage == null) {
            return "died";
        }

        return formatDamageCause(lastDamage.getCause());
    }

    private String formatDamageCause(EntityDamageEvent.DamageCause cause) {
        if (cause == null) {
            return "died";
        }

        // Splits the enum name on underscores; FALLING_BLOCK gives "died from falling block",
        // since the final lowercase undoes the capitals.
        String[] parts = cause.name().toLowerCase().split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return "died from " + builder.toString().toLowerCase();
    }

    private String message(Player player, String key) {
        return plugin.getLanguageManager().getMessage(player, key);
    }

    private String message(Player player, String key, Map<String, String> replacements) {
        return plugin.getLanguageManager().format(player, key, replacements);
    }

    /**
     * Looks up the message in the given language and replaces each %key% placeholder, so %player%
     * becomes the owner name.
     */
    private String message(String language, String key, Map<String, String> replacements) {
        String message = plugin.getLanguageManager().getMessage(language, key);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return message;
    }

    private String prettifyName(String fallbackName, String enumName) {
        // A usable name is returned as is; only blank names or "entity" fall through to the enum
        // name.
        if (fallbackName != null && !fallbackName.isBlank() && !"entity".equalsIgnoreCase(fallbackName)) {
            return fallbackName;
        }

        String[] parts = enumName.toLowerCase().split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    /**
     * Tries the display name, then the plain name: a message starting with the name and a space
     * loses that prefix, and a message equal to the name becomes "died".
     */
    private String stripPlayerPrefix(String deathMessage, Player player) {
        String[] prefixes = {
            player.getDisplayName(),
            player.getName()
        };

        for (String prefix : prefixes) {
            if (prefix == null || prefix.isBlank()) {
                continue;
            }
            if (deathMessage.startsWith(prefix + " ")) {
                return deathMessage.substring(prefix.length()).trim();
            }
            if (deathMessage.equals(prefix)) {
                return "died";
            }
        }

        // Messages that do not start with either name are returned unchanged.
        return deathMessage;
    }
}
