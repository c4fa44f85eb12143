// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public class CompassMeta extends ItemMeta {
    private Location lodestone;
    private boolean lodestoneTracked;

    public Location getLodestone() {
        return lodestone == null ? null : lodestone.clone();
    }

    public void setLodestone(Location lodestone) {
        this.lodestone = lodestone == null ? null : lodestone.clone();
    }

    public boolean isLodestoneTracked() {
        return lodestoneTracked;
    }

    public void setLodestoneTracked(boolean tracked) {
        this.lodestoneTracked = tracked;
    }
}
