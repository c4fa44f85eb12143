// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT,
    RIGHT;

    public boolean isRightClick() {
        return this == RIGHT;
    }
}
