// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends Entity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private InventoryView openView;

    public HumanEntity(UUID uniqueId, EntityType type, Location location) {
        super(uniqueId, type, location);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Any view already open is closed first, as a client does.
     */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, inventory, this);
        return openView;
    }

    /**
     * The view the entity has open beside its own inventory, or null.
     */
    public InventoryView getOpenInventory() {
        return openView;
    }

    public void closeInventory() {
        InventoryView closing = openView;
        if (closing != null) {
            openView = null;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }
}
