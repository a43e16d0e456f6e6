// Stand-in for the host program RDF Viewer: the plug-in interface that the viewer loads.
package com.velvorix.RDF_Viewer;

import java.util.Properties;

import org.w3c.dom.Element;

public interface Plugin {
	/** Called first on every plug-in, with its element of the settings file. */
	void init1(String name, Element config, Properties userSessionState) throws Exception;

	/** Called once every plug-in has passed init1. */
	void init2(RDFViewerComponent component) throws Exception;

	void shutdown();
}
