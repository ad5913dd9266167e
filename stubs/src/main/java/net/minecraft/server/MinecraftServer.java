// Stand-in for Minecraft's server: its overworld, players, console and command dispatcher; it posts the game's events.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    public final List<Component> consoleMessages = new ArrayList<>();
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Starts on the saved data of a world (empty for a new one); the mods register their commands. */
    public MinecraftServer(Map<String, CompoundTag> savedData) {
        overworld = new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(savedData));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        // Only the overworld exists, so the nether and end keys give null here.
        return overworld.dimension().equals(dimension) ? overworld : null;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** The console's command source, at permission level 4. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, consoleMessages);
    }

    public ServerPlayer join(String name, int permissionLevel) {
        // Hashes the bare name, unlike Minecraft's offline UUID, which hashes "OfflinePlayer:"
        // plus the name.
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, new GameProfile(uuid, name), permissionLevel);
        playerList.getPlayers().add(player);
        return player;
    }

    public void tickServer() {
        // Only Post is posted, with no Pre before it, and no level is ticked.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
