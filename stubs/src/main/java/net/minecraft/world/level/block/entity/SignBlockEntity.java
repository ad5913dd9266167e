// Stand-in for Minecraft's SignBlockEntity: a sign's front and back text and the player who may still edit it.
package net.minecraft.world.level.block.entity;

import java.util.UUID;

public class SignBlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private UUID playerWhoMayEdit;

    /**
     * Only stores the text; Minecraft also marks the sign changed.
     */
    public void setText(SignText text, boolean front) {
        if (front) {
            frontText = text;
        } else {
            backText = text;
        }
    }

    public SignText getFrontText() {
        return frontText;
    }

    public SignText getBackText() {
        return backText;
    }

    public void setAllowedPlayerEditor(UUID player) {
        playerWhoMayEdit = player;
    }

    public UUID getPlayerWhoMayEdit() {
        return playerWhoMayEdit;
    }
}
