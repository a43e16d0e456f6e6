// Stand-in for the host program's map library: a step of the map component's drawing.
package com.velvorix.rdf_psf_lite.renderer;

public interface MDWorkflowElement {
	void render(MDContext context) throws Exception;
}
