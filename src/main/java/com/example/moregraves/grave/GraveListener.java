/*
 * Turns server events into calls on GraveManager and uses each boolean or Optional answer only to
 * decide whether to cancel the event or strip the vanilla drops. Deaths create graves, and
 * respawns queue the compass hand-out. Right-clicks restore a grave or open its preview, and block
 * breaks are rerouted through the manager. Clicks, drags and closes on the preview inventory go
 * back to the manager, which recognises its own previews. The listener keeps no state besides the
 * plugin, which it needs only to schedule the respawn task, and the manager.
 */
package com.example.moregraves.grave;

import com.example.moregraves.MoreGravesPlugin;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Passes the server's events on to GraveManager; every rule lives there.
 */
public final class GraveListener implements Listener {
    private final MoreGravesPlugin plugin;
    private final GraveManager graveManager;

    public GraveListener(MoreGravesPlugin plugin, GraveManager graveManager) {
        this.plugin = plugin;
        this.graveManager = graveManager;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        String deathCause = graveManager.formatDeathCause(player, event.getDeathMessage());
        // Drops and dropped experience are cleared only when createGrave reports success, so a
        // death that yields no grave still scatters items and orbs the usual way.
        if (graveManager.createGrave(player, player.getLocation(), deathCause, event.getDroppedExp())) {
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    /**
     * One tick later, so the compass lands in the respawned inventory.
     */
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTask(plugin, () -> graveManager.givePendingCompass(player));
    }

    /**
     * Only the main hand counts, so one click does not act twice.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Left clicks and clicks in the air pass straight through. The null check also guards the
        // getClickedBlock call below.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND || event.getClickedBlock() == null) {
            return;
        }

        Player player = event.getPlayer();
        Location location = event.getClickedBlock().getLocation();
        // Sneaking opens the preview and a plain click restores at once. Cancelling only when the
        // manager handled the click leaves clicks on ordinary blocks untouched.
        boolean handled = player.isSneaking()
            ? graveManager.openGravePreview(player, location)
            : graveManager.restoreGrave(player, location);
        if (handled) {
            event.setCancelled(true);
        }
    }

    /**
     * The server never breaks a grave block itself; breakGrave clears it after dropping the items.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Optional<GraveRecord> grave = graveManager.getByLocation(event.getBlock().getLocation());
        if (grave.isEmpty()) {
            return;
        }

        // Cancelled before the permission check, so a refused player cannot remove the block
        // either.
        event.setCancelled(true);
        if (graveManager.canOpen(event.getPlayer(), grave.get())) {
            graveManager.breakGrave(event.getBlock().getLocation());
        } else {
            graveManager.notifyDenied(event.getPlayer());
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // handlePreviewClick both recognises the preview and decides whether the click is
        // consumed. It receives the raw slot, which counts the top inventory's slots first and the
        // player's own slots after them.
        if (event.getWhoClicked() instanceof Player player
                && graveManager.handlePreviewClick(player, event.getClickedInventory(), event.getView().getTopInventory(), event.getRawSlot(), event.getClick())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Any drag with a preview on top is cancelled outright, whichever slots it covers.
        if (event.getWhoClicked() instanceof Player player && graveManager.isPreviewTopInventory(player, event.getView().getTopInventory())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Every close reaches the manager; handlePreviewClose itself checks whether the inventory
        // was one of its previews.
        if (event.getPlayer() instanceof Player player) {
            graveManager.handlePreviewClose(player, event.getInventory());
        }
    }
}
