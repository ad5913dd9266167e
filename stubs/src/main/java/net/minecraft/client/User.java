// Stand-in for Minecraft's User: the client's player name.
package net.minecraft.client;

public record User(String name) {
    public String getName() {
        return name;
    }
}
