// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND,
    ITEM,
    EXPERIENCE_ORB,
    PLAYER,
    ZOMBIE
}
