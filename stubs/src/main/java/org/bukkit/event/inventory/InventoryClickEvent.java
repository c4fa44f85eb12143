// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Raw slots count through the top inventory first, then the player's 36 storage slots.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    /**
     * Null for a slot outside both inventories.
     */
    public Inventory getClickedInventory() {
        int topSize = getView().getTopInventory().getSize();
        if (rawSlot < 0 || rawSlot >= topSize + 36) {
            return null;
        }
        return rawSlot < topSize ? getView().getTopInventory() : getView().getBottomInventory();
    }
}
