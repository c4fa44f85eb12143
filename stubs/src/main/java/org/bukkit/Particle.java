// Stand-in for the Paper server API, written for this project.
package org.bukkit;

public enum Particle {
    SOUL_FIRE_FLAME,
    SOUL,
    FLAME
}
