// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops;
    private final String deathMessage;
    private int droppedExp;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        this.player = player;
        this.drops = drops;
        this.droppedExp = droppedExp;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return player;
    }

    /**
     * What stays in this list falls where the player died.
     */
    public List<ItemStack> getDrops() {
        return drops;
    }

    public int getDroppedExp() {
        return droppedExp;
    }

    public void setDroppedExp(int exp) {
        this.droppedExp = exp;
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
