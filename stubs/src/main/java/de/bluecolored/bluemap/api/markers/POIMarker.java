// Stand-in for BlueMap's POIMarker: a point of interest with label, detail, position, icon (null address: BlueMap's default icon) and style classes.
package de.bluecolored.bluemap.api.markers;

import java.util.List;

public record POIMarker(String label, String detail, double x, double y, double z,
        String iconAddress, int anchorX, int anchorY, List<String> styleClasses) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String label;
        private String detail;
        private double x;
        private double y;
        private double z;
        private String iconAddress;
        private int anchorX;
        private int anchorY;
        private List<String> styleClasses = List.of();

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        /**
         * An unset detail stays null here; BlueMap's POI marker starts with its label as detail,
         * and its fields can still be changed after building.
         */
        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder position(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public Builder icon(String address, int anchorX, int anchorY) {
            this.iconAddress = address;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            return this;
        }

        public Builder defaultIcon() {
            return icon(null, 0, 0);
        }

        public Builder styleClasses(String... styleClasses) {
            this.styleClasses = List.of(styleClasses);
            return this;
        }

        public POIMarker build() {
            return new POIMarker(label, detail, x, y, z, iconAddress, anchorX, anchorY, styleClasses);
        }
    }
}
