// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * An entity of the in-memory world. There is no physics, so gravity, velocity, invulnerability
 * and persistence change nothing here.
 */
public class Entity {
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private String customName;
    private boolean customNameVisible;

    public Entity(UUID uniqueId, EntityType type, Location location) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.location = location.clone();
    }

    public Entity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public String getName() {
        // Without a custom name this gives the enum constant in lower case, such as armor_stand;
        // Bukkit gives a readable type name instead.
        return customName != null ? customName : type.name().toLowerCase();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        this.location = target.clone();
        return true;
    }

    public void remove() {
        getWorld().getEntities().remove(this);
    }

    public void setVelocity(Vector velocity) {
    }

    public void setGravity(boolean gravity) {
    }

    public void setInvulnerable(boolean invulnerable) {
    }

    public void setPersistent(boolean persistent) {
    }
}
