// Stand-in for Minecraft's Component: a chat text, literal or a translation key (no language is loaded, so a key reads as itself).
package net.minecraft.network.chat;

public record Component(String text, boolean translatable) {
    public static Component literal(String text) {
        return new Component(text, false);
    }

    public static Component translatable(String key) {
        return new Component(key, true);
    }

    public String getString() {
        return text;
    }
}
