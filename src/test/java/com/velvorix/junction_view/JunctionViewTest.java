/*
 * JUnit tests that start the viewer from the sample settings file, fetch the Junction View
 * plug-in, and check what it shows. Each test works through the plug-in's config panel, map clicks
 * and router. It checks the SVG document in the plug-in's canvas, the status label, pixels painted
 * on the map and the captured log text. start builds a fresh viewer per test and adds a log
 * appender, which stop removes. The rule runs each test body on the event thread, except those
 * whose names begin with "guidance".
 */
package com.velvorix.junction_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.map_object.JV_SignAsRealMapDisplayObject;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;

import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.w3c.dom.Element;

/** Runs the plug-in in the stand-in host, loaded from the sample map as the start loads it. */
public class JunctionViewTest {
	private static final File SAMPLE_SETTINGS = new File("stubs/sample/settings.xml");
	/**
	 * Holds every message logged to the root logger while a test runs, one per line with no level,
	 * so tests can search it for the plug-in's messages.
	 */
	private final StringWriter log = new StringWriter();
	private final WriterAppender logAppender = new WriterAppender(new PatternLayout("%m%n"), log);
	private RDFViewerComponent viewer;
	private Controller junctionView;

	/**
	 * The host calls the plug-in on the event thread, which Batik's canvas needs; so do the tests, but for the
	 * guidance simulation, which waits for the event thread.
	 */
	@Rule
	public final TestRule onEventThread = (test, description) -> description.getMethodName().startsWith("guidance") ? test
			: new Statement() {
				@Override
				public void evaluate() throws Throwable {
					// A lambda cannot throw a checked Throwable, so it stores what the test threw
					// here and rethrows it on the JUnit thread. This way a failed assertion
					// reaches JUnit as itself.
					Throwable[] thrown = new Throwable[1];
					// Blocks the test thread until the whole test body has run on the event
					// thread.
					EventQueue.invokeAndWait(() -> {
						try {
							test.evaluate();
						} catch (Throwable t) {
							thrown[0] = t;
						}
					});
					if (thrown[0] != null)
						throw thrown[0];
				}
			};

	@Before
	public void start() throws Exception {
		// The appender is added before loading, so messages logged while the plug-ins start are
		// captured too.
		Logger.getRootLogger().addAppender(logAppender);
		viewer = RDFViewerComponent.load(SAMPLE_SETTINGS);
		junctionView = (Controller) viewer.getPluginByName("Junction View");
		// No frame shows the component, so it needs a size; at zero size, toScreen maps every
		// location to 0,0. The 600 by 500 size matches the image that mapColorAt paints into.
		viewer.getMapComponent().setSize(600, 500);
	}

	@After
	public void stop() {
		// start adds a new appender for each test, so removing it keeps appenders from piling up
		// on the shared root logger.
		Logger.getRootLogger().removeAppender(logAppender);
	}

