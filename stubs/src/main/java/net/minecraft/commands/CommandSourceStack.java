// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), at which permission level.
package net.minecraft.commands;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final List<Component> inbox;

    /** A player's source when player is set, else the console's; answers go to inbox. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, List<Component> inbox) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.inbox = inbox;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The player running the command, or null for the console. */
    public Object getEntity() {
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendFailure(Component message) {
        inbox.add(message);
    }

    /** Answers this source; a broadcast also tells the other operators online and the console. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component answer = message.get();
        inbox.add(answer);
        if (!broadcastToAdmins) {
            return;
        }
        String name = player == null ? "Server" : player.getGameProfile().getName();
        Component notice = Component.literal("[" + name + ": " + answer.getString() + "]");
        // No game rule is read, where Minecraft needs sendCommandFeedback for players and
        // logAdminCommands for the console.
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other != player && other.createCommandSourceStack().hasPermission(2)) {
                other.sendSystemMessage(notice);
            }
        }
        if (player != null) {
            server.consoleMessages.add(notice);
        }
    }
}
