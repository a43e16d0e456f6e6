// Stand-in for the host program RDF Viewer: its window, with the map component and the plug-in windows, and its
// start, which opens the map database named in the settings file and loads the plug-ins listed there.
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.Map;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RDFViewerComponent {
	private static final Logger log = Logger.getLogger(RDFViewerComponent.class);

	private final Map map;
	private final MapComponent mapComponent;
	private final java.util.Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final java.util.Map<String, JComponent> pluginWindows = new LinkedHashMap<>();
	/** The names of the plug-in windows that are shown in a window of their own. */
	public final Set<String> undockedWindows = new HashSet<>();
	private final JTabbedPane dockedWindows = new JTabbedPane();
	private JFrame frame;

	private RDFViewerComponent(Map map) throws Exception {
		this.map = map;
		mapComponent = new MapComponent(map);
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		RDFViewerComponent viewer = load(new File(args.length > 0 ? args[0] : "stubs/sample/settings.xml"));
		EventQueue.invokeLater(viewer::show);
	}

	/** Opens the map database that the settings file names and starts the plug-ins that it lists, in its order. */
	public static RDFViewerComponent load(File settingsFile) throws Exception {
		Element settings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(settingsFile).getDocumentElement();
		Element mapSettings = (Element) settings.getElementsByTagName("map").item(0);
		RDFViewerComponent viewer = new RDFViewerComponent(new Map(DriverManager.getConnection(mapSettings.getAttribute("url")),
				mapSettings.getAttribute("jvSarFileRootDirs")));
		NodeList pluginSettings = settings.getElementsByTagName("plugin");
		for (int i = 0; i < pluginSettings.getLength(); i++) {
			Element config = (Element) pluginSettings.item(i);
			Plugin plugin = (Plugin) Class.forName(config.getAttribute("class")).getDeclaredConstructor().newInstance();
			plugin.init1(config.getAttribute("name"), config, new Properties());
			viewer.plugins.put(config.getAttribute("name"), plugin);
		}
		for (Plugin plugin : viewer.plugins.values())
			plugin.init2(viewer);
		return viewer;
	}

	private void show() {
		frame = new JFrame("RDF Viewer");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mapComponent, dockedWindows));
		frame.pack();
		frame.setVisible(true);
	}

	public Map getMap() {
		return map;
	}

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	public Plugin getPluginByName(String name) {
		return plugins.get(name);
	}

	/** Adds a plug-in window, named by its component's name, to the docked windows. */
	public void pluginWindowRegister(JComponent window, String group) {
		pluginWindows.put(window.getName(), window);
		dockedWindows.addTab(window.getName(), null, window, group);
	}

	/** Brings the plug-in window forward. */
	public void pluginWindowShow(String name) {
		JComponent window = pluginWindows.get(name);
		if (!undockedWindows.contains(name)) {
			dockedWindows.setSelectedComponent(window);
		} else if (!GraphicsEnvironment.isHeadless()) {
			Window undocked = SwingUtilities.getWindowAncestor(window);
			undocked.setVisible(true);
			undocked.toFront();
		}
	}

	/** Shows the plug-in window in a window of its own. */
	public void pluginWindowShowUndocked(String name) {
		if (undockedWindows.add(name) && !GraphicsEnvironment.isHeadless()) {
			JFrame undocked = new JFrame(name);
			undocked.add(pluginWindows.get(name));
			undocked.pack();
		}
		pluginWindowShow(name);
	}

	/** Logs the error, and shows it in a message box when the viewer's window is showing. */
	public void showErrorMessageBox(String message, Exception e) {
		log.error(message, e);
		if (frame != null && frame.isShowing())
			JOptionPane.showMessageDialog(frame, e == null ? message : message + ": " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}
}