	/** Clicks the map component where the junction lies. */
	private void click(double lat, double lon) {
		MapComponent map = viewer.getMapComponent();
		Point2D p = map.toScreen(lat, lon);
		// dispatchEvent delivers the click straight to the component's listeners, so the plug-in
		// has handled it when click returns. The pixel cast truncates, which the map's click
		// tolerance absorbs.
		map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, 0, 0, (int) p.getX(), (int) p.getY(), 1, false));
	}

	private SVGOMDocument drawn() {
		// The canvas is the first child of the plug-in's canvas panel, and its document is
		// whatever the plug-in last loaded.
		return (SVGOMDocument) ((JSVGCanvas) junctionView.configPanel.jPanel_SVGCanvas.getComponent(0)).getSVGDocument();
	}

	private Color mapColorAt(double lat, double lon) {
		MapComponent map = viewer.getMapComponent();
		BufferedImage image = new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB);
		// Paints the layers and the plug-in's drawing steps into an off-screen image. The pixel at
		// a junction shows whether the plug-in drew over the blue point.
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
		// "." stops at the line end, so only the rest of the Router plug-in's line is removed; the
		// file stays valid XML only while that element fits on one line.
		Files.writeString(settings, Files.readString(SAMPLE_SETTINGS.toPath()).replaceAll("<plugin name=\"Router\".*", ""));
		try {
			RDFViewerComponent.load(settings.toFile());
			// fail throws an Error, not an Exception, so the catch below does not swallow it.
			fail();
		} catch (Exception e) {
			assertEquals("Plugin Junction View requires 'Router' plugin", e.getMessage());
		}
	}

	@Test
	public void clickShowsJunctionAndMarksItOnTheMap() {
		// Blue before the click and cyan after show that the plug-in marks the selected junction
		// on the map.
		assertEquals(Color.BLUE, mapColorAt(52.5, 13.4));
		click(52.5, 13.4);
		SVGOMDocument doc = drawn();
		// The path is built from the aspect ratio folder, the view folder and the junction's EJV
		// file name; the defaults are 16x9 and the driver view.
		assertTrue(doc.getURL().endsWith("ASPECT_RATIO_16x9/JV_DRIVER/EJV_1.svg"));
		assertTrue(doc.getElementById("Signs") != null);
		assertEquals("Selected EJV condition 1001", junctionView.configPanel.statusLabel.getText());
		assertEquals(Color.CYAN, mapColorAt(52.5, 13.4));
	}

	private void selectAspectRatio(String aspectRatio) {
		// Buttons are matched by their text; an unknown ratio clicks nothing.
		for (AbstractButton b : Collections.list(junctionView.configPanel.buttonGroup_Aspect.getElements())) {
			if (b.getText().equals(aspectRatio))
				b.doClick();
		}
	}

	@Test
	public void aspectRatioAndViewChooseTheFiles() {
		click(52.5, 13.4);
		selectAspectRatio("4x3");
		assertTrue(drawn().getURL().endsWith("ASPECT_RATIO_4x3/JV_DRIVER/EJV_1.svg"));
		assertTrue(log.toString().contains("SaR file(s) found but not for aspect ratio 4x3"));
		// With no SaR file for 4x3, the EJV drawing is still shown but has no Signs element.
		assertEquals(null, drawn().getElementById("Signs"));
		selectAspectRatio("16x9");
		junctionView.configPanel.jRadio_Bird.doClick();
		assertTrue(drawn().getURL().endsWith("ASPECT_RATIO_16x9/JV_BIRD/EJV_1.svg"));
		junctionView.configPanel.jRadio_Driver.doClick();
		assertTrue(drawn().getURL().endsWith("ASPECT_RATIO_16x9/JV_DRIVER/EJV_1.svg"));
	}

	@Test
	public void dayMultiArrowsAndFontSizeRedraw() throws Exception {
		click(52.5, 13.4);
		assertEquals(null, drawn().getElementById("NIGHT"));
		assertEquals("none", drawn().getElementById("MULTI_ARROWS.201").getAttribute("display"));
		// DOM getAttribute returns "" for a missing attribute, so "" here means the element has no
		// display attribute and is shown.
		assertEquals("", drawn().getElementById("ARROWS.200").getAttribute("display"));
		junctionView.configPanel.jCB_Day.doClick();
		junctionView.configPanel.jCB_MultiArrows.doClick();
		assertEquals(null, drawn().getElementById("DAY"));
		assertEquals("inline", drawn().getElementById("NIGHT").getAttribute("display"));
		assertEquals("none", drawn().getElementById("ARROWS.200").getAttribute("display"));
		assertEquals("", drawn().getElementById("MULTI_ARROWS.201").getAttribute("display"));
		junctionView.configPanel.fontSizeScaleFactorField.setText("1.5");
		// Setting the field's text does not redraw, so the test redraws explicitly. The expected
		// "18.0" is the first text element's size after scaling by 1.5.
		junctionView.viewJunction();
		assertEquals("18.0", ((Element) drawn().getElementsByTagName("text").item(0)).getAttribute("font-size"));
	}

	@Test
	public void writeToFileSavesTheMergedDrawing() throws Exception {
		click(52.5, 13.4);
		Path dir = Files.createTempDirectory("jv");
		// The name has no extension; the plug-in appends ".svg".
		junctionView.configPanel.writeSVGFilename = dir.resolve("junction").toString();
		junctionView.viewJunction();
		String saved = Files.readString(dir.resolve("junction.svg"));
		assertTrue(saved.contains("id=\"ARROWS.200\"") && saved.contains("id=\"Signs\""));
		// The saved drawing refers to the sign stylesheet by an absolute file URL, so it still
		// works outside the sample folder.
		assertTrue(saved.contains("href=\"file:///" + new File("stubs/sample/files/ASPECT_RATIO_16x9/SR_SIGNS/sar.css").getAbsolutePath() + "\""));
	}

	@Test
	public void showLocationsHighlightsTheLayer() {
		// The plug-in undocks the Display Layers window and selects only the junction view layer.
		junctionView.popupAndHighlightLayer();
		assertTrue(viewer.undockedWindows.contains("Display Layers"));
		assertEquals(List.of(viewer.getMap().layers.getLayerByTableName("RDFPL_JUNCTION_VIEW")),
				junctionView.mapDisplayPlugin.layerList.getSelectedValuesList());
	}

	@Test
	public void errorPathsReachTheMessageBox() throws Exception {
		junctionView.configPanel.jCB_Day.doClick();
		// With no junction selected, toggling an option only updates the status.
		assertEquals("No junction selected", junctionView.configPanel.statusLabel.getText());
		click(52.52, 13.38);
		// The log accumulates over the whole test, so each check here only proves that some click
		// so far logged the message.
		assertTrue(log.toString().contains("No SAR file at this location"));
		assertTrue(log.toString().contains("EJV file EJV_9.svg not found in file root directories"));
		click(52.52, 13.42);
		assertTrue(drawn().getURL().endsWith("JV_DRIVER/EJV_1.svg"));
		click(52.48, 13.42);
		assertTrue(drawn().getURL().endsWith("SR_SIGNS/SAR_1.svg"));
		assertTrue(log.toString().contains("No EJV/SaR files at this location"));

		Path settings = Files.createTempFile("settings", ".xml");
		Files.writeString(settings, Files.readString(SAMPLE_SETTINGS.toPath()).replace("stubs/sample/files", ""));
		// junctionView still holds the first viewer's plug-in; only the log is checked after the
		// click on the new map.
		viewer = RDFViewerComponent.load(settings.toFile());
		viewer.getMapComponent().setSize(600, 500);
		click(52.5, 13.4);
		assertTrue(log.toString().contains("No file path defined for JV and SaR"));
	}

	@Test
	public void useRouteFadesWhatIsOffTheRoute() throws Exception {
		click(52.5, 13.4);
		// Guidance is switched on before the route is calculated.
		junctionView.configPanel.guidanceCheckBox.doClick();
		junctionView.routingPlugin.calculateRoute("100 200");
		junctionView.configPanel.jCB_UseRoute.doClick();
		SVGOMDocument doc = drawn();
		// Arrows off the route get a fill-opacity, and those on it keep none.
		assertEquals("0.18", doc.getElementById("ARROWS.300").getAttribute("fill-opacity"));
		assertEquals("", doc.getElementById("ARROWS.200").getAttribute("fill-opacity"));
		assertEquals("0.28", doc.getElementById("A_RIGHT").getAttribute("fill-opacity"));
		assertEquals("", doc.getElementById("A_STRAIGHT").getAttribute("fill-opacity"));
	}

	@Test
	public void guidanceShowsTheJunctionDuringSimulation() throws Exception {
		junctionView.configPanel.guidanceCheckBox.doClick();
		RouteSegment[] route = junctionView.routingPlugin.calculateRoute("100 200");
		assertTrue(route[0].guidances.isEmpty());
		// The first segment carries no guidance point; the second carries the junction with
		// condition 1001.
		assertEquals(1001, ((JV_SignAsRealMapDisplayObject) route[1].guidances.get(0).objectInfo).conditionId);

		Thread simulation = junctionView.routingPlugin.simulate();
		// The plug-in shows its window on the event thread, so this test runs off it and polls
		// every 50 ms, with no time limit.
		while (!viewer.undockedWindows.contains("Junction View"))
			Thread.sleep(50);
		assertEquals("Selected EJV condition 1001", junctionView.configPanel.statusLabel.getText());
		simulation.join();
		// Once the simulation ends, the guidance is hidden and the selection is cleared.
		assertEquals("No junction selected", junctionView.configPanel.statusLabel.getText());

		junctionView.configPanel.guidanceCheckBox.doClick();
		// With guidance switched off, a newly calculated route has no junction guidance.
		assertTrue(junctionView.routingPlugin.calculateRoute("100 200")[1].guidances.isEmpty());
	}
}
