// Stand-in for BlueMap's BlueMapMap: a map of one world, with its marker sets by id.
package de.bluecolored.bluemap.api;

import java.util.LinkedHashMap;
import java.util.Map;

import de.bluecolored.bluemap.api.markers.MarkerSet;

public class BlueMapMap {
    private final String id;
    private final BlueMapWorld world;
    private final Map<String, MarkerSet> markerSets = new LinkedHashMap<>();

    public BlueMapMap(String id, BlueMapWorld world) {
        this.id = id;
        this.world = world;
    }

    public String getId() {
        return id;
    }

    public BlueMapWorld getWorld() {
        return world;
    }

    public Map<String, MarkerSet> getMarkerSets() {
        return markerSets;
    }
}
