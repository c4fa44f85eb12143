// Stand-in for the Paper server API, written for this project.
package org.bukkit.block;

import org.bukkit.profile.PlayerProfile;

public class Skull extends BlockState {
    private PlayerProfile ownerProfile;

    public Skull(Block block, PlayerProfile ownerProfile) {
        super(block);
        this.ownerProfile = ownerProfile;
    }

    public PlayerProfile getOwnerProfile() {
        return ownerProfile;
    }

    public void setOwnerProfile(PlayerProfile profile) {
        this.ownerProfile = profile;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) {
            return false;
        }
        Block block = getBlock();
        block.getWorld().setSkullProfile(block.getX(), block.getY(), block.getZ(), ownerProfile);
        return true;
    }
}
