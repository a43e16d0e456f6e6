// Stand-in for the host program's map library: the junction view layer, read from table RDFPL_JUNCTION_VIEW.
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.JV_SignAsRealMapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderJunctionView extends LayerTileLoaderMapDisplay {
	/** Whether the layer's table is in the map database. */
	public boolean compiled;
	/** Whether the layer has no junction. */
	public boolean empty = true;
	private final Map map;
	private final String fileRootDir;

	public LayerTileLoaderJunctionView(Map map, String fileRootDir) {
		super("RDFPL_JUNCTION_VIEW");
		this.map = map;
		this.fileRootDir = fileRootDir;
		try (PreparedStatement count = map.prepareForAnyDB("select count(*) from RDFPL_JUNCTION_VIEW");
				ResultSet resultSet = count.executeQuery()) {
			compiled = resultSet.next();
			empty = resultSet.getLong(1) == 0;
		} catch (SQLException noTable) {
			compiled = false;
		}
	}

	/** The semicolon-separated root folders of the EJV and SaR files. */
	public String getFileRootDir() {
		return fileRootDir;
	}

	@Override
	public List<MapDisplayObject> getMapObjects(double lonMin, double lonMax, double latMin, double latMax) throws SQLException {
		List<MapDisplayObject> junctions = new ArrayList<>();
		if (!compiled)
			return junctions;
		try (PreparedStatement select = map.prepareForAnyDB("select CONDITION_ID, LAT, LON, Z, JV_FILE_NAME, SAR_FILE_NAME"
				+ " from RDFPL_JUNCTION_VIEW where LON between ? and ? and LAT between ? and ?")) {
			select.setDouble(1, lonMin);
			select.setDouble(2, lonMax);
			select.setDouble(3, latMin);
			select.setDouble(4, latMax);
			try (ResultSet resultSet = select.executeQuery()) {
				while (resultSet.next()) {
					JV_SignAsRealMapDisplayObject junction = new JV_SignAsRealMapDisplayObject();
					junction.conditionId = resultSet.getLong(1);
					junction.latLonZ = new double[] { resultSet.getDouble(2), resultSet.getDouble(3), resultSet.getDouble(4) };
					junction.jvFileName = resultSet.getString(5);
					junction.sarFileName = resultSet.getString(6);
					junctions.add(junction);
				}
			}
		}
		return junctions;
	}
}
