// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * A copy of the meta, a CompassMeta for a compass; null for air.
     */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        if (type == Material.AIR) {
            return null;
        }
        return type == Material.COMPASS ? new CompassMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        // Always true here; Bukkit answers false when the meta does not suit the item's type.
        return true;
    }

    /**
     * Stacks merge only when they have the same type and neither has meta.
     */
    public boolean isSimilar(ItemStack other) {
        // Bukkit also merges stacks whose metas are equal; here any meta at all blocks merging.
        return other != null && other.type == type && other.meta == null && meta == null;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /**
     * Type, amount, and the display name and lore of the meta.
     */
    public Map<String, Object> serialize() {
        // Bukkit writes the amount only when it is not 1 and nests name and lore in a meta entry.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta != null && meta.getDisplayName() != null) {
            map.put("name", meta.getDisplayName());
        }
        if (meta != null && meta.getLore() != null) {
            map.put("lore", meta.getLore());
        }
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.getOrDefault("amount", 1)).intValue());
        if (map.containsKey("name") || map.containsKey("lore")) {
            ItemMeta itemMeta = item.getItemMeta();
            itemMeta.setDisplayName((String) map.get("name"));
            itemMeta.setLore(map.get("lore") instanceof List<?> lore ? lore.stream().map(String::valueOf).toList() : null);
            item.setItemMeta(itemMeta);
        }
        return item;
    }

    @Override
    public String toString() {
        String name = meta == null || meta.getDisplayName() == null ? "" : " \"" + meta.getDisplayName() + "\"";
        return type + " x" + amount + name;
    }
}
