// Stand-in for the Paper server API, written for this project.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * A view of one position of a world; the world holds the type.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type, boolean applyPhysics) {
        world.setType(x, y, z, type);
    }

    /**
     * A snapshot of the block: a Skull for a head, which keeps its owner profile.
     */
    public BlockState getState() {
        Material type = getType();
        if (type == Material.PLAYER_HEAD || type == Material.WITHER_SKELETON_SKULL) {
            return new Skull(this, world.getSkullProfile(x, y, z));
        }
        return new BlockState(this);
    }

    public boolean isEmpty() {
        return getType() == Material.AIR;
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
