// Stand-in for Minecraft's SignText: the four lines on one side of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

public class SignText {
    private final Component[] messages = new Component[4];

    /** Lines left out are empty. */
    public SignText(String... lines) {
        for (int i = 0; i < messages.length; i++) {
            messages[i] = Component.literal(i < lines.length ? lines[i] : "");
        }
    }

    /**
     * filtered is ignored; Minecraft returns the filtered line when it is true.
     */
    public Component getMessage(int line, boolean filtered) {
        return messages[line];
    }
}
