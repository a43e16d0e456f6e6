// Stand-in for the host program's map library: told of route calculations and guidance points.
package com.velvorix.rdf_psf_lite.router;

public interface RouteListener {
	void routeCalculated(RouteSegment[] routeSegments) throws Exception;

	void showGuidance(RouteSegment[] routeSegments, int guidanceRouteSegmentIndex, GuidanceInfo guidanceInfo) throws Exception;

	void hideGuidance(GuidanceInfo guidanceInfo) throws Exception;
}
