// Stand-in for the host program's map library: a map object that is drawn on the map.
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObject extends MapObject {
	/** Latitude, longitude and z level of each point, one after the other. */
	public double[] latLonZ;
}
