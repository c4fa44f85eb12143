// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/**
 * Slots 0-35 are storage, 36-39 armor from boots to helmet, 40 the off hand. Items are added to
 * storage only.
 */
public class PlayerInventory extends Inventory {
    private static final int STORAGE = 36;
    private static final int ARMOR = 4;
    private static final int OFF_HAND = 40;

    public PlayerInventory(HumanEntity holder) {
        super(holder, 41, "Inventory");
    }

    public ItemStack[] getStorageContents() {
        return slice(0, STORAGE);
    }

    public void setStorageContents(ItemStack[] items) {
        fill(0, STORAGE, items);
    }

    public ItemStack[] getArmorContents() {
        return slice(STORAGE, ARMOR);
    }

    public void setArmorContents(ItemStack[] items) {
        fill(STORAGE, ARMOR, items);
    }

    /**
     * Air when the hand is empty, never null.
     */
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    protected int getAddableSlots() {
        return STORAGE;
    }

    private ItemStack[] slice(int from, int length) {
        ItemStack[] items = new ItemStack[length];
        for (int index = 0; index < length; index++) {
            items[index] = getItem(from + index);
        }
        return items;
    }

    private void fill(int from, int length, ItemStack[] items) {
        for (int index = 0; index < length; index++) {
            setItem(from + index, index < items.length ? items[index] : null);
        }
    }
}
