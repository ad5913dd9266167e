/*
 * Exercises the HMBM mod against a simulated server. Each test starts a fresh MinecraftServer with
 * Alex at permission level 2 and Steve at level 0, registers a BlueMap API over a temporary web
 * root, and ticks once. Tests drive the mod through chat commands sent to the server's dispatcher
 * and through signs that players write. They then advance ticks and read back POI markers from the
 * first map's "hmbm_sign_poi" marker set, and entries from the mod's saved data. HMBM and the red
 * wool block are set up once per class; BlueMap and the four changed config values are reset after
 * every test.
 */
package soltano.hmbm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.WebApp;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HMBMTest {
    /**
     * RED_WOOL is a plain Block that becomes minecraft:red_wool only through the registration in
     * load(); signs placed on it get wool-based icons in iconFollowsTheFallbackOrder.
     */
    private static final BlockState SIGN = new BlockState(new SignBlock());
    private static final BlockState RED_WOOL = new BlockState(new Block());
    /**
     * Marker ids embed the block coordinates, so AT gives "front_0_64_0" and OTHER gives
     * "front_8_64_8".
     */
    private static final BlockPos AT = new BlockPos(0, 64, 0);
    private static final BlockPos OTHER = new BlockPos(8, 64, 8);

    /**
     * A new folder for each test, used as BlueMap's web root; the mod's icons land under
     * assets/hmbm-poi inside it.
     */
    @TempDir
    Path webRoot;
    private MinecraftServer server;
    private ServerPlayer alex;
    private ServerPlayer steve;

    @BeforeAll
    static void load() {
        // The instance is not kept; the tests rely only on what constructing it sets up.
        new HMBM(BusBuilder.builder().build(), new ModContainer(HMBM.MODID));
        BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace("red_wool"), RED_WOOL.getBlock());
    }

    @BeforeEach
    void startServer() {
        // An empty map is empty saved data, so every test starts with no POIs;
        // savedPoisComeBackOnANewServer passes real saved data instead.
        server = new MinecraftServer(Map.of());
        // The tests depend on Alex passing operator-only checks that Steve fails.
        alex = server.join("Alex", 2);
        steve = server.join("Steve", 0);
        // BlueMap is registered before the first tick so that whatever the mod does on that tick
        // can see the API.
        startBlueMap(webRoot);
        server.tickServer();
    }

    @AfterEach
    void resetConfig() {
        // The API instance is static, so it must be cleared before the next test registers its
        // own.
        BlueMapAPI.unregisterInstance();
        // Config values are static and outlive a test, so the four values that tests change are
        // put back to their defaults.
        for (ModConfigSpec.ConfigValue<?> value : List.of(Config.ONLY_OP, Config.SIGN_POI_PLAYER_LIMIT, Config.SIGN_POI_STYLE_ASSETS, Config.DEFAULT_POI_ASSET)) {
            reset(value);
        }
    }

    @Test
    void hideAndShowSetVisibilityOnTheWebMap() throws Exception {
        WebApp webApp = BlueMapAPI.getInstance().orElseThrow().getWebApp();
        assertEquals("You are now hidden from BlueMap.", execute(steve, "bluemap-hide"));
        assertFalse(webApp.getPlayerVisibility(steve.getUUID()));
        assertEquals("Your BlueMap visibility is now enabled.", execute(steve, "bluemap-show"));
        assertTrue(webApp.getPlayerVisibility(steve.getUUID()));

        // Completing after "bluemap-hide " lists the online players for an operator, which lets
        // Alex then hide Steve by name.
        assertEquals(List.of("Alex", "Steve"), server.getDispatcher().getCompletionSuggestions("bluemap-hide ", alex.createCommandSourceStack()).join().texts());
        assertEquals("Hidden Steve on BlueMap.", execute(alex, "bluemap-hide Steve"));
        assertFalse(webApp.getPlayerVisibility(steve.getUUID()));
    }

    @Test
    void visibilityCommandsRefuseWhatTheyCannotDo() throws Exception {
        // An unknown name gets a reply rather than an exception. Steve naming another player
        // throws, because the dispatcher treats a node whose requirement he fails as absent.
        assertEquals("Player 'Nobody' is not online.", execute(alex, "bluemap-hide Nobody"));
        // The console is not a player, so the bare form answers on the console instead of
        // throwing.
        server.getDispatcher().execute("bluemap-hide", server.createCommandSourceStack());
        assertEquals("Only players can use this command without arguments.", server.consoleMessages.get(0).getString());
        assertThrows(CommandSyntaxException.class, () -> execute(steve, "bluemap-hide Alex"));

        // With ONLY_OP on, Steve loses even the bare form, while Alex keeps it.
        Config.ONLY_OP.set(true);
        assertThrows(CommandSyntaxException.class, () -> execute(steve, "bluemap-hide"));
        assertEquals("You are now hidden from BlueMap.", execute(alex, "bluemap-hide"));

        // Without a registered API the command still answers instead of failing.
        BlueMapAPI.unregisterInstance();
        assertEquals("BlueMap API is unavailable.", execute(alex, "bluemap-show"));
    }

    @Test
    void marksListsTheConfiguredStyles() throws Exception {
        execute(steve, "bluemap-marks");
        assertEquals("style_4 - white_banner.png", steve.messages.get(5).getString());

        // Only the file name is listed, so "icons/map.png" shows as map.png.
        Config.SIGN_POI_STYLE_ASSETS.set(List.of("icons/map.png"));
        steve.messages.clear();
        execute(steve, "bluemap-marks help");
        assertEquals("style_0 - map.png", steve.messages.get(1).getString());

        Config.SIGN_POI_STYLE_ASSETS.set(List.of());
        steve.messages.clear();
        execute(steve, "bluemap-marks");
        assertEquals("No configured styles.", steve.messages.get(1).getString());
    }

    @Test
    void forceUpdateRebuildsMarkersFromSavedData() throws Exception {
        // The sign is saved after 60 ticks; then a new BlueMap instance without markers replaces
        // the old one, so the marker only returns once force_update rebuilds it from saved data.
        steve.writeSign(AT, SIGN, true, "[poi]", "Home");
        tick(60);
        startBlueMap(webRoot);
        assertNull(marker("front_0_64_0"));

        assertEquals("Force update completed. Synced 1 POI entries.", execute(alex, "bluemap-marks force_update"));
        assertEquals("Home", marker("front_0_64_0").label());
        // Steve is not an operator, so force_update is not available to him.
        assertThrows(CommandSyntaxException.class, () -> execute(steve, "bluemap-marks force_update"));

        BlueMapAPI.unregisterInstance();
        assertEquals("BlueMap API is unavailable right now.", execute(alex, "bluemap-marks force_update"));
    }

    @Test
    void poiSignBecomesAMarkerOnEveryMapAfterTheRescanDelay() {
        // The header matches regardless of case. The label is HTML-escaped, so "Home <1>" becomes
        // "Home &lt;1&gt;". The detail is the bold label followed by the remaining lines joined
        // with <br>. The back side holds only a blank line, so its label falls back to "POI".
        steve.writeSign(AT, SIGN, true, "[POI]", "Home <1>", "by the", "river");
        steve.writeSign(AT, SIGN, false, "[poi]:style_0", " ");
        // 59 ticks leave no marker and the 60th creates it, so the rescan runs on the 60th tick
        // after the edit.
        tick(59);
        assertNull(marker("front_0_64_0"));
        tick(1);

        for (BlueMapMap map : BlueMapAPI.getInstance().orElseThrow().getMaps()) {
            MarkerSet set = map.getMarkerSets().get("hmbm_sign_poi");
            POIMarker front = set.getMarkers().get("front_0_64_0");
            assertEquals("Home &lt;1&gt;", front.label());
            assertEquals("<b>Home &lt;1&gt;</b><br>by the<br>river", front.detail());
            // Markers sit at the block centre: block 0,64,0 gives 0.5, 64.5, 0.5.
            assertEquals(List.of(0.5, 64.5, 0.5), List.of(front.x(), front.y(), front.z()));
            assertEquals("POI", set.getMarkers().get("back_0_64_0").label());
        }
    }

    @Test
    void rescanWaitsWhileTheSignMayStillBeEdited() {
        steve.writeSign(AT, SIGN, true, "[poi]", "Home");
        steve.writeSign(OTHER, SIGN, true, "[poi]", "Two");
        List<SignBlockEntity> signs = List.of((SignBlockEntity) server.overworld().getBlockEntity(AT), (SignBlockEntity) server.overworld().getBlockEntity(OTHER));
        // While a player is still the allowed editor, the rescan holds off. Once the editor is
        // cleared, both signs appear within another 60 ticks.
        signs.forEach(sign -> sign.setAllowedPlayerEditor(steve.getUUID()));
        tick(60);
        assertNull(marker("front_0_64_0"));

        signs.forEach(sign -> sign.setAllowedPlayerEditor(null));
        tick(60);
        assertNotNull(marker("front_0_64_0"));
        assertNotNull(marker("front_8_64_8"));
    }

    @Test
    void markerGoesWithItsHeaderOrItsSign() {
        steve.writeSign(AT, SIGN, true, "[poi]", "Front");
        steve.writeSign(AT, SIGN, false, "[poi]", "Back");
        tick(60);
        // Removing the brackets from the front header drops the front marker and its saved entry,
        // leaving only the back's.
        steve.writeSign(AT, SIGN, true, "poi", "Front");
        tick(60);
        assertNull(marker("front_0_64_0"));
        assertEquals(1, savedData().allEntries().size());

        // Breaking the sign removes the last entry immediately, without a tick. The marker set
        // then vanishes from the map rather than staying empty.
        steve.destroyBlock(AT);
        assertTrue(savedData().allEntries().isEmpty());
        assertTrue(BlueMapAPI.getInstance().orElseThrow().getMaps().get(0).getMarkerSets().isEmpty());
    }

    @Test
    void playerLimitRefusesOnlyNewPois() {
        // With a limit of 1, Steve's second new sign is refused with a message. Alex renaming
        // Steve's existing POI is still accepted, and ownership stays with Steve.
        Config.SIGN_POI_PLAYER_LIMIT.set(1);
        steve.writeSign(AT, SIGN, true, "[poi]", "One");
        tick(60);
        steve.writeSign(OTHER, SIGN, true, "[poi]", "Two");
        tick(60);
        assertEquals(1, savedData().allEntries().size());
        assertNull(marker("front_8_64_8"));
        assertEquals("POI limit reached (1). Remove old POI signs.", steve.messages.get(0).getString());

        alex.writeSign(AT, SIGN, true, "[poi]", "Renamed");
        tick(60);
        assertEquals("Renamed", marker("front_0_64_0").label());
        assertEquals(steve.getUUID(), savedData().allEntries().iterator().next().owner());

        // Zero lifts the limit: Steve's second sign is accepted even though he already owns one.
        Config.SIGN_POI_PLAYER_LIMIT.set(0);
        steve.writeSign(OTHER, SIGN, true, "[poi]", "Two");
        tick(60);
        assertNotNull(marker("front_8_64_8"));
    }

    @Test
    void iconFollowsTheFallbackOrder() throws IOException {
        // This is a minimal PNG header: the signature's first bytes, then the IHDR width and
        // height as big-endian ints at offsets 16 and 20, giving a 32 by 16 image.
        byte[] widePng = new byte[24];
        System.arraycopy(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, 0, widePng, 0, 4);
        widePng[19] = 32;
        widePng[23] = 16;
        Files.write(webRoot.resolve("assets/hmbm-poi/wide.png"), widePng);
        // The style indices follow list order: style_0 is map.png, style_1 is wide.png, style_2 is
        // missing.png (no such file), style_3 is book.png and style_4 is white_banner.png.
        Config.SIGN_POI_STYLE_ASSETS.set(List.of("map.png", "wide.png", "missing.png", "book.png", "white_banner.png"));
        Config.DEFAULT_POI_ASSET.set("book.png");
        // The cases are: a valid style on wool, a missing style file on wool, a style on a plain
        // sign, and no style. Each expects its own class and anchor below.
        writeOnWool(new BlockPos(0, 64, 0), "[poi]:style_4");
        writeOnWool(new BlockPos(2, 64, 0), "[poi]:style_2");
        steve.writeSign(new BlockPos(4, 64, 0), SIGN, true, "[poi]:style_1");
        steve.writeSign(new BlockPos(6, 64, 0), SIGN, true, "[poi]");
        // style_99999999999 is too large for an int, yet it falls back like an unstyled sign
        // instead of failing.
        steve.writeSign(new BlockPos(12, 64, 0), SIGN, true, "[poi]:style_99999999999");
        tick(60);
        // Clearing the default asset affects only signs scanned afterwards. The earlier markers
        // keep their icons, as the assertions show.
        Config.DEFAULT_POI_ASSET.set("");
        writeOnWool(new BlockPos(8, 64, 0), "[poi]");
        steve.writeSign(new BlockPos(10, 64, 0), SIGN, true, "[poi]");
        tick(60);

        assertIcon("front_0_64_0", "hmbm-wool-tinted", 32, 64);
        // substring(26) skips the "data:image/svg+xml;base64," prefix. The decoded SVG must carry
        // the wool tint as a fill attribute.
        assertTrue(new String(Base64.getDecoder().decode(marker("front_0_64_0").iconAddress().substring(26))).contains("fill='#B02E26'"));
        assertIcon("front_2_64_0", "hmbm-wool-tinted-default", 16, 32);
        assertIcon("front_4_64_0", "hmbm-style-1", 32, 32);
        assertIcon("front_6_64_0", "hmbm-style-default-config", 16, 32);
        assertIcon("front_12_64_0", "hmbm-style-default-config", 16, 32);
        assertIcon("front_8_64_0", "hmbm-wool-color", 12, 24);
        assertEquals(List.of("hmbm-style-default"), marker("front_10_64_0").styleClasses());
        assertNull(marker("front_10_64_0").iconAddress());
    }

    @Test
    void ticksCopyBundledIconsAndKeepFilesAlreadyThere() throws IOException {
        // This second web root already holds its own map.png. One tick copies the bundled icons
        // but leaves that file untouched, for 15 files in all.
        Path otherRoot = webRoot.resolve("other");
        Path assets = otherRoot.resolve("assets/hmbm-poi");
        Files.createDirectories(assets);
        Files.writeString(assets.resolve("map.png"), "mine");
        startBlueMap(otherRoot);
        tick(1);

        assertEquals("mine", Files.readString(assets.resolve("map.png")));
        assertArrayEquals(getClass().getResourceAsStream("/assets/hmbm/poi_defaults/book.png").readAllBytes(), Files.readAllBytes(assets.resolve("book.png")));
        try (var files = Files.list(assets)) {
            assertEquals(15, files.count());
        }
    }

    @Test
    void savedPoisComeBackOnANewServer() {
        steve.writeSign(AT, SIGN, true, "[poi]", "Home");
        tick(60);
        // The new server gets the old world's saved data but no blocks. The sign is placed again
        // and its text is set directly, without a player edit, and one tick restores the marker.
        server = new MinecraftServer(server.overworld().getDataStorage().save());
        server.overworld().setBlock(AT, SIGN);
        ((SignBlockEntity) server.overworld().getBlockEntity(AT)).setText(new SignText("[poi]", "Home"), true);
        startBlueMap(webRoot);
        server.tickServer();

        assertEquals("Home", marker("front_0_64_0").label());
    }

    @Test
    void loadDropsBadDimensionsAndCountsOwnerlessEntriesForTheZeroUuid() {
        // Both entries set only "dimension". Load keeps the one whose dimension parses and drops
        // the other.
        CompoundTag ownerless = new CompoundTag();
        ownerless.putString("dimension", "minecraft:overworld");
        CompoundTag badDimension = new CompoundTag();
        badDimension.putString("dimension", "Not A Dimension");
        ListTag entries = new ListTag();
        entries.add(ownerless);
        entries.add(badDimension);
        CompoundTag tag = new CompoundTag();
        tag.put("entries", entries);

        SignPoiSavedData data = SignPoiSavedData.load(tag, null);
        assertEquals(1, data.allEntries().size());
        assertEquals(1, data.countByOwner(new UUID(0L, 0L)));
    }

    @Test
    void markerMissedWhileBlueMapWasAbsentIsRedoneWithin100Ticks() {
        // While BlueMap is absent the edit is saved but no marker can be made. Once the API is
        // back, a pass within 100 ticks adds the marker.
        BlueMapAPI.unregisterInstance();
        steve.writeSign(AT, SIGN, true, "[poi]", "Home");
        tick(60);
        startBlueMap(webRoot);
        tick(100);

        assertEquals("Home", marker("front_0_64_0").label());
    }

    /**
     * The type parameter ties getDefault() to set(). With a wildcard ConfigValue<?>, the two
     * captures differ and the call would not compile.
     */
    private static <T> void reset(ModConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    private void startBlueMap(Path root) {
        // The two map ids give two maps. poiSignBecomesAMarkerOnEveryMapAfterTheRescanDelay loops
        // over both, while marker() reads only the first.
        BlueMapAPI.registerInstance(new BlueMapAPI(root, server.overworld(), "world", "world_flat"));
    }

    /** Runs the command and gives the last answer the player got. */
    private String execute(ServerPlayer player, String command) throws CommandSyntaxException {
        // A dispatcher failure throws before any reply. A command that sends nothing returns an
        // earlier message, or throws IndexOutOfBoundsException if there is none.
        server.getDispatcher().execute(command, player.createCommandSourceStack());
        return player.messages.get(player.messages.size() - 1).getString();
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }

    private void writeOnWool(BlockPos pos, String header) {
        // The wool goes one block below, so the sign stands on it.
        server.overworld().setBlock(pos.below(), RED_WOOL);
        steve.writeSign(pos, SIGN, true, header);
    }

    private void assertIcon(String id, String styleClass, int anchorX, int anchorY) {
        POIMarker marker = marker(id);
        assertEquals(List.of(styleClass), marker.styleClasses());
        assertEquals(List.of(anchorX, anchorY), List.of(marker.anchorX(), marker.anchorY()));
    }

    private POIMarker marker(String id) {
        // Returns null both when the marker set does not exist yet and when the id is absent from
        // it.
        MarkerSet set = BlueMapAPI.getInstance().orElseThrow().getMaps().get(0).getMarkerSets().get("hmbm_sign_poi");
        return set == null ? null : set.getMarkers().get(id);
    }

    private SignPoiSavedData savedData() {
        // Looks up the saved data under the mod's FILE_ID, creating empty data when none is stored
        // yet.
        return server.overworld().getDataStorage().computeIfAbsent(SignPoiSavedData.factory(), SignPoiSavedData.FILE_ID);
    }
}
