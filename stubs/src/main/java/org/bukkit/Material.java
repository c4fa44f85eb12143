// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true, false),
    STONE(true, true),
    GRASS_BLOCK(true, true),
    DIRT(true, true),
    COBBLESTONE(true, true),
    STONE_BRICK_WALL(true, true),
    PLAYER_HEAD(true, true),
    WITHER_SKELETON_SKULL(true, true),
    TORCH(true, false),
    LAVA(true, false),
    WATER(true, false),
    FIRE(true, false),
    SOUL_FIRE(true, false),
    COMPASS(false, false),
    DIAMOND(false, false),
    DIAMOND_SWORD(false, false),
    DIAMOND_HELMET(false, false),
    DIAMOND_BOOTS(false, false),
    SHIELD(false, false),
    BREAD(false, false);

    private final boolean block;
    private final boolean solid;

    Material(boolean block, boolean solid) {
        this.block = block;
        this.solid = solid;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isSolid() {
        return solid;
    }

    /**
     * Accepts any case and an optional minecraft: prefix; null when no material has the name.
     */
    public static Material matchMaterial(String name) {
        // Strips MINECRAFT: anywhere and turns only single spaces into underscores, unlike Bukkit,
        // which strips only a leading prefix and also drops other non-word characters.
        String normalized = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(normalized)) {
                return material;
            }
        }
        return null;
    }
}
