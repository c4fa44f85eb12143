// Stand-in for the Paper server API, written for this project.
package org.bukkit.profile;

import java.util.UUID;

public class PlayerProfile {
    private final UUID uniqueId;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * A copy: changes count once they are set back with setTextures.
     */
    public PlayerTextures getTextures() {
        PlayerTextures copy = new PlayerTextures();
        copy.setSkin(textures.getSkin());
        return copy;
    }

    public void setTextures(PlayerTextures textures) {
        this.textures = textures;
    }
}
