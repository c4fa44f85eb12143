// Stand-in for the Paper server API, written for this project.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Block block;
    private final Material type;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Writes the snapshot's type back to the block when it still has that type, or always when
     * forced.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type && !force) {
            return false;
        }
        block.setType(type, applyPhysics);
        return true;
    }
}
