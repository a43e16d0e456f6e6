// Stand-in for the host program RDF Viewer: its map component. It draws the objects of the map's layers as blue
// points, in a plain lat/lon projection of their extent, then the workflow elements in their order, and hands a
// click on a point to the point's layer's layerWideClickListener.
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class MapComponent extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MapComponent.class);
	private static final Stroke POINT_STROKE = new BasicStroke(8f);
	/** How far from a point, in pixels, a click still hits it. */
	private static final int CLICK_TOLERANCE = 6;

	private final Map map;
	private final TreeMap<Integer, List<MDWorkflowElement>> workflowElements = new TreeMap<>();
	/** The objects of the map's layers, read once: the map does not change. */
	private final List<MapDisplayObject> points = new ArrayList<>();
	/** The drawn area: lowest and highest latitude, lowest and highest longitude. */
	private final double[] extent = { 90, -90, 180, -180 };

	public MapComponent(Map map) throws SQLException {
		this.map = map;
		forEachObject(-180, 180, -90, 90, (layer, object) -> points.add(object));
		for (MapDisplayObject point : points) {
			extent[0] = Math.min(extent[0], point.latLonZ[0]);
			extent[1] = Math.max(extent[1], point.latLonZ[0]);
			extent[2] = Math.min(extent[2], point.latLonZ[1]);
			extent[3] = Math.max(extent[3], point.latLonZ[1]);
		}
		double margin = Math.max(Math.max(extent[1] - extent[0], extent[3] - extent[2]) / 10, 0.001);
		for (int i = 0; i < 4; i++)
			extent[i] += i % 2 == 0 ? -margin : margin;
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(600, 500));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				click(e);
			}
		});
	}

	/** Adds a drawing step; the steps are drawn after the layers, lowest order first. */
	public void addWorkflowElement(MDWorkflowElement element, int order) {
		workflowElements.computeIfAbsent(order, key -> new ArrayList<>()).add(element);
	}

	public Point2D toScreen(double lat, double lon) {
		return new Point2D.Double((lon - extent[2]) / (extent[3] - extent[2]) * getWidth(),
				(extent[1] - lat) / (extent[1] - extent[0]) * getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		MDContext context = new MDContext((Graphics2D) g, this);
		try {
			for (MapDisplayObject point : points)
				context.renderPoint(point.latLonZ[0], point.latLonZ[1], Color.BLUE, null, POINT_STROKE, null, 0, null);
			for (List<MDWorkflowElement> elements : workflowElements.values()) {
				for (MDWorkflowElement element : elements)
					element.render(context);
			}
		} catch (Exception e) {
			log.error("Error drawing the map", e);
		}
	}

	private void click(MouseEvent e) {
		double lonPerPixel = (extent[3] - extent[2]) / getWidth(), latPerPixel = (extent[1] - extent[0]) / getHeight();
		double lon = extent[2] + e.getX() * lonPerPixel, lat = extent[1] - e.getY() * latPerPixel;
		try {
			forEachObject(lon - CLICK_TOLERANCE * lonPerPixel, lon + CLICK_TOLERANCE * lonPerPixel,
					lat - CLICK_TOLERANCE * latPerPixel, lat + CLICK_TOLERANCE * latPerPixel, (layer, object) -> {
						if (layer.layerWideClickListener != null)
							layer.layerWideClickListener.mouseClicked(object, lon, lat, e);
					});
		} catch (SQLException ex) {
			log.error("Error finding the clicked map object", ex);
		}
	}

	private void forEachObject(double lonMin, double lonMax, double latMin, double latMax,
			BiConsumer<LayerTileLoaderMapDisplay, MapDisplayObject> action) throws SQLException {
		for (LayerTileLoaderMapDisplay layer : map.layers) {
			for (List<MapObject> tile : map.getMapObjects(layer, lonMin, lonMax, latMin, latMax, true).values()) {
				for (MapObject object : tile)
					action.accept(layer, (MapDisplayObject) object);
			}
		}
	}
}
