// Stand-in for Play services' com.google.android.gms.maps.model.TileOverlay: an overlay kept on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private final List<TileOverlay> mapOverlays;

    /** An overlay held in mapOverlays, the overlay list of its map. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> mapOverlays) {
        this.tileProvider = options.getTileProvider();
        this.mapOverlays = mapOverlays;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    /** Takes the overlay off its map. */
    public void remove() {
        mapOverlays.remove(this);
    }
}
