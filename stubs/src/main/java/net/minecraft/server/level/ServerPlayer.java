// Stand-in for Minecraft's ServerPlayer: a player online, its permission level, what it was sent and what it does to blocks.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayer {
    public final List<Component> messages = new ArrayList<>();
    private final MinecraftServer server;
    private final GameProfile gameProfile;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile, int permissionLevel) {
        this.server = server;
        this.gameProfile = gameProfile;
        this.permissionLevel = permissionLevel;
    }

    public UUID getUUID() {
        return gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Level level() {
        return server.overworld();
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel, messages);
    }

    /** The block is set, then its placing is posted. */
    public void placeBlock(BlockPos pos, BlockState state) {
        server.overworld().setBlock(pos, state);
        // Cancelling is ignored here; NeoForge undoes a cancelled placing.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(this, server.overworld(), pos, state));
    }

    public void useItemOn(BlockPos pos) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(this, pos));
    }

    /** With no sign at pos the player places this one, else right-clicks the sign there; then that side's text is set. */
    public void writeSign(BlockPos pos, BlockState sign, boolean front, String... lines) {
        if (server.overworld().getBlockEntity(pos) instanceof SignBlockEntity) {
            useItemOn(pos);
        } else {
            placeBlock(pos, sign);
        }
        ((SignBlockEntity) server.overworld().getBlockEntity(pos)).setText(new SignText(lines), front);
    }

    /** The breaking is posted, then the block is gone. */
    public void destroyBlock(BlockPos pos) {
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(server.overworld(), pos, server.overworld().getBlockState(pos)));
        // Removed even after a cancelled break event, unlike NeoForge, which then keeps the block.
        server.overworld().removeBlock(pos);
    }
}
