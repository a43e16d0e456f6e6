// Stand-in for the host program's map library: a road link with its shape points and its lanes.
package com.velvorix.rdf_psf_lite.map_object;

import java.util.List;

public class MapDisplayObjectRoadLink extends MapDisplayObject {
	public long linkPVId;
	public List<Long> lanePVIds;
}
