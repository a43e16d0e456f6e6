// Stand-in for the host program's map library: what a drawing step of the map component draws on.
package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.RDF_Viewer.MapComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

public class MDContext {
	private final Graphics2D graphics;
	private final MapComponent mapComponent;

	public MDContext(Graphics2D graphics, MapComponent mapComponent) {
		this.graphics = graphics;
		this.mapComponent = mapComponent;
	}

	/**
	 * Draws a point of the map as a dot as wide as the stroke. The stand-in draws no outline and no label:
	 * its callers give none.
	 */
	public void renderPoint(double lat, double lon, Color color, Color outlineColor, Stroke stroke, String label, int labelOffset, Font labelFont) {
		Point2D p = mapComponent.toScreen(lat, lon);
		float size = stroke instanceof BasicStroke ? ((BasicStroke) stroke).getLineWidth() : 1f;
		graphics.setColor(color);
		graphics.fill(new Ellipse2D.Double(p.getX() - size / 2, p.getY() - size / 2, size, size));
	}
}
