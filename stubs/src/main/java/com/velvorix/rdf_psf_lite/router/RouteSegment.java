// Stand-in for the host program's map library: a part of a calculated route with its road links and guidance points.
package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class RouteSegment {
	/** Whether the segment is driven away from its links' reference node, that is, along their shape points. */
	public boolean drivingFromRefNode;
	public List<MapObject> linkMapObjects = new ArrayList<>();
	public List<GuidanceInfo> guidances = new ArrayList<>();

	public RouteSegment(boolean drivingFromRefNode, MapDisplayObjectRoadLink link) {
		this.drivingFromRefNode = drivingFromRefNode;
		linkMapObjects.add(link);
	}

	/** The index of the segment that holds the road link, or -1 when the link is not on the route. */
	public static int getLinkIndexInTheRoute(RouteSegment[] segments, long linkPVId) {
		return indexOf(segments, link -> link.linkPVId == linkPVId);
	}

	/** The index of the segment whose road link holds the lane, or -1 when the lane is not on the route. */
	public static int getLeavingLaneLinkIndexInTheRoute(RouteSegment[] segments, long lanePVId) {
		return indexOf(segments, link -> link.lanePVIds.contains(lanePVId));
	}

	private static int indexOf(RouteSegment[] segments, Predicate<MapDisplayObjectRoadLink> isWanted) {
		for (int i = 0; i < segments.length; i++) {
			for (MapObject link : segments[i].linkMapObjects) {
				if (isWanted.test((MapDisplayObjectRoadLink) link))
					return i;
			}
		}
		return -1;
	}
}
