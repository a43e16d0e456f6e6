// Stand-in for the host program's map library: a junction of the junction view layer with its EJV and SaR file names.
package com.velvorix.rdf_psf_lite.map_object;

public class JV_SignAsRealMapDisplayObject extends MapDisplayObject {
	public long conditionId;
	public String jvFileName;
	public String sarFileName;
}
