// Stand-in for the host program's "Router" plug-in: a window where a route is typed as road link PVIDs (a minus
// sign: driving towards the link's reference node). "Calculate route" builds the route from the map database's
// road links and hands it to the route listeners; "Simulate" shows and hides the route's guidance points in order.
package com.velvorix.router_gui;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.router.GuidanceInfo;
import com.velvorix.rdf_psf_lite.router.RouteListener;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Element;

public class Controller implements Plugin {
	private interface GuidanceStep {
		void run() throws Exception;
	}

	private final List<RouteListener> routeListeners = new ArrayList<>();
	private RDFViewerComponent mainComponent;
	private String name;
	private RouteSegment[] route;

	@Override
	public void init1(String name, Element config, Properties userSessionState) {
		this.name = name;
	}

	@Override
	public void init2(RDFViewerComponent component) {
		mainComponent = component;
		JTextField linksField = new JTextField(20);
		JButton calculateButton = new JButton("Calculate route");
		calculateButton.addActionListener(evt -> {
			try {
				calculateRoute(linksField.getText());
			} catch (Exception e) {
				mainComponent.showErrorMessageBox("Error calculating the route", e);
			}
		});
		JButton simulateButton = new JButton("Simulate");
		simulateButton.addActionListener(evt -> simulate());
		JPanel window = new JPanel();
		window.setName(name);
		window.add(new JLabel("Road link PVIDs:"));
		window.add(linksField);
		window.add(calculateButton);
		window.add(simulateButton);
		component.pluginWindowRegister(window, "Route");
	}

	@Override
	public void shutdown() {
	}

	public void addRouteListener(RouteListener listener) {
		routeListeners.add(listener);
	}

	public void removeRouteListener(RouteListener listener) {
		routeListeners.remove(listener);
	}

	/** Builds the route along the road links, one segment a link, and hands it to the route listeners. */
	public RouteSegment[] calculateRoute(String linkPVIds) throws Exception {
		String[] pvids = linkPVIds.trim().split("[\\s,]+");
		RouteSegment[] segments = new RouteSegment[pvids.length];
		for (int i = 0; i < pvids.length; i++) {
			long pvid = Long.parseLong(pvids[i]);
			segments[i] = new RouteSegment(pvid > 0, readRoadLink(Math.abs(pvid)));
		}
		route = segments;
		for (RouteListener listener : new ArrayList<>(routeListeners))
			listener.routeCalculated(segments);
		return segments;
	}

	private MapDisplayObjectRoadLink readRoadLink(long pvid) throws Exception {
		MapDisplayObjectRoadLink link = new MapDisplayObjectRoadLink();
		link.linkPVId = pvid;
		link.lanePVIds = new ArrayList<>();
		try (PreparedStatement select = mainComponent.getMap().prepareForAnyDB("select l.SHAPE, n.LANE_PVID from RDFPL_ROAD_LINK l"
				+ " left join RDFPL_LANE n on n.LINK_PVID = l.LINK_PVID where l.LINK_PVID = ?")) {
			select.setLong(1, pvid);
			try (ResultSet resultSet = select.executeQuery()) {
				while (resultSet.next()) {
					// the shape points' latitude, longitude and z, one after the other
					link.latLonZ = Arrays.stream(resultSet.getString(1).trim().split("[\\s,]+")).mapToDouble(Double::parseDouble).toArray();
					long lanePVId = resultSet.getLong(2);
					if (!resultSet.wasNull())
						link.lanePVIds.add(lanePVId);
				}
			}
		}
		if (link.latLonZ == null)
			throw new Exception("Road link " + pvid + " is not in the map");
		return link;
	}

	/**
	 * Walks the last calculated route's guidance points in route order, in a thread of its own: each is shown, and
	 * hidden again after its display time.
	 */
	public Thread simulate() {
		RouteSegment[] segments = route;
		Thread simulation = new Thread(() -> {
			for (int i = 0; segments != null && i < segments.length; i++) {
				int index = i;
				for (GuidanceInfo guidance : segments[i].guidances) {
					onEventThread(() -> guidance.listener.showGuidance(segments, index, guidance));
					try {
						Thread.sleep(guidance.displayTime);
					} catch (InterruptedException e) {
						return;
					}
					onEventThread(() -> guidance.listener.hideGuidance(guidance));
				}
			}
		}, "Route simulation");
		simulation.start();
		return simulation;
	}

	private void onEventThread(GuidanceStep step) {
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					step.run();
				} catch (Exception e) {
					mainComponent.showErrorMessageBox("Error in route guidance", e);
				}
			});
		} catch (Exception e) {
			mainComponent.showErrorMessageBox("Error in route simulation", e);
		}
	}
}
