// Stand-in for the host program's map library: told of a click on an object of a layer.
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;

import java.awt.event.MouseEvent;

public interface MapObjectClickListener {
	void mouseClicked(MapDisplayObject obj, double lon, double lat, MouseEvent e);
}
