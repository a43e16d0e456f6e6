/*
 * Draws the junction view node from the shared Model as a cyan point on the map, but only while
 * the model's junction display flag is on and a node position has been set. The constructor
 * registers this object as a workflow element of the viewer's map component, and render then reads
 * the model's current flag and coordinates on each call.
 */
package com.velvorix.junction_view;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class MapRenderer implements MDWorkflowElement {
    private static final Color JV_NODE_COLOR = Color.CYAN;
    private static final Stroke JV_NODE_STROKE = new BasicStroke(10f);
    private MapComponent mapComponent;
    private Model model;

    public MapRenderer(RDFViewerComponent mainComponent, Model model){
        mapComponent = mainComponent.getMapComponent();
        this.model = model;
        // Registration hands out this object after both fields are assigned, so render can rely on
        // mapComponent and model being set.
        mapComponent.addWorkflowElement(this, 300);
    }

    @Override
    public void render(MDContext context) throws Exception {
	// jvNodeLat stays Integer.MAX_VALUE until a junction node position is set
	if (!model.showJunction || model.jvNodeLat==Integer.MAX_VALUE) return;
        // Only the position, colour and a 10-unit stroke are supplied; the remaining style
        // arguments are null or 0.
        context.renderPoint(model.jvNodeLat, model.jvNodeLon, JV_NODE_COLOR, null, JV_NODE_STROKE, null, 0, null);
    }
}
