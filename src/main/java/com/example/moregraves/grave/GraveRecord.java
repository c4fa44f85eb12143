/*
 * Holds one grave's data: owner, block and marker positions, saved inventory parts, experience,
 * head style, death cause, and creation and expiry times in epoch seconds.
 */
package com.example.moregraves.grave;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public record GraveRecord(
    UUID id,
    UUID ownerId,
    String ownerName,
    Location baseLocation,
    Location markerLocation,
    ItemStack[] storageContents,
    ItemStack[] armorContents,
    ItemStack offHand,
    String headStyle,
    String deathCause,
    int storedExperience,
    long createdAtEpochSecond,
    long expiresAtEpochSecond
) {
}
