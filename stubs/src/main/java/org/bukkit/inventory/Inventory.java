// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;

/**
 * Slots of item stacks, at most 64 items a stack; air is an empty slot. Two inventories are equal
 * only when they are the same one.
 */
public class Inventory {
    /**
     * Every type stacks to 64 here; Bukkit caps a stack at the item's own size, such as 16 ender
     * pearls or one sword.
     */
    private static final int MAX_STACK = 64;
    private final InventoryHolder holder;
    private final ItemStack[] contents;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int index) {
        return contents[index];
    }

    public void setItem(int index, ItemStack item) {
        contents[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    /**
     * Fills matching stacks first, then empty slots. Answers what did not fit, by argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int remaining = items[index].getAmount();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < getAddableSlots() && remaining > 0; slot++) {
                    ItemStack present = contents[slot];
                    if (pass == 0 && items[index].isSimilar(present) && present.getAmount() < MAX_STACK) {
                        int moved = Math.min(remaining, MAX_STACK - present.getAmount());
                        present.setAmount(present.getAmount() + moved);
                        remaining -= moved;
                    } else if (pass == 1 && present == null) {
                        int moved = Math.min(remaining, MAX_STACK);
                        contents[slot] = items[index].clone();
                        contents[slot].setAmount(moved);
                        remaining -= moved;
                    }
                }
            }
            if (remaining > 0) {
                ItemStack leftover = items[index].clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }

    public void clear() {
        Arrays.fill(contents, null);
    }

    protected int getAddableSlots() {
        return contents.length;
    }
}
