/*
 * Turns signs whose first line reads "[poi]", optionally with a ":style_N" suffix, into BlueMap
 * POI markers, and keeps a saved copy of each so markers can be redrawn later. Sign edits are
 * queued by scheduleSignRescan; tick counts server ticks, prepares the icon folder, retries a full
 * rebuild when flagged, and hands due entries to processSign, which parses each side and either
 * upserts or removes its marker and saved entry. Any BlueMap call that cannot run sets
 * needsFullResync, and rebuildFromSavedData then re-reads every saved sign at most once per resync
 * interval. Icons come from applyStyle, which picks a PNG by style index, default asset and any
 * wool block under the sign, and embeds it as a base64 SVG data URL. All state is static and is
 * reset when tick sees a different server instance.
 */
package soltano.hmbm;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static-only service: every method and all shared state are static, with no instances.
 */
public final class SignPoiService {
	/**
	 * Matches "[poi]" or "[poi]:style_N" in any case; group 1 holds the digits of N, or is null
	 * when there is no style suffix.
	 */
	private static final Pattern POI_HEADER_PATTERN = Pattern.compile("^\\[poi](?::style_(\\d+))?$", Pattern.CASE_INSENSITIVE);

	/**
	 * One marker set with this id is kept per BlueMap map; upsertMarker and removeMarker both
	 * address it.
	 */
	private static final String MARKER_SET_ID = "hmbm_sign_poi";
	private static final String MARKER_SET_LABEL = "HMBM POI";
	/**
	 * Minimum gap, in counted server ticks, between automatic full rebuilds; forceUpdateNow also
	 * pushes the next one this far out.
	 */
	private static final int RESYNC_INTERVAL_TICKS = 100;
	/**
	 * Pixel edge used only for the wool-colour circle fallback: scaledIconSize(1.5) gives round(12
	 * * 1.5) = 18.
	 */
	private static final int BASE_CUSTOM_ICON_SIZE = 12;
	/**
	 * Resolved against the BlueMap web root unless the configured folder is absolute.
	 */
	private static final String DEFAULT_ASSETS_FOLDER = "assets/hmbm-poi";
	private static final String BUNDLED_ASSETS_PREFIX = "assets/hmbm/poi_defaults/";

	/**
	 * Copied into the icon folder when missing; loadAssetBytes can also read these same names
	 * straight from the classpath.
	 */
	private static final List<String> BUNDLED_DEFAULT_ASSETS = List.of(
			"compass_00.png",
			"recovery_compass_00.png",
			"map.png",
			"glass_bottle.png",
			"white_banner.png",
			"red_x.png",
			"clock_00.png",
			"spyglass.png",
			"ender_pearl.png",
			"name_tag.png",
			"book.png",
			"writable_book.png",
			"enchanted_book.png",
			"totem_of_undying.png",
			"nether_star.png");

	/**
	 * Keyed by the colour part of a wool block path, e.g. "light_blue" from "light_blue_wool"; a
	 * colour not listed gets no tint.
	 */
	private static final Map<String, String> WOOL_COLOR_HEX = Map.ofEntries(
			Map.entry("white", "F9FFFE"),
			Map.entry("orange", "F9801D"),
			Map.entry("magenta", "C74EBD"),
			Map.entry("light_blue", "3AB3DA"),
			Map.entry("yellow", "FED83D"),
			Map.entry("lime", "80C71F"),
			Map.entry("pink", "F38BAA"),
			Map.entry("gray", "474F52"),
			Map.entry("light_gray", "9D9D97"),
			Map.entry("cyan", "169C9C"),
			Map.entry("purple", "8933B8"),
			Map.entry("blue", "3C44AA"),
			Map.entry("brown", "835432"),
			Map.entry("green", "5C7C15"),
			Map.entry("red", "B02E26"),
			Map.entry("black", "1D1D21"));

	/**
	 * Counts tick calls for the current server; pending due times and the resync schedule use this
	 * unit.
	 */
	private static long serverTick = 0;
	private static MinecraftServer activeServer = null;
	/**
	 * Starts true so that the first tick with BlueMap available redraws every saved marker.
	 */
	private static boolean needsFullResync = true;
	private static long nextResyncTick = 0;

	/**
	 * One entry per dimension and position, so repeated edits to a sign collapse into one entry
	 * whose due time moves later.
	 */
	private static final Map<PendingKey, PendingEntry> PENDING = new HashMap<>();

