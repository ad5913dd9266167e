// Stand-in for the BlueMap API: the registered instance with its web app, the world it maps and its maps of that world.
package de.bluecolored.bluemap.api;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class BlueMapAPI {
    private static BlueMapAPI instance;
    private final WebApp webApp;
    private final List<BlueMapMap> maps;

    /** BlueMap serving from webRoot, with maps of these ids showing the given game level. */
    public BlueMapAPI(Path webRoot, Object level, String... mapIds) {
        webApp = new WebApp(webRoot);
        BlueMapWorld world = new BlueMapWorld(level);
        maps = Arrays.stream(mapIds).map(id -> new BlueMapMap(id, world)).toList();
    }

    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    public static void registerInstance(BlueMapAPI api) {
        // Overwrites a registered instance, where BlueMap throws IllegalStateException.
        instance = api;
    }

    public static void unregisterInstance() {
        instance = null;
    }

    public WebApp getWebApp() {
        return webApp;
    }

    /** The world of a game level, if BlueMap maps it. */
    public Optional<BlueMapWorld> getWorld(Object level) {
        return maps.stream().map(BlueMapMap::getWorld).filter(world -> world.level().equals(level)).findFirst();
    }

    public List<BlueMapMap> getMaps() {
        return maps;
    }
}
