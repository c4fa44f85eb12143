// Stand-in for the Paper server API, written for this project.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.profile.PlayerProfile;

/**
 * A flat world held in memory: solid ground up to y 63 and air above, unless a block was set.
 */
public class World {
    public static final int GROUND_Y = 63;
    private static final int TOP_Y = 319;

    public enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }

    private final String name;
    private final Environment environment;
    private final Map<String, Material> blocks = new HashMap<>();
    private final Map<String, PlayerProfile> skullProfiles = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Particle, Integer> spawnedParticles = new EnumMap<>(Particle.class);

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /**
     * Never searches below y 63, so air set there is still returned, unlike Bukkit, which looks
     * down to the highest non-air block at any height.
     */
    public Block getHighestBlockAt(int x, int z) {
        int y = TOP_Y;
        while (y > GROUND_Y && getType(x, y, z) == Material.AIR) {
            y--;
        }
        return getBlockAt(x, y, z);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type == EntityType.ARMOR_STAND ? new ArmorStand(location) : new Entity(type, location);
        entities.add(entity);
        return entity;
    }

    /**
     * Places the item exactly at the location, unlike Bukkit, which adds a small random offset.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        Item dropped = new Item(location, item);
        entities.add(dropped);
        return dropped;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        spawnedParticles.merge(particle, count, Integer::sum);
    }

    /**
     * Entities whose position lies within radius on every axis of the location.
     */
    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location location, double radius) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (type.isInstance(entity)
                    && Math.abs(at.getX() - location.getX()) <= radius
                    && Math.abs(at.getY() - location.getY()) <= radius
                    && Math.abs(at.getZ() - location.getZ()) <= radius) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /**
     * Returns the live list, so adding or removing through it changes the world, unlike Bukkit,
     * which returns a new list.
     */
    public List<Entity> getEntities() {
        return entities;
    }

    /**
     * How many particles of the kind were spawned so far; the stand-in draws none.
     */
    public int getSpawnedParticles(Particle particle) {
        return spawnedParticles.getOrDefault(particle, 0);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), y <= GROUND_Y ? Material.GRASS_BLOCK : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(key(x, y, z), type);
        skullProfiles.remove(key(x, y, z));
    }

    public PlayerProfile getSkullProfile(int x, int y, int z) {
        return skullProfiles.get(key(x, y, z));
    }

    public void setSkullProfile(int x, int y, int z, PlayerProfile profile) {
        skullProfiles.put(key(x, y, z), profile);
    }

    private static String key(int x, int y, int z) {
        return x + " " + y + " " + z;
    }
}
