// Stand-in for BlueMap's WebApp: the web root folder and which players the web map hides.
package de.bluecolored.bluemap.api;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class WebApp {
    private final Path webRoot;
    private final Set<UUID> hiddenPlayers = new HashSet<>();

    public WebApp(Path webRoot) {
        this.webRoot = webRoot;
    }

    public Path getWebRoot() {
        return webRoot;
    }

    public void setPlayerVisibility(UUID player, boolean visible) {
        if (visible) {
            hiddenPlayers.remove(player);
        } else {
            hiddenPlayers.add(player);
        }
    }

    public boolean getPlayerVisibility(UUID player) {
        return !hiddenPlayers.contains(player);
    }
}
