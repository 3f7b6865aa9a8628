// Stand-in for Play services' com.google.android.gms.maps.model.TileProvider: the map draws nothing, so no tile is ever asked for.
package com.google.android.gms.maps.model;

/**
 * Empty in this stub, unlike Play services' interface, which declares getTile(x, y, zoom).
 */
public interface TileProvider {
}
