// Stand-in for the host program's map library: a map layer drawn on the map, read from one table.
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.MapObjectClickListener;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;

import java.sql.SQLException;
import java.util.List;

public abstract class LayerTileLoaderMapDisplay {
	/** Told of a click on any object of the layer. */
	public MapObjectClickListener layerWideClickListener;
	public final String tableName;

	protected LayerTileLoaderMapDisplay(String tableName) {
		this.tableName = tableName;
	}

	/** The layer's objects inside the box. */
	public abstract List<MapDisplayObject> getMapObjects(double lonMin, double lonMax, double latMin, double latMax) throws SQLException;

	@Override
	public String toString() {
		return tableName;
	}
}
