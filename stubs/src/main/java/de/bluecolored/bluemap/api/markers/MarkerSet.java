// Stand-in for BlueMap's MarkerSet: a labelled, maybe toggleable group of markers by id.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

public class MarkerSet {
    private final String label;
    private final boolean toggleable;
    private final boolean defaultHidden;
    /**
     * Holds only POI markers, where BlueMap's sets take any marker type; the label and flags are
     * final here, though BlueMap's can be set later.
     */
    private final Map<String, POIMarker> markers = new LinkedHashMap<>();

    private MarkerSet(String label, boolean toggleable, boolean defaultHidden) {
        this.label = label;
        this.toggleable = toggleable;
        this.defaultHidden = defaultHidden;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public boolean isToggleable() {
        return toggleable;
    }

    public boolean isDefaultHidden() {
        return defaultHidden;
    }

    public Map<String, POIMarker> getMarkers() {
        return markers;
    }

    public void put(String id, POIMarker marker) {
        markers.put(id, marker);
    }

    public void remove(String id) {
        markers.remove(id);
    }

    public static class Builder {
        private String label;
        private boolean toggleable;
        private boolean defaultHidden;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder toggleable(boolean toggleable) {
            this.toggleable = toggleable;
            return this;
        }

        public Builder defaultHidden(boolean defaultHidden) {
            this.defaultHidden = defaultHidden;
            return this;
        }

        public MarkerSet build() {
            return new MarkerSet(label, toggleable, defaultHidden);
        }
    }
}
