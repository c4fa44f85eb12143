// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.Location;

/**
 * Nothing is drawn here, so being visible, a marker or small changes nothing.
 */
public class ArmorStand extends Entity {
    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location);
    }

    public void setVisible(boolean visible) {
    }

    public void setMarker(boolean marker) {
    }

    public void setSmall(boolean small) {
    }
}
