// Stand-in for the host program's map library: the map database, over JDBC, and its layers.
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderJunctionView;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Map {
	/** Tiles are squares of this many degrees. */
	private static final double TILE_SIZE = 0.01;

	public final Layers layers = new Layers();
	private final Connection connection;

	/**
	 * @param jvSarFileRootDirs the semicolon-separated root folders of the junction view layer's EJV and SaR files
	 */
	public Map(Connection connection, String jvSarFileRootDirs) {
		this.connection = connection;
		layers.add(new LayerTileLoaderJunctionView(this, jvSarFileRootDirs));
	}

	public PreparedStatement prepareForAnyDB(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	/**
	 * The objects of the layer inside the box, by the key of their tile. The stand-in reads them from the
	 * database on every call, so whether missing tiles are to be loaded does not matter.
	 */
	public java.util.Map<Long, List<MapObject>> getMapObjects(LayerTileLoaderMapDisplay layer, double lonMin, double lonMax,
			double latMin, double latMax, boolean loadMissingTiles) throws SQLException {
		java.util.Map<Long, List<MapObject>> tiles = new TreeMap<>();
		for (MapDisplayObject object : layer.getMapObjects(lonMin, lonMax, latMin, latMax)) {
			long tileKey = (long) Math.floor(object.latLonZ[0] / TILE_SIZE) * 100000L + (long) Math.floor(object.latLonZ[1] / TILE_SIZE);
			tiles.computeIfAbsent(tileKey, key -> new ArrayList<>()).add(object);
		}
		return tiles;
	}

	public static class Layers extends ArrayList<LayerTileLoaderMapDisplay> {
		private static final long serialVersionUID = 1L;

		public LayerTileLoaderMapDisplay getLayerByTableName(String tableName) {
			for (LayerTileLoaderMapDisplay layer : this) {
				if (layer.tableName.equals(tableName))
					return layer;
			}
			return null;
		}
	}
}
