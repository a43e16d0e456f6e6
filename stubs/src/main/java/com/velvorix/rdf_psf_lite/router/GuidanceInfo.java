// Stand-in for the host program's map library: a guidance point that a route listener put on a route segment.
package com.velvorix.rdf_psf_lite.router;

public class GuidanceInfo {
	public RouteListener listener;
	public Object objectInfo;
	/** How long the guidance is shown during a route simulation, in milliseconds. */
	public long displayTime;

	public GuidanceInfo(RouteListener listener, Object objectInfo, int priority, int distance, long displayTime) {
		this.listener = listener;
		this.objectInfo = objectInfo;
		this.displayTime = displayTime;
	}
}
