package com.velvorix.junction_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/** Runs the plug-in in the stand-in host, loaded from the sample map as the start loads it. */
public class JunctionViewTest {
	private static final File SAMPLE_SETTINGS = new File("stubs/sample/settings.xml");
	private final StringWriter log = new StringWriter();
	private final WriterAppender logAppender = new WriterAppender(new PatternLayout("%m%n"), log);
	private RDFViewerComponent viewer;
	private Controller junctionView;

	@Before
	public void start() throws Exception {
		Logger.getRootLogger().addAppender(logAppender);
		viewer = RDFViewerComponent.load(SAMPLE_SETTINGS);
		junctionView = (Controller) viewer.getPluginByName("Junction View");
		viewer.getMapComponent().setSize(600, 500);
	}

	@After
	public void stop() {
		Logger.getRootLogger().removeAppender(logAppender);
	}

	/** Clicks the map component where the junction lies, and returns the drawn document. */
	private SVGOMDocument click(double lat, double lon) {
		MapComponent map = viewer.getMapComponent();
		Point2D p = map.toScreen(lat, lon);
		map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, (int) p.getX(), (int) p.getY(), 1, false));
		return drawn();
	}

	private SVGOMDocument drawn() {
		return (SVGOMDocument) ((JSVGCanvas) junctionView.configPanel.jPanel_SVGCanvas.getComponent(0)).getSVGDocument();
	}

	private Color mapColorAt(double lat, double lon) {
		MapComponent map = viewer.getMapComponent();
		BufferedImage image = new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB);
		map.paint(image.getGraphics());
		Point2D p = map.toScreen(lat, lon);
		return new Color(image.getRGB((int) p.getX(), (int) p.getY()));
	}

	@Test
	public void loadTellsTheLayerIsReady() {
		assertTrue(junctionView.configPanel.statusLabel.getText().contains("click onto a blue point"));
	}

	@Test
	public void loadWithoutRouterFails() throws Exception {
		Path settings = Files.createTempFile("settings", ".xml");
		Files.writeString(settings, Files.readString(SAMPLE_SETTINGS.toPath()).replaceAll("<plugin name=\"Router\".*", ""));
		try {
			RDFViewerComponent.load(settings.toFile());
			fail();
		} catch (Exception e) {
			assertEquals("Plugin Junction View requires 'Router' plugin", e.getMessage());
		}
	}

	@Test
	public void clickShowsJunctionAndMarksItOnTheMap() {
		assertEquals(Color.BLUE, mapColorAt(52.5, 13.4));
		SVGOMDocument doc = click(52.5, 13.4);
		assertTrue(doc.getURL().endsWith("ASPECT_RATIO_16x9/JV_DRIVER/EJV_1.svg"));
		assertTrue(doc.getElementById("Signs") != null);
		assertEquals("Selected EJV condition 1001", junctionView.configPanel.statusLabel.getText());
		assertEquals(Color.CYAN, mapColorAt(52.5, 13.4));
	}
}
