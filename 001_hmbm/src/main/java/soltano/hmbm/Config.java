/*
 * Declares the mod's common configuration with NeoForge's ModConfigSpec: an operator-only switch
 * for the visibility commands, plus settings for sign-based POI markers. The settings cover the
 * per-player limit, rescan delay, icon files by style index, icon folder and scale values. Each
 * value is built on one shared builder in field order, and SPEC is built last from that builder.
 * Other classes read the current values through the public static fields.
 */
package soltano.hmbm;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    /**
     * Static fields initialise in textual order, so the builder must come first and every value
     * defined below is added to it before SPEC is built.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Read by the command requirement check; false lets every player run the self form of the
     * visibility commands.
     */
    public static final ModConfigSpec.BooleanValue ONLY_OP = BUILDER
            .comment("If true, only operators can use /bluemap-hide and /bluemap-show.")
            .define("only-op", false);

    public static final ModConfigSpec.BooleanValue SIGN_POI_ENABLED = BUILDER
            .comment("Enable sign-based POI markers for BlueMap.",
                    "How to create a POI on a sign:",
                    " line 1: [poi]            -> uses default-poi-asset (or BlueMap default icon if empty)",
                    " line 1: [poi]:style_0    -> uses asset from style-assets at index 0",
                    " line 2: marker title",
                    " line 3-4: marker description",
                    "Front and back side of sign are supported.")
            .define("sign-poi.enabled", true);

    /**
     * The lower bound of 0 is allowed because 0 means no limit, not "no markers".
     */
    public static final ModConfigSpec.IntValue SIGN_POI_PLAYER_LIMIT = BUILDER
            .comment("Maximum amount of POI markers per player.", "0 = unlimited.")
            .defineInRange("sign-poi.player-limit", 10, 0, Integer.MAX_VALUE);

    /**
     * Limited to 1..1200 ticks, so the longest delay is 60 seconds and a zero delay cannot be set.
     */
    public static final ModConfigSpec.IntValue SIGN_POI_RESCAN_DELAY_TICKS = BUILDER
            .comment("Delay before sign text is re-scanned for POI updates (ticks).",
                    "20 ticks = 1 second.")
            .defineInRange("sign-poi.rescan-delay-ticks", 60, 1, 1200);

    /**
     * Position in this list is the style number: with the defaults, style_0 is compass_00.png and
     * style_4 is white_banner.png. New list entries default to an empty string, and the validator
     * rejects anything that is not a String.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SIGN_POI_STYLE_ASSETS = BUILDER
            .comment("POI style assets by index for [poi]:style_X.",
                    "Example: style-assets[0] = compass_00.png, then use [poi]:style_0 on line 1.",
                    "Use only file names (no full path).",
                    "Files are loaded from sign-poi.assets-directory.")
            .defineListAllowEmpty("sign-poi.style-assets", List.of(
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
                    "nether_star.png"
            ), () -> "", entry -> entry instanceof String);

    /**
     * A relative value such as the default is taken against the BlueMap web root rather than the
     * server directory.
     */
    public static final ModConfigSpec.ConfigValue<String> SIGN_POI_ASSETS_DIRECTORY = BUILDER
            .comment("Folder with POI icon files.",
                    "Relative path is resolved from BlueMap web-root.",
                    "Default creates folder: <bluemap webroot>/assets/hmbm-poi",
                    "Put your custom png files there and reference them in style-assets/default-poi-asset.")
            .define("sign-poi.assets-directory", "assets/hmbm-poi");

    /**
     * Bounded to 0.1..16.0, so a scale of 0 or a negative scale cannot be configured.
     */
    public static final ModConfigSpec.DoubleValue SIGN_POI_DEFAULT_CUSTOM_ASSET_SCALE = BUILDER
            .comment("Base icon scale for custom POI assets (style/default).",
                    "1.0 = original size, 2.0 = x2.")
            .defineInRange("sign-poi.default-custom-asset-scale", 2.0D, 0.1D, 16.0D);

    /**
     * Indexed like style-assets. With the defaults, style_4 (white_banner.png) has factor 2.0, so
     * its final scale is 2.0 * 2.0 = 4.0, while every other default style stays at 2.0. New
     * entries default to 1.0, and any Number is accepted, including integers.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> SIGN_POI_STYLE_SCALE_FACTORS = BUILDER
            .comment("Per-style scale multiplier for [poi]:style_X.",
                    "Final size = default-custom-asset-scale * style-scale-factors[X].",
                    "Example: default=2.0 and style factor=1.5 -> final scale 3.0.")
            .defineListAllowEmpty("sign-poi.style-scale-factors", List.of(
                    1.0D, 1.0D, 1.0D, 1.0D, 2.0D,
                    1.0D, 1.0D, 1.0D, 1.0D, 1.0D,
                    1.0D, 1.0D, 1.0D, 1.0D, 1.0D
            ), () -> 1.0D, entry -> entry instanceof Number);

    /**
     * An empty string is the default and selects BlueMap's own icon instead of a custom file.
     */
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_POI_ASSET = BUILDER
            .comment("Default POI icon file used by [poi] without :style_X.",
                    "Use only file name from style-assets, or leave empty to use BlueMap default icon.")
            .define("sign-poi.default-poi-asset", "");

    /**
     * Built after every define call so the spec contains all values; a value declared after this
     * line would be left out of the spec.
     */
    static final ModConfigSpec SPEC = BUILDER.build();
}
