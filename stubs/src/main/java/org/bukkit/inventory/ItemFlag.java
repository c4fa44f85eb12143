// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES
}