	/**
	 * Files already reported as missing, so each is warned about once per icon folder.
	 */
	private static final Set<String> MISSING_ASSET_WARNED = new HashSet<>();
	private static Path customAssetsDirectory = null;
	private static boolean bundledAssetsCopied = false;

	private SignPoiService() {}

	/**
	 * Example: with a delay of 20 at tick 500, the sign is processed on the first tick where
	 * serverTick reaches 520. A later call for the same sign replaces the entry, including the
	 * player who gets the credit.
	 */
	public static void scheduleSignRescan(ServerPlayer player, ServerLevel level, BlockPos pos) {
		if (!Config.SIGN_POI_ENABLED.get())
			return;
		PENDING.put(
				new PendingKey(level.dimension(), pos.immutable()),
				new PendingEntry(player.getUUID(), serverTick + Config.SIGN_POI_RESCAN_DELAY_TICKS.get()));
	}

	/**
	 * Removes both sides' markers and saved entries; a BlueMap removal that could not run only
	 * flags a resync, while the saved data is still cleared.
	 */
	public static void removeSignPoi(ServerLevel level, BlockPos pos) {
		if (!removeMarker(level, pos, true))
			needsFullResync = true;
		if (!removeMarker(level, pos, false))
			needsFullResync = true;

		MinecraftServer server = level.getServer();
		// Without a server there is no saved data to update, so only the marker removal happens.
		if (server == null)
			return;
		SignPoiSavedData data = getSavedData(server);
		data.remove(dataKey(level, pos, true));
		data.remove(dataKey(level, pos, false));
	}

	/**
	 * Meant to run once per server tick. Seeing a different server object clears all static state,
	 * so queues, counters and asset flags never carry over between servers.
	 */
	public static void tick(MinecraftServer server) {
		if (activeServer != server) {
			activeServer = server;
			serverTick = 0;
			needsFullResync = true;
			nextResyncTick = 0;
			PENDING.clear();
			customAssetsDirectory = null;
			bundledAssetsCopied = false;
			MISSING_ASSET_WARNED.clear();
		}

		serverTick++;
		// Runs every tick so that a changed folder setting or a late BlueMap start is picked up.
		prepareCustomAssetDirectory();
		// The resync runs before the enabled check below, so saved markers are still redrawn while
		// the feature is switched off.
		tryResyncFromSavedData(server);

		if (PENDING.isEmpty() || !Config.SIGN_POI_ENABLED.get())
			return;

		// A copy is walked, because processSign may put an entry back into PENDING.
		for (Map.Entry<PendingKey, PendingEntry> pending : new ArrayList<>(PENDING.entrySet())) {
			// Entries that are not yet due stay queued for a later tick.
			if (pending.getValue().processAtTick > serverTick)
				continue;
			// Removed before processing so processSign can queue the same key again.
			PENDING.remove(pending.getKey());

			ServerLevel level = server.getLevel(pending.getKey().dimension());
			// If the dimension is not loaded, the entry is dropped rather than retried.
			if (level == null)
				continue;
			processSign(server, level, pending.getKey().pos(), pending.getValue().playerUuid());
		}
	}

	/**
	 * Strips any folder part from each configured style, e.g. "icons/flag.png" becomes "flag.png".
	 */
	public static List<String> getConfiguredStyleFileNames() {
		return Config.SIGN_POI_STYLE_ASSETS.get().stream().map(SignPoiService::extractFileName).toList();
	}

	/**
	 * Returns -1 when BlueMap is absent. Otherwise it redraws everything at once, clears the flag,
	 * postpones the next automatic rebuild, and returns the saved count left after stale entries
	 * were dropped.
	 */
	public static int forceUpdateNow(MinecraftServer server) {
		if (BlueMapAPI.getInstance().isEmpty())
			return -1;
		prepareCustomAssetDirectory();
		rebuildFromSavedData(server);
		needsFullResync = false;
		nextResyncTick = serverTick + RESYNC_INTERVAL_TICKS;
		return getSavedData(server).allEntries().size();
	}

	/**
	 * A block that is no longer a sign loses both markers.
	 */
	private static void processSign(MinecraftServer server, ServerLevel level, BlockPos pos, UUID actorUuid) {
		if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
			removeSignPoi(level, pos);
			return;
		}
		// While a player still has the edit screen open, the sign is queued again with a fresh
		// delay, so only finished text becomes a marker.
		if (sign.getPlayerWhoMayEdit() != null) {
			PENDING.put(
					new PendingKey(level.dimension(), pos.immutable()),
					new PendingEntry(actorUuid, serverTick + Config.SIGN_POI_RESCAN_DELAY_TICKS.get()));
			return;
		}

