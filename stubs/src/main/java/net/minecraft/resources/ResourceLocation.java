// Stand-in for Minecraft's ResourceLocation: a "namespace:path" id (lower case, digits, "_-." and "/" in the path).
package net.minecraft.resources;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record ResourceLocation(String namespace, String path) {
    private static final Pattern VALID = Pattern.compile("(?:([a-z0-9_.-]+):)?([a-z0-9_.\\-/]+)");

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // No check here, unlike Minecraft, which throws on invalid characters.
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    /** Null for a text that is no valid id; without a namespace, "minecraft" is taken. */
    public static ResourceLocation tryParse(String text) {
        Matcher matcher = VALID.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        return new ResourceLocation(matcher.group(1) == null ? "minecraft" : matcher.group(1), matcher.group(2));
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
