/*
 * Main mod entry point for the server logic. It registers the config, adds the bluemap-hide,
 * bluemap-show and bluemap-marks commands, and forwards sign place, right-click and break events
 * plus each server tick to SignPoiService. The visibility commands act on the caller or on a named
 * online player and pass through BlueMapVisibilityService. Command handlers return 1 on success
 * and 0 on failure, and they report to the source with chat messages.
 */
package soltano.hmbm;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.SignBlock;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(HMBM.MODID)
public class HMBM {
    public static final String MODID = "hmbm";
    public static final Logger LOGGER = LogUtils.getLogger();

    public HMBM(IEventBus modEventBus, ModContainer modContainer) {
        NeoForge.EVENT_BUS.register(this);
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    /**
     * bluemap-marks with no subcommand runs the same help handler as bluemap-marks help; only
     * force_update needs permission level 2.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(registerVisibilityCommand("bluemap-hide", false));
        event.getDispatcher().register(registerVisibilityCommand("bluemap-show", true));
        event.getDispatcher().register(
                literal("bluemap-marks")
                        .then(literal("force_update")
                                .requires(HMBM::canManageOthers)
                                .executes(ctx -> executeMarksForceUpdate(ctx.getSource())))
                        .then(literal("help")
                                .executes(ctx -> executeMarksHelp(ctx.getSource())))
                        .executes(ctx -> executeMarksHelp(ctx.getSource()))
        );
    }

    /**
     * Acts only when a server player places any SignBlock subclass on a server level; other
     * placements, including ones by non-player entities, are ignored.
     */
    @SubscribeEvent
    public void onSignPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getPlacedBlock().getBlock() instanceof SignBlock)) {
            return;
        }
        SignPoiService.scheduleSignRescan(player, level, event.getPos());
    }

    /**
     * RightClickBlock fires on both logical sides, so the ServerPlayer check keeps this to the
     * server. The block is looked up from the clicked position because the event carries no block
     * state.
     */
    @SubscribeEvent
    public void onSignRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (!(level.getBlockState(event.getPos()).getBlock() instanceof SignBlock)) {
            return;
        }
        SignPoiService.scheduleSignRescan(player, level, event.getPos());
    }

    /**
     * Uses the event's state, which is the sign being broken, because the block at the position
     * may already have changed. No player check is made, so any break of a sign removes its POI.
     */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getState().getBlock() instanceof SignBlock)) {
            return;
        }
        SignPoiService.removeSignPoi(level, event.getPos());
    }

    /**
     * Post fires after the server has finished each tick, so SignPoiService.tick is called once
     * per tick.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        SignPoiService.tick(event.getServer());
    }

    /**
     * Builds one command: with no argument it targets the caller, and with a word argument it
     * targets that player. word() stops at spaces, which suits player names, and the suggestions
     * list every online player.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> registerVisibilityCommand(String commandName, boolean visible) {
        LiteralArgumentBuilder<CommandSourceStack> root = literal(commandName)
                .requires(HMBM::canUseSelfCommand)
                .executes(ctx -> executeSelf(ctx.getSource(), visible));

        root.then(argument("player", StringArgumentType.word())
                .requires(HMBM::canManageOthers)
                .suggests((context, builder) -> {
                    for (ServerPlayer player : context.getSource().getServer().getPlayerList().getPlayers()) {
                        builder.suggest(player.getGameProfile().getName());
                    }
                    return builder.buildFuture();
                })
                .executes(ctx -> executeTarget(ctx.getSource(), StringArgumentType.getString(ctx, "player"), visible)));

        return root;
    }

    /**
     * Example: with only-op false this is true for everyone; with only-op true the source needs
     * permission level 2.
     */
    private static boolean canUseSelfCommand(CommandSourceStack source) {
        return !Config.ONLY_OP.get() || source.hasPermission(2);
    }

    private static boolean canManageOthers(CommandSourceStack source) {
        return source.hasPermission(2);
    }

    /**
     * A console or command block has no ServerPlayer entity, so the no-argument form fails for it
     * and returns 0.
     */
    private static int executeSelf(CommandSourceStack source, boolean visible) {
        if (source.getEntity() instanceof ServerPlayer sourcePlayer) {
            return setVisibility(source, sourcePlayer, visible);
        }

        source.sendFailure(Component.literal("Only players can use this command without arguments."));
        return 0;
    }

    /**
     * Only online players can be found, so an offline player's visibility cannot be changed here.
     */
    private static int executeTarget(CommandSourceStack source, String playerName, boolean visible) {
        ServerPlayer targetPlayer = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (targetPlayer == null) {
            source.sendFailure(Component.literal("Player '" + playerName + "' is not online."));
            return 0;
        }

        return setVisibility(source, targetPlayer, visible);
    }

    /**
     * Any false from the service is reported as the API being unavailable, including a caught
     * exception. Changes to another player are sent with logging on so other operators see them,
     * while a self change is shown only to the caller.
     */
    private static int setVisibility(CommandSourceStack source, ServerPlayer targetPlayer, boolean visible) {
        boolean success = BlueMapVisibilityService.setVisible(targetPlayer.getUUID(), visible);
        if (!success) {
            source.sendFailure(Component.literal("BlueMap API is unavailable."));
            return 0;
        }

        String targetName = targetPlayer.getGameProfile().getName();
        if (source.getEntity() instanceof ServerPlayer sourcePlayer && sourcePlayer.getUUID().equals(targetPlayer.getUUID())) {
            source.sendSuccess(() -> Component.literal(visible
                    ? "Your BlueMap visibility is now enabled."
                    : "You are now hidden from BlueMap."), false);
        } else {
            source.sendSuccess(() -> Component.literal((visible ? "Shown " : "Hidden ") + targetName + " on BlueMap."), true);
        }

        return 1;
    }

    /**
     * Prints one line per configured style with its index, for example "style_0 - compass_00.png"
     * with the default list.
     */
    private static int executeMarksHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("BlueMap mark styles:"), false);
        List<String> styles = SignPoiService.getConfiguredStyleFileNames();
        if (styles.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No configured styles."), false);
        } else {
            for (int i = 0; i < styles.size(); i++) {
                final int idx = i;
                final String name = styles.get(i);
                source.sendSuccess(() -> Component.literal("style_" + idx + " - " + name), false);
            }
        }
        source.sendSuccess(() -> Component.literal("Use first line on sign: [poi]:style_X"), false);
        source.sendSuccess(() -> Component.literal("POI assets folder: " + Config.SIGN_POI_ASSETS_DIRECTORY.get()), false);
        source.sendSuccess(() -> Component.literal("Wool block below sign tints selected POI icon color."), false);
        return 1;
    }

    /**
     * A negative count is the signal that the BlueMap API could not be reached; zero still counts
     * as success.
     */
    private static int executeMarksForceUpdate(CommandSourceStack source) {
        int count = SignPoiService.forceUpdateNow(source.getServer());
        if (count < 0) {
            source.sendFailure(Component.literal("BlueMap API is unavailable right now."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Force update completed. Synced " + count + " POI entries."), true);
        return 1;
    }
}