		// Each side is handled on its own and has its own marker id and saved key.
		processSide(server, level, pos, sign.getFrontText(), true, actorUuid);
		processSide(server, level, pos, sign.getBackText(), false, actorUuid);
	}

	/**
	 * A side whose first line is not a valid header loses its marker and saved entry.
	 */
	private static void processSide(MinecraftServer server, ServerLevel level, BlockPos pos, SignText text, boolean frontSide, UUID actorUuid) {
		List<String> lines = extractLines(text);
		ParsedHeader header = parseHeader(lines.get(0));
		if (header == null) {
			if (!removeMarker(level, pos, frontSide))
				needsFullResync = true;
			getSavedData(server).remove(dataKey(level, pos, frontSide));
			return;
		}

		ParsedPoi poi = parsePoiLines(lines);
		if (poi == null) {
			if (!removeMarker(level, pos, frontSide))
				needsFullResync = true;
			getSavedData(server).remove(dataKey(level, pos, frontSide));
			return;
		}

		SignPoiSavedData data = getSavedData(server);
		SignPoiSavedData.MarkerKey key = dataKey(level, pos, frontSide);
		SignPoiSavedData.PoiEntry existing = data.get(key);
		// Ownership stays with whoever created the entry; later edits by other players do not move
		// it, and the limit is checked only for new entries.
		UUID owner = existing != null ? existing.owner() : actorUuid;
		// Example: with a limit of 3 and an owner who already has 3 entries, a fourth sign gets
		// neither a marker nor a saved entry, and the editor is told.
		if (existing == null && isLimitReached(data, owner)) {
			notifyPlayerLimitReached(server, actorUuid);
			return;
		}

		// The entry is saved even when BlueMap could not be reached; the flagged resync draws it
		// later.
		if (!upsertMarker(level, pos, frontSide, poi.title, poi.description, header.styleIndex))
			needsFullResync = true;
		data.put(new SignPoiSavedData.PoiEntry(key, owner, poi.title, poi.description));
	}

	/**
	 * Re-reads each saved sign from the world. It drops entries whose dimension is gone, whose
	 * block is no longer a sign, or whose header was removed. The style index is parsed again from
	 * the live text, because saved entries do not store it.
	 */
	private static void rebuildFromSavedData(MinecraftServer server) {
		SignPoiSavedData data = getSavedData(server);
		for (SignPoiSavedData.PoiEntry entry : data.allEntries()) {
			SignPoiSavedData.MarkerKey key = entry.key();
			ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, key.dimension()));
			if (level == null) {
				data.remove(key);
				continue;
			}

			BlockPos pos = new BlockPos(key.x(), key.y(), key.z());
			if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
				removeMarker(level, pos, key.frontSide());
				data.remove(key);
				continue;
			}

			SignText sideText = key.frontSide() ? sign.getFrontText() : sign.getBackText();
			List<String> lines = extractLines(sideText);
			ParsedHeader header = parseHeader(lines.get(0));
			ParsedPoi poi = parsePoiLines(lines);
			if (header == null || poi == null) {
				removeMarker(level, pos, key.frontSide());
				data.remove(key);
				continue;
			}

			upsertMarker(level, pos, key.frontSide(), poi.title, poi.description, header.styleIndex);
			// Saved data is rewritten only when the title or description changed, and the original
			// owner is kept.
			if (!entry.title().equals(poi.title) || !entry.description().equals(poi.description))
				data.put(new SignPoiSavedData.PoiEntry(key, entry.owner(), poi.title, poi.description));
		}
	}

	/**
	 * Stored in the overworld's data storage whatever dimension the sign is in, so one record
	 * covers every dimension; it is created empty on first use.
	 */
	private static SignPoiSavedData getSavedData(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(SignPoiSavedData.factory(), SignPoiSavedData.FILE_ID);
	}

	/**
	 * Writes into every BlueMap map that shows this world. It returns false only when BlueMap or
	 * the world mapping is unavailable, and returns true even when no map shows the world.
	 */
	private static boolean upsertMarker(ServerLevel level, BlockPos pos, boolean frontSide, String title, String description, int styleIndex) {
		Optional<BlueMapAPI> apiOptional = BlueMapAPI.getInstance();
		if (apiOptional.isEmpty())
			return false;

		BlueMapAPI api = apiOptional.get();
		Optional<BlueMapWorld> worldOptional = api.getWorld(level);
		if (worldOptional.isEmpty())
			return false;
		BlueMapWorld world = worldOptional.get();

		for (BlueMapMap map : api.getMaps()) {
			if (!map.getWorld().equals(world))
				continue;
			// The marker set is created on first use for each map.
			MarkerSet markerSet = map.getMarkerSets().computeIfAbsent(MARKER_SET_ID, id ->
				MarkerSet.builder()
						.label(MARKER_SET_LABEL)
						.toggleable(true)
						.defaultHidden(false)
						.build());

			// The marker sits at the centre of the sign block, hence the +0.5 on each axis.
			POIMarker.Builder markerBuilder = POIMarker.builder()
					.label(escapeHtml(title))
					.detail(buildDetailHtml(title, description))
					.position(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
			applyStyle(markerBuilder, level, pos, styleIndex);
			// put under the same id replaces the old marker, so edits update it in place.
			markerSet.put(markerId(pos, frontSide), markerBuilder.build());
		}

		return true;
	}

	/**
	 * Same return rules as upsertMarker; a marker set left empty is removed from the map entirely.
	 */
	private static boolean removeMarker(ServerLevel level, BlockPos pos, boolean frontSide) {
		Optional<BlueMapAPI> apiOptional = BlueMapAPI.getInstance();
		if (apiOptional.isEmpty())
			return false;

		BlueMapAPI api = apiOptional.get();
		Optional<BlueMapWorld> worldOptional = api.getWorld(level);
		if (worldOptional.isEmpty())
			return false;
		BlueMapWorld world = worldOptional.get();
		String markerId = markerId(pos, frontSide);

		for (BlueMapMap map : api.getMaps()) {
			if (!map.getWorld().equals(world))
				continue;
			MarkerSet markerSet = map.getMarkerSets().get(MARKER_SET_ID);
			if (markerSet == null)
				continue;
			markerSet.remove(markerId);
			if (markerSet.getMarkers().isEmpty())
				map.getMarkerSets().remove(MARKER_SET_ID);
		}

		return true;
	}

	/**
	 * Returns null when the line is not a header, -1 when there is no style suffix, and N
	 * otherwise: "[POI]:style_2" gives 2, "[poi]" gives -1.
	 */
	private static ParsedHeader parseHeader(String line0) {
		Matcher matcher = POI_HEADER_PATTERN.matcher(line0.trim());
		if (!matcher.matches())
			return null;
		String styleGroup = matcher.group(1);
		int styleIndex = -1;
		if (styleGroup != null && !styleGroup.isBlank()) {
			try {
				styleIndex = Integer.parseInt(styleGroup);
			} catch (NumberFormatException e) {
				// Too many digits for an int: no configured style has that index either.
				styleIndex = Integer.MAX_VALUE;
			}
		}
		return new ParsedHeader(styleIndex);
	}

	/**
	 * A limit of zero or below means no limit.
	 */
	private static boolean isLimitReached(SignPoiSavedData data, UUID playerUuid) {
		int limit = Config.SIGN_POI_PLAYER_LIMIT.get();
		if (limit <= 0)
			return false;
		return data.countByOwner(playerUuid) >= limit;
	}

	/**
	 * An offline actor gets no message; the refusal still stands.
	 */
	private static void notifyPlayerLimitReached(MinecraftServer server, UUID playerUuid) {
		ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
		if (player == null)
			return;
		player.sendSystemMessage(Component.literal("POI limit reached (" + Config.SIGN_POI_PLAYER_LIMIT.get() + "). Remove old POI signs."));
	}

	/**
	 * Always yields four trimmed plain-text lines, read with the unfiltered message of each row.
	 */
	private static List<String> extractLines(SignText text) {
		return List.of(
				text.getMessage(0, false).getString().trim(),
				text.getMessage(1, false).getString().trim(),
				text.getMessage(2, false).getString().trim(),
				text.getMessage(3, false).getString().trim());
	}

	/**
	 * A blank second line gives the title "POI"; non-blank third and fourth lines are joined by a
	 * newline. Example: "[poi]", "", "Farm", "wheat" gives title "POI" and description
	 * "Farm\nwheat". Both blank gives an empty description.
	 */
	private static ParsedPoi parsePoiLines(List<String> lines) {
		String title = lines.get(1).isBlank() ? "POI" : lines.get(1);
		StringBuilder descriptionBuilder = new StringBuilder();

		for (int i = 2; i <= 3; i++) {
			String line = lines.get(i);
			if (line.isBlank())
				continue;
			if (!descriptionBuilder.isEmpty())
				descriptionBuilder.append('\n');
			descriptionBuilder.append(line);
		}

		return new ParsedPoi(title, descriptionBuilder.toString());
	}

	/**
	 * Tries, in order: the style asset tinted by wool below, the default asset tinted, the style
	 * asset untinted, the default asset untinted, a wool-coloured circle, and BlueMap's default
	 * icon. Each step falls through when its file cannot be loaded. An out-of-range style gives an
	 * empty asset name, so its steps are skipped.
	 */
	private static void applyStyle(POIMarker.Builder builder, ServerLevel level, BlockPos signPos, int styleIndex) {
		String selectedAsset;
		if (styleIndex >= 0) {
			selectedAsset = getConfiguredStyleAsset(styleIndex);
		} else {
			selectedAsset = Config.DEFAULT_POI_ASSET.get().trim();
		}
		String defaultAsset = Config.DEFAULT_POI_ASSET.get().trim();
		double baseScale = Math.max(0.1D, Config.SIGN_POI_DEFAULT_CUSTOM_ASSET_SCALE.get());
		// Style icons use base times style scale; the default asset uses base only. Example: base
		// 2 and style 0.5 keep a 32-pixel PNG at 32.
		double styleScale = styleIndex >= 0 ? getStyleScaleFactor(styleIndex) : 1.0D;

		// Used only for the circle fallback.
		int defaultAssetSize = scaledIconSize(baseScale);
		WoolColor woolColor = woolColorBelow(level, signPos);
		if (woolColor != null && !selectedAsset.isBlank()) {
			IconData tintedIcon = resolveCustomAssetIcon(selectedAsset, baseScale * styleScale, woolColor.hex);
			if (tintedIcon != null) {
				builder.icon(tintedIcon.url, tintedIcon.anchorX, tintedIcon.anchorY)
						.styleClasses("hmbm-wool-tinted");
				return;
			}
		}

		// The equality check avoids loading the same file a second time after it already failed.
		if (woolColor != null && !defaultAsset.isBlank() && !defaultAsset.equals(selectedAsset)) {
			IconData tintedDefault = resolveCustomAssetIcon(defaultAsset, baseScale, woolColor.hex);
			if (tintedDefault != null) {
				builder.icon(tintedDefault.url, tintedDefault.anchorX, tintedDefault.anchorY)
						.styleClasses("hmbm-wool-tinted-default");
				return;
			}
		}

		if (styleIndex >= 0) {
			IconData styleIcon = resolveCustomAssetIcon(selectedAsset, baseScale * styleScale, null);
			if (styleIcon != null) {
				builder.icon(styleIcon.url, styleIcon.anchorX, styleIcon.anchorY)
						.styleClasses("hmbm-style-" + styleIndex);
				return;
			}
		}

		if (!defaultAsset.isBlank()) {
			IconData defaultIcon = resolveCustomAssetIcon(defaultAsset, baseScale, null);
			if (defaultIcon != null) {
				builder.icon(defaultIcon.url, defaultIcon.anchorX, defaultIcon.anchorY)
						.styleClasses("hmbm-style-default-config");
				return;
			}
		}

		if (woolColor != null) {
			IconData woolFallback = woolFallbackIcon(woolColor.hex, defaultAssetSize);
			builder.icon(woolFallback.url, woolFallback.anchorX, woolFallback.anchorY)
					.styleClasses("hmbm-wool-color");
			return;
		}

		builder.defaultIcon().styleClasses("hmbm-style-default");
	}

	/**
	 * Looks only at the block directly below and checks only the id path, so any namespace whose
	 * block path ends in "_wool" with a listed colour counts: "red_wool" gives "red".
	 */
	private static WoolColor woolColorBelow(ServerLevel level, BlockPos signPos) {
		BlockPos below = signPos.below();
		BlockState blockState = level.getBlockState(below);
		ResourceLocation key = BuiltInRegistries.BLOCK.getKey(blockState.getBlock());
		if (key == null)
			return null;
		String path = key.getPath();
		if (!path.endsWith("_wool"))
			return null;

		String colorName = path.substring(0, path.length() - "_wool".length());
		String hex = WOOL_COLOR_HEX.get(colorName);
		if (hex == null)
			return null;
		return new WoolColor(hex);
	}

	/**
	 * Sizes below 8 are raised to 8. Example: size 12 gives centre 6 and radius 4, with the anchor
	 * at (6, 12) so the circle's bottom centre sits on the marker.
	 */
	private static IconData woolFallbackIcon(String hex, int size) {
		int safeSize = Math.max(8, size);
		int radius = Math.max(2, (safeSize / 2) - 2);
		int center = safeSize / 2;
		String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='" + safeSize + "' height='" + safeSize + "' viewBox='0 0 " + safeSize + " " + safeSize + "'>"
				+ "<circle cx='" + center + "' cy='" + center + "' r='" + radius + "' fill='#" + hex + "' stroke='#222222' stroke-width='2'/>"
				+ "</svg>";
		String encodedSvg = Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
		return new IconData("data:image/svg+xml;base64," + encodedSvg, Math.max(1, safeSize / 2), safeSize);
	}

	/**
	 * Returns null for a blank name, a read error, or a missing or empty file. Example: a 16x16
	 * PNG at scale 1.5 becomes 24x24 with its anchor at (12, 24), the bottom centre. Scales below
	 * 0.1 are raised to 0.1.
	 */
	private static IconData resolveCustomAssetIcon(String configuredAsset, double scale, String tintHex) {
		String filename = extractFileName(configuredAsset);
		if (filename.isBlank())
			return null;

		double safeScale = Math.max(0.1D, scale);
		byte[] bytes;
		try {
			bytes = loadAssetBytes(filename);
		} catch (IOException exception) {
			HMBM.LOGGER.warn("Failed to load POI asset '{}'", filename, exception);
			return null;
		}

		if (bytes == null || bytes.length == 0) {
			// add returns false for repeats, so each missing file is logged only once.
			if (MISSING_ASSET_WARNED.add(filename))
				HMBM.LOGGER.warn("POI asset '{}' not found. Check folder '{}'", filename, customAssetsDirectory);
			return null;
		}

		ImageSize sourceSize = readPngSize(bytes);
		int width = Math.max(1, (int) Math.round(sourceSize.width * safeScale));
		int height = Math.max(1, (int) Math.round(sourceSize.height * safeScale));
		String iconUrl = tintHex == null
				? buildScaledSvgDataUrl(bytes, width, height)
				: buildTintedSvgDataUrl(bytes, width, height, tintHex);
		return new IconData(iconUrl,
				Math.max(1, width / 2),
				height);
	}

	/**
	 * Wraps the PNG in an SVG of the target size with pixelated rendering, then base64-encodes the
	 * whole SVG into a data URL, so nothing has to be served from the web root.
	 */
	private static String buildScaledSvgDataUrl(byte[] pngBytes, int width, int height) {
		String pngBase64 = Base64.getEncoder().encodeToString(pngBytes);
		String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='" + width + "' height='" + height + "' viewBox='0 0 " + width + " " + height + "'>"
				+ "<style>image{image-rendering:pixelated;image-rendering:crisp-edges;}</style>"
				+ "<image href='data:image/png;base64," + pngBase64 + "' width='" + width + "' height='" + height + "' image-rendering='pixelated'/>"
				+ "</svg>";
		String encodedSvg = Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
		return "data:image/svg+xml;base64," + encodedSvg;
	}

	/**
	 * Draws a greyscale copy of the image, then a rectangle of the wool colour at 0.82 opacity,
	 * masked by the same image so the colour follows the icon's shape.
	 */
	private static String buildTintedSvgDataUrl(byte[] pngBytes, int width, int height, String hex) {
		String pngBase64 = Base64.getEncoder().encodeToString(pngBytes);
		String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='" + width + "' height='" + height + "' viewBox='0 0 " + width + " " + height + "'>"
				+ "<defs><filter id='hmbm_desat'><feColorMatrix type='saturate' values='0'/></filter>"
				+ "<mask id='hmbm_alpha'><image href='data:image/png;base64," + pngBase64 + "' width='" + width + "' height='" + height + "' image-rendering='pixelated'/></mask></defs>"
				+ "<style>image{image-rendering:pixelated;image-rendering:crisp-edges;}</style>"
				+ "<image href='data:image/png;base64," + pngBase64 + "' width='" + width + "' height='" + height + "' image-rendering='pixelated' filter='url(#hmbm_desat)'/>"
				+ "<rect width='" + width + "' height='" + height + "' fill='#" + hex + "' fill-opacity='0.82' mask='url(#hmbm_alpha)'/>"
				+ "</svg>";
		String encodedSvg = Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
		return "data:image/svg+xml;base64," + encodedSvg;
	}

	/**
	 * Needs BlueMap to know the web root. A changed folder resets the copy flag and the warning
	 * set. The bundled copy runs once per folder, and the flag is set even if single files failed.
	 */
	private static void prepareCustomAssetDirectory() {
		Optional<BlueMapAPI> apiOptional = BlueMapAPI.getInstance();
		if (apiOptional.isEmpty())
			return;

		BlueMapAPI api = apiOptional.get();
		Path resolvedDir = resolveAssetsDirectory(api);
		if (resolvedDir == null)
			return;

		if (!resolvedDir.equals(customAssetsDirectory)) {
			customAssetsDirectory = resolvedDir;
			bundledAssetsCopied = false;
			MISSING_ASSET_WARNED.clear();
		}

		try {
			Files.createDirectories(customAssetsDirectory);
		} catch (IOException exception) {
			HMBM.LOGGER.warn("Failed to create POI assets directory '{}'", customAssetsDirectory, exception);
			return;
		}

		if (bundledAssetsCopied)
			return;

		copyBundledAssetsIfMissing(customAssetsDirectory);
		bundledAssetsCopied = true;
	}

	/**
	 * Relative paths are joined to BlueMap's web root, so the default becomes web root /
	 * assets/hmbm-poi.
	 */
	private static Path resolveAssetsDirectory(BlueMapAPI api) {
		String configured = Config.SIGN_POI_ASSETS_DIRECTORY.get().trim();
		if (configured.isBlank())
			configured = DEFAULT_ASSETS_FOLDER;
		Path path = Path.of(configured);
		if (!path.isAbsolute()) {
			path = api.getWebApp().getWebRoot().resolve(path);
		}
		return path.normalize();
	}

	/**
	 * Existing files are never overwritten, so icons replaced by an admin survive. The startsWith
	 * check keeps every write inside the target folder.
	 */
	private static void copyBundledAssetsIfMissing(Path targetDirectory) {
		for (String filename : BUNDLED_DEFAULT_ASSETS) {
			Path outputPath = targetDirectory.resolve(filename).normalize();
			if (!outputPath.startsWith(targetDirectory))
				continue;
			if (Files.exists(outputPath))
				continue;
			try (InputStream in = openBundledAssetStream(filename)) {
				if (in == null) {
					HMBM.LOGGER.warn("Bundled POI asset '{}' is missing in mod resources", filename);
					continue;
				}
				Files.copy(in, outputPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException exception) {
				HMBM.LOGGER.warn("Failed to write default POI asset '{}'", filename, exception);
			}
		}
	}

	private static InputStream openBundledAssetStream(String filename) {
		return HMBM.class.getClassLoader().getResourceAsStream(BUNDLED_ASSETS_PREFIX + filename);
	}

	/**
	 * The icon folder is checked first, so a file there overrides the bundled file of the same
	 * name; null means it was found in neither place.
	 */
	private static byte[] loadAssetBytes(String filename) throws IOException {
		if (filename == null || filename.isBlank())
			return null;

		if (customAssetsDirectory != null) {
			Path assetFile = customAssetsDirectory.resolve(filename).normalize();
			if (assetFile.startsWith(customAssetsDirectory) && Files.isRegularFile(assetFile))
				return Files.readAllBytes(assetFile);
		}

		try (InputStream bundled = openBundledAssetStream(filename)) {
			if (bundled == null)
				return null;
			return bundled.readAllBytes();
		}
	}

	/**
	 * An empty result makes resolveCustomAssetIcon return null.
	 */
	private static String getConfiguredStyleAsset(int styleIndex) {
		List<? extends String> styles = Config.SIGN_POI_STYLE_ASSETS.get();
		if (styleIndex < 0 || styleIndex >= styles.size())
			return "";
		return styles.get(styleIndex).trim();
	}

	/**
	 * A missing or null factor means 1.0; smaller values are raised to 0.1.
	 */
	private static double getStyleScaleFactor(int styleIndex) {
		List<? extends Number> scales = Config.SIGN_POI_STYLE_SCALE_FACTORS.get();
		if (styleIndex < 0 || styleIndex >= scales.size())
			return 1.0D;
		Number value = scales.get(styleIndex);
		if (value == null)
			return 1.0D;
		return Math.max(0.1D, value.doubleValue());
	}

	private static int scaledIconSize(double scale) {
		return Math.max(1, (int) Math.round(BASE_CUSTOM_ICON_SIZE * scale));
	}

	// Reads width and height from the PNG IHDR chunk; falls back to 16x16.
	private static ImageSize readPngSize(byte[] pngBytes) {
		// 24 bytes cover the PNG signature, the first chunk's length and type, and the width and
		// height fields.
		if (pngBytes == null || pngBytes.length < 24)
			return new ImageSize(16, 16);
		// Only the first four signature bytes are compared.
		if ((pngBytes[0] & 0xFF) != 0x89 || pngBytes[1] != 0x50 || pngBytes[2] != 0x4E || pngBytes[3] != 0x47)
			return new ImageSize(16, 16);

		// PNG stores width and height as big-endian 32-bit values at offsets 16 and 20.
		int width = ((pngBytes[16] & 0xFF) << 24)
				| ((pngBytes[17] & 0xFF) << 16)
				| ((pngBytes[18] & 0xFF) << 8)
				| (pngBytes[19] & 0xFF);
		int height = ((pngBytes[20] & 0xFF) << 24)
				| ((pngBytes[21] & 0xFF) << 16)
				| ((pngBytes[22] & 0xFF) << 8)
				| (pngBytes[23] & 0xFF);
		if (width <= 0 || height <= 0)
			return new ImageSize(16, 16);
		return new ImageSize(width, height);
	}

	/**
	 * Cuts after the last '/' or '\\', e.g. "icons\\flag.png" becomes "flag.png". A trailing
	 * separator returns the whole trimmed value instead.
	 */
	private static String extractFileName(String value) {
		if (value == null || value.isBlank())
			return "";
		int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
		if (slash >= 0 && slash + 1 < value.length())
			return value.substring(slash + 1);
		return value.trim();
	}

	/**
	 * Text is escaped before newlines become <br>, so only the tags added here reach the HTML.
	 */
	private static String buildDetailHtml(String title, String description) {
		String safeTitle = escapeHtml(title);
		if (description == null || description.isBlank())
			return safeTitle;
		return "<b>" + safeTitle + "</b><br>" + escapeHtml(description).replace("\n", "<br>");
	}

	/**
	 * Example: the front side at (10, 64, -3) gives "front_10_64_-3"; the dimension is left out
	 * because each map's set belongs to one world.
	 */
	private static String markerId(BlockPos pos, boolean frontSide) {
		return (frontSide ? "front" : "back") + "_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
	}

	/**
	 * "&" is replaced first so that the entities added afterwards are not escaped again.
	 */
	private static String escapeHtml(String input) {
		return input
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * The next attempt is scheduled before the BlueMap check, so a missing BlueMap is retried
	 * every 100 ticks rather than every tick. The flag clears only after a rebuild has run.
	 */
	private static void tryResyncFromSavedData(MinecraftServer server) {
		if (!needsFullResync || serverTick < nextResyncTick)
			return;
		nextResyncTick = serverTick + RESYNC_INTERVAL_TICKS;

		if (BlueMapAPI.getInstance().isEmpty())
			return;

		rebuildFromSavedData(server);
		needsFullResync = false;
	}

	/**
	 * The saved key holds the dimension id, coordinates and side, matching the marker id plus the
	 * dimension.
	 */
	private static SignPoiSavedData.MarkerKey dataKey(ServerLevel level, BlockPos pos, boolean frontSide) {
		return new SignPoiSavedData.MarkerKey(level.dimension().location(), pos.getX(), pos.getY(), pos.getZ(), frontSide);
	}

	/**
	 * Queue key; the position must be immutable so the map key cannot change.
	 */
	private record PendingKey(ResourceKey<Level> dimension, BlockPos pos) {}
	private record PendingEntry(UUID playerUuid, long processAtTick) {}
	private record ParsedHeader(int styleIndex) {}
	private record ParsedPoi(String title, String description) {}
	private record WoolColor(String hex) {}
	private record IconData(String url, int anchorX, int anchorY) {}
	private record ImageSize(int width, int height) {}
}
