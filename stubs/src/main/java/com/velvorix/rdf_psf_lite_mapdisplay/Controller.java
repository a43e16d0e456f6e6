// Stand-in for the host program's "RDF Display" plug-in: its Display Layers window, which lists the map's layers.
package com.velvorix.rdf_psf_lite_mapdisplay;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.util.Properties;

import javax.swing.JList;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;

public class Controller implements Plugin {
	private static final String WINDOW_NAME = "Display Layers";
	private RDFViewerComponent mainComponent;
	/** The map's layers; the highlighted ones are selected. */
	public JList<LayerTileLoaderMapDisplay> layerList;

	@Override
	public void init1(String name, Element config, Properties userSessionState) {
	}

	@Override
	public void init2(RDFViewerComponent component) {
		mainComponent = component;
		layerList = new JList<>(component.getMap().layers.toArray(new LayerTileLoaderMapDisplay[0]));
		JScrollPane window = new JScrollPane(layerList);
		window.setName(WINDOW_NAME);
		component.pluginWindowRegister(window, "Layers");
	}

	@Override
	public void shutdown() {
	}

	public void undockWindowAndHighlightLayers(LayerTileLoaderMapDisplay[] layers) {
		layerList.clearSelection();
		for (LayerTileLoaderMapDisplay layer : layers) {
			int index = mainComponent.getMap().layers.indexOf(layer);
			layerList.addSelectionInterval(index, index);
		}
		mainComponent.pluginWindowShowUndocked(WINDOW_NAME);
	}
}
