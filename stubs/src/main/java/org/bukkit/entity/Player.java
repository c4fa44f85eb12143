// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * An operator has every permission, anyone else none. Messages are printed and kept.
 */
public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final List<String> receivedMessages = new ArrayList<>();
    private boolean op;
    private boolean online;
    private boolean sneaking;
    private int totalExperience;

    public Player(UUID uniqueId, String name, Location location) {
        super(uniqueId, EntityType.PLAYER, location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Always the login name in this stub; Bukkit lets the display name be changed.
     */
    public String getDisplayName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        receivedMessages.add(message);
        Server.print("[to " + name + "] " + message);
    }

    public List<String> getReceivedMessages() {
        return receivedMessages;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public void updateInventory() {
    }

    public void giveExp(int amount) {
        // Only the total grows here; Bukkit's giveExp also raises the player's level and progress
        // toward the next one.
        totalExperience += amount;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int experience) {
        this.totalExperience = experience;
    }

    /**
     * Deaths in the stand-in come from the console, with no killer and no damage event.
     */
    public Player getKiller() {
        return null;
    }

    public EntityDamageEvent getLastDamageCause() {
        return null;
    }
}
