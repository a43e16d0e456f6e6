// Stand-in for the host program's map library: an object of a map layer.
package com.velvorix.rdf_psf_lite.map_object;

public class MapObject {
}
