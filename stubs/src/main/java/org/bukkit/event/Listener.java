// Stand-in for the Paper server API, written for this project.
package org.bukkit.event;

public interface Listener {
}
