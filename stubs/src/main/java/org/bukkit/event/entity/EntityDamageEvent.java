// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, this event carries no damage amount and cannot be cancelled.
 */
public class EntityDamageEvent extends Event {
    public enum DamageCause {
        ENTITY_ATTACK,
        ENTITY_EXPLOSION,
        FALL,
        LAVA,
        VOID
    }

    private final Entity entity;
    private final DamageCause cause;

    public EntityDamageEvent(Entity damagee, DamageCause cause) {
        this.entity = damagee;
        this.cause = cause;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }
}
