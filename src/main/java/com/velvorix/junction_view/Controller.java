/*
 * Shows junction-view and sign SVG drawings for a map object chosen by a map click or by route
 * guidance, inside a Swing panel. init1 stores the plugin name and session state and creates the
 * logger. init2 then finds the "RDF Display" and "Router" plugins and builds the Model,
 * MapRenderer and ConfigPanel, so both must run before anything else. viewJunction is the shared
 * path for mouse clicks, route updates and showing or hiding guidance. It picks files by aspect
 * ratio and view type, parses them with Batik, fades items that are off the route, merges sign
 * groups into the junction drawing and hands the result to renderPanel. routeSegments is written
 * only by routeCalculated and read during rendering; while it is null, route-based filtering is
 * off.
 */
package com.velvorix.junction_view;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.MapObjectClickListener;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.JV_SignAsRealMapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.router.GuidanceInfo;
import com.velvorix.rdf_psf_lite.router.RouteListener;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

public class Controller implements Plugin, RouteListener, MapObjectClickListener
{

	/**
	 * Fill-opacity attribute name and the two values written onto faded signs and arrows; elements
	 * that are not faded keep the opacity from their file.
	 */
	private final String ATTRIBUTE_FILL_OPACITY = "fill-opacity";
	private final String SIGN_FILL_OPACITY = "0.28";
	private final String ARROW_FILL_OPACITY = "0.18";

	/**
	 * Host component, set in init2; used for plugin lookup, window control, error dialogs and map
	 * repaints.
	 */
	protected RDFViewerComponent mainComponent;
	private Model model;
	ConfigPanel configPanel;
	public com.velvorix.rdf_psf_lite_mapdisplay.Controller mapDisplayPlugin;
	private String name;
	private Properties userSessionState;
	/**
	 * Canvas from the last render; viewJunction disposes it before building a new one.
	 */
	private JSVGCanvas jvCanvas;

	com.velvorix.router_gui.Controller routingPlugin;
	/**
	 * Null until the first routeCalculated call; while null, viewJunction and setArrowOpacity
	 * apply no route filtering.
	 */
	protected RouteSegment[] routeSegments;

	/**
	 * Local element names looked up inside the SAR "routes" section.
	 */
	private final String svgObject = "SVGObject";
	private final String route_Element = "route";
	
	public Logger log; 

	
	@Override
	public void init1(String name, Element config, Properties userSessionState) throws Exception {
		// The log is created here, so init1 must run before any method that logs.
		this.name = name;
		this.userSessionState = userSessionState;
		
		log = Logger.getLogger(this.getClass());
		log.setLevel(Level.ALL);
	}
	
	@Override
	public void init2(RDFViewerComponent component) throws Exception
	{
		mainComponent = component;
		
		mapDisplayPlugin = (com.velvorix.rdf_psf_lite_mapdisplay.Controller)mainComponent.getPluginByName("RDF Display");
		if (mapDisplayPlugin == null) {
			throw new Exception("Junction view plugin requires 'RDF Display' plugin");
		}

		// Model is built from userSessionState, which init1 stored, so init2 depends on init1
		// having run.
		model = new Model(this, userSessionState, mainComponent.getMap());
		new MapRenderer(mainComponent, model);
		configPanel = new ConfigPanel(this, model);
		configPanel.setName(name);
		mainComponent.pluginWindowRegister(configPanel, "Visuals");
		// Clicks on any object of the junction layer reach mouseClicked, which casts them to
		// JV_SignAsRealMapDisplayObject.
		model.junctionViewLayer.layerWideClickListener = this;

		routingPlugin = (com.velvorix.router_gui.Controller)mainComponent.getPluginByName("Router");
		if (routingPlugin == null) {
			throw new Exception("Plugin " + name + " requires 'Router' plugin");
		}
	}
	
	/**
	 * Displays the selected junction
	 * @throws Exception
	 */
	void viewJunction() throws Exception
	{
		// The old canvas is cleared first, so any early return below leaves an empty panel rather
		// than a stale drawing.
		configPanel.jPanel_SVGCanvas.removeAll();
		configPanel.jPanel_SVGCanvas.repaint();
		if (jvCanvas != null)
			jvCanvas.dispose();
		
		// With no selected object, only the status text and showJunction change, and the map is
		// repainted so the renderer drops the junction.
		if (model.currentJvSarMapObject == null) {
			configPanel.statusLabel.setText("No junction selected");
			configPanel.validate();
			configPanel.repaint();
			model.showJunction = false;
			mainComponent.getMapComponent().repaint();
			return;
		}
		log.info("Junction View Condition ID " + model.currentJvSarMapObject.conditionId);
	
		configPanel.statusLabel.setText("Selected EJV condition " + model.currentJvSarMapObject.conditionId);
		
		// latLonZ holds latitude at index 0 and longitude at index 1.
		model.jvNodeLat = model.currentJvSarMapObject.latLonZ[0];
		model.jvNodeLon = model.currentJvSarMapObject.latLonZ[1];
		
		// The aspect ratio is the text of the selected radio button; with none selected the method
		// returns with the panel cleared and showJunction unchanged.
		String userSelectedAspectRatio = null;
		for (Enumeration<AbstractButton> buttons = configPanel.buttonGroup_Aspect.getElements(); buttons.hasMoreElements();) {
			AbstractButton b = buttons.nextElement();
			if (b.isSelected())
				userSelectedAspectRatio = b.getText();
		}
		if(userSelectedAspectRatio==null) return;
		boolean userSelectedBirdView = configPanel.jRadio_Bird.isSelected();
				
		// Missing SAR files only raise a message box, and the method keeps going so an EJV file
		// can still be shown.
		ArrayList<String> sarFilePaths = new ArrayList<String>();
		if(model.currentJvSarMapObject.sarFileName == null) {
			mainComponent.showErrorMessageBox("No SAR file at this location", null);
		}
		else {
			sarFilePaths.addAll(model.findJvOrSarFilesOfAllAspectRatios(model.currentJvSarMapObject.sarFileName));
			if(sarFilePaths.isEmpty()) {
				mainComponent.showErrorMessageBox("SaR file " + model.currentJvSarMapObject.sarFileName + " not found in file root directories", null);
			}
		}
		String sarFilePath = null;
		// For each candidate, the ratio is the substring from "ASPECT_RATIO_" up to the character
		// before "SR_". For "ASPECT_RATIO_4x3_SR_x.svg" that is "ASPECT_RATIO_4x3", which matches
		// a button text of "4x3". If several files match, the last one wins.
		for (Iterator<String> i_SAR = sarFilePaths.iterator(); i_SAR.hasNext(); ) {
			String fPath = i_SAR.next();
			int startIdx = fPath.indexOf("ASPECT_RATIO_");
			int endIndex = fPath.indexOf("SR_", startIdx);
			String sarAspectRatio = fPath.substring(startIdx, endIndex-1);
			if(sarAspectRatio.contains(userSelectedAspectRatio))
				sarFilePath = fPath;
		}
		if(!sarFilePaths.isEmpty() && sarFilePath == null)
			mainComponent.showErrorMessageBox("SaR file(s) found but not for aspect ratio " + userSelectedAspectRatio, null);
		
		ArrayList<String> ejvFilePaths = new ArrayList<String>();
		if(model.currentJvSarMapObject.jvFileName == null) {
			mainComponent.showErrorMessageBox("No EJV/SaR files at this location", null);
		}
		else {
			ejvFilePaths.addAll(model.findJvOrSarFilesOfAllAspectRatios(model.currentJvSarMapObject.jvFileName));
			if(ejvFilePaths.isEmpty()) {
				mainComponent.showErrorMessageBox("EJV file " + model.currentJvSarMapObject.jvFileName + " not found in file root directories", null);
			}
		}
		String ejvFilePath = null;
		// EJV candidates must also agree with the bird-view radio: a path holding "BIRD" in any
		// case counts as bird view. The ratio is then cut out as for SAR files, ending at "JV_".
		for (Iterator<String> i_EJV = ejvFilePaths.iterator(); i_EJV.hasNext(); ) {
			String fPath = i_EJV.next();
			boolean birdView = fPath.toUpperCase().contains("BIRD");
			if (userSelectedBirdView != birdView)
				continue;
			int startIdx = fPath.indexOf("ASPECT_RATIO_");
			int endIndex = fPath.indexOf("JV_", startIdx);
			String jvAspectRatio = fPath.substring(startIdx, endIndex-1);
			if(jvAspectRatio.contains(userSelectedAspectRatio))
				ejvFilePath = fPath;
		}

		// svgSignDoc is kept so its sign groups can be merged into the EJV drawing further down.
		Document svgSignDoc = null;
		HashSet<String> refFilterSAR = null;
		if (sarFilePath != null) {
			log.info("Rendering SaR file " + sarFilePath);
			configPanel.jButton_Write.setEnabled(true);
			
			//Parse SAR file
			String parser = XMLResourceDescriptor.getXMLParserClassName();
			SAXSVGDocumentFactory docFactory = new SAXSVGDocumentFactory(parser);				
			// The file URI is passed as the document URI so that relative references inside the
			// SVG resolve against the file's folder.
			svgSignDoc = docFactory.createDocument(new File(sarFilePath).toURI().toString(), new BufferedInputStream(new FileInputStream(sarFilePath)));
			Element rootElement = svgSignDoc.getDocumentElement();
			
			// Collects refId values of SVGObject elements under route lanes; it is filled only
			// when "use route" is checked and a route exists.
			refFilterSAR = new HashSet<String>();
			//iterate into SAR file
			NodeList sarNodes = rootElement.getChildNodes();
			for (int i=0; i < sarNodes.getLength(); i++) {

				if (sarNodes.item(i) instanceof Element) {
					Element elm = (Element) sarNodes.item(i);
					
					// Children are visited in document order, so the set is filled only from a
					// "routes" element that comes before the "Signs" group.
					if (elm.getLocalName().equals("routes")) {
						//First get routes in SAR file and then iterate into matching route in SAR based on destination link PV ID
						if(configPanel.jCB_UseRoute.isSelected() && routeSegments != null) {
							
							NodeList routes = elm.getChildNodes();
							for (int routeidx=0; routeidx < routes.getLength(); routeidx++) {
								
								if (routes.item(routeidx) instanceof Element) {
									Element routeElm = (Element) routes.item(routeidx);
									
									if (route_Element.equals(routeElm.getLocalName())) {
										//get value of destinationLinkPVId 
										String destinationLinkPVIdStr = routeElm.getAttribute("destinationLinkPVId");
										// getAttribute returns an empty string for an absent
										// attribute, and parseInt then throws
										// NumberFormatException out of viewJunction.
										int destinationLinkPVId = Integer.parseInt(destinationLinkPVIdStr.trim());
										
										//compare with destinationLinkPVId of any of the route segments
										if (RouteSegment.getLinkIndexInTheRoute(routeSegments, destinationLinkPVId) >= 0) {
											
											//next get allowed lanes and then get SVG arrows ID associated with each 
											NodeList laneRefs = routeElm.getChildNodes();
											
											// Both branches below add refIds, so the set collects
											// the SVGObject refIds of every lane of each route
											// whose destination link is on the current route,
											// whether or not that lane matches.
											for (int j=0; j < laneRefs.getLength(); j++) {
												if (laneRefs.item(j) instanceof Element) {
													Element laneRef = (Element) laneRefs.item(j);
													int laneId = Integer.parseInt(laneRef.getAttribute("destinationLanePVId").trim());
													
													//Matching route segment and lane
													if (RouteSegment.getLeavingLaneLinkIndexInTheRoute(routeSegments, laneId) >= 0) {
														
														//get SVG elements associated with matched lane
														NodeList svgIdRefs = laneRef.getChildNodes();
														for (int k=0; k < svgIdRefs.getLength(); k++) {
															if (svgIdRefs.item(k) instanceof Element) {
																if (svgObject.equals(svgIdRefs.item(k).getLocalName())) {
																	//adding matched Arrows svg Ids to refFilterSAR
																	refFilterSAR.add(((Element)svgIdRefs.item(k)).getAttribute("refId"));
																}
															}
														}
													}
													else {
														//get SVG elements associated with unmatched lane(s) as we are here
														NodeList svgIdRefs = laneRef.getChildNodes();
														for (int k=0; k < svgIdRefs.getLength(); k++) {
															if (svgIdRefs.item(k) instanceof Element) {
																if (svgObject.equals(svgIdRefs.item(k).getLocalName())) {
																	//adding Arrows svg Ids to refFilterSAR
																	refFilterSAR.add(((Element)svgIdRefs.item(k)).getAttribute("refId"));
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					else {
						//check for Signs
						if (configPanel.jCB_UseRoute.isSelected() && elm.getLocalName().equals("g")) {
							// Only the top-level "Signs" group is processed, matched
							// case-insensitively, and only while "use route" is checked.
							if (elm.getAttribute("id").equalsIgnoreCase("Signs")) {
								//Set opacity for Signs, if Signs are not in the route
								setSignOpacity(elm, refFilterSAR);
							}
						}
					}
				}
			}

			// getElementsByTagName reaches text elements at any depth. Each font-size is
			// multiplied by the factor field, so "12" with a factor of "1.5" becomes "18.0". A
			// value with a unit, such as "12px", makes parseFloat throw.
			NodeList textNodes = rootElement.getElementsByTagName("text");
			for(int i=0; i < textNodes.getLength(); i++) {
				Element e = (Element)textNodes.item(i);
				String fs = e.getAttribute("font-size");
				if(fs != null && !fs.isEmpty()) {
					e.setAttribute("font-size", Float.toString(Float.parseFloat(fs) * Float.parseFloat(configPanel.fontSizeScaleFactorField.getText())));
				}
			}

			// The SAR drawing is rendered alone only when there is no EJV file; otherwise it is
			// merged below.
			if (ejvFilePath == null)
				renderPanel(svgSignDoc);
		}

		if (ejvFilePath != null) {
			log.info("Rendering EJV file " + ejvFilePath);
			configPanel.jCB_Day.setEnabled(true);
			
			//Parse EJV file
			String parser = XMLResourceDescriptor.getXMLParserClassName();
			SAXSVGDocumentFactory docFactory = new SAXSVGDocumentFactory(parser);				
			Document svgJVDoc = docFactory.createDocument(new File(ejvFilePath).toURI().toString(), new BufferedInputStream(new FileInputStream(ejvFilePath)));
			Element rootElement = svgJVDoc.getDocumentElement();

			//Merge SAR into EJV (for cases where JV points to a SAR)
			if(svgSignDoc != null) {
				// Processing instructions from the SAR document, such as stylesheet links, get
				// their href rewritten to an absolute file URI. Instructions without an href are
				// not carried over.
				NodeList docNodes = svgSignDoc.getChildNodes();
				for(int i=0; i<docNodes.getLength(); i++) {
					Node n = docNodes.item(i);
					if(n instanceof ProcessingInstruction) {
						Node proc = svgJVDoc.importNode(n, true);						
						svgJVDoc.adoptNode(proc);
						
						String procData = ((ProcessingInstruction)proc).getData();
						int hrefStart = procData.indexOf("href=");
						if(hrefStart != -1)
						{				
							// Strip off the path from the CSS file reference
							hrefStart = hrefStart + 6;
							int hrefEnd = procData.indexOf('"', hrefStart);
							int cssStart = hrefStart;
							// Only backslash separators move cssStart, so "C:\css\a.css" keeps
							// "\a.css", while a path written with forward slashes is kept whole.
							// Either part is then resolved under the SAR file's folder.
							if(procData.lastIndexOf('\\') > cssStart)
								cssStart = procData.lastIndexOf('\\');
							String hrefCSS = procData.substring(cssStart, hrefEnd);
							String newCSSURI = procData.substring(0, hrefStart);
							
							//Reference the CSS file in the directory of the SAR file
							try {
								File cssFile = new File(new File(sarFilePath).getParentFile(), hrefCSS);
								newCSSURI = newCSSURI + "file:///" + cssFile.getAbsolutePath() + '"';
								newCSSURI = newCSSURI.replace('\\', '/');
							}
							catch(Throwable t) {
								log.error("Guessing CSS file location went wrong for SignAsReal file " + sarFilePath, t);
							}

							//replace old PI with new sanitized PI
							proc = svgJVDoc.createProcessingInstruction(((ProcessingInstruction)proc).getTarget(), newCSSURI);
							// The rebuilt instruction is appended at document level, after the
							// root element.
							svgJVDoc.appendChild(proc);
						}
					}
				}
				// Top-level g groups of the SAR file are appended after the EJV content, so under
				// SVG paint order the signs are drawn on top.
				Element svgSignRoot = svgSignDoc.getDocumentElement();						
				NodeList signNodes = svgSignRoot.getChildNodes();
				for(int i=0; i<signNodes.getLength(); i++) {
					Node n = signNodes.item(i);
					if(n instanceof Element) {
						Element e = (Element) n;
						if(e.getTagName().equals("g")) {
							Node sign = svgJVDoc.importNode(e, true);
							rootElement.appendChild(sign);							
						}
					}
				}
			}

			renderPanel(svgJVDoc);
		}	
		
		// This is always true here because the null case returned earlier; the plugin window is
		// shown before the map is repainted.
		model.showJunction = model.currentJvSarMapObject != null;
		if (model.showJunction)
			mainComponent.pluginWindowShow(this.name);
		mainComponent.getMapComponent().repaint();
	}
	
	// Shows the SVG document in the config panel and saves it if an output file name is set
	private void renderPanel(Document svgDoc) throws IOException {
		configPanel.jPanel_SVGCanvas.removeAll();
		configPanel.jPanel_SVGCanvas.repaint();

		Element rootElement = svgDoc.getDocumentElement();		
		// Unit suffixes px and pt are removed and the value truncated, so "1280.5px" gives 1280;
		// any other unit makes parseDouble throw.
		int docWidth = (int) Double.parseDouble(rootElement.getAttribute("width").replace("px", "").replace("pt", ""));
		int docHeight = (int) Double.parseDouble(rootElement.getAttribute("height").replace("px", "").replace("pt", ""));
		
		// Day/night selection and arrow opacity change the DOM before it is handed to the canvas.
		chooseDayNight(rootElement);
		setArrowOpacity(rootElement);
		
		jvCanvas = new JSVGCanvas();
		jvCanvas.setSize(new Dimension(docWidth, docHeight));
		jvCanvas.setBackground(new Color(200,200,200));
		// ALWAYS_DYNAMIC keeps the document as a live DOM inside the canvas.
		jvCanvas.setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
		jvCanvas.setDocument(svgDoc);
		configPanel.jPanel_SVGCanvas.setLayout(new BorderLayout());
		configPanel.jPanel_SVGCanvas.add(jvCanvas, BorderLayout.CENTER);
		configPanel.validate();
		
		// Saving writes the document as modified above, including the removed day/night groups and
		// the opacity changes.
		if(configPanel.writeSVGFilename != null)
			saveSvgFileTo(configPanel.writeSVGFilename, svgDoc.getDocumentElement());		
	}
	
	@Override
	public void shutdown() {
	}

	/**
	 * Removes DAY or NIGHT elements from the document depending on "Day" checkbox
	 * @param rootElement
	 */
	private void chooseDayNight(Element rootElement) {
		// The child NodeList is live, so i is decremented after each removal to avoid skipping the
		// node that shifts into the freed slot. With Day checked, NIGHT groups are removed and DAY
		// groups stay. Unchecked, DAY groups are removed and NIGHT groups are forced visible.
		NodeList nl = rootElement.getChildNodes();
		for(int i=0; i<nl.getLength(); i++) {
			Node nde = nl.item(i);
			if((nde instanceof Element) && ((Element)nde).getTagName().equals("g")) {
				Element elm = (Element) nde;
				if(elm.getAttribute("id").equals("DAY") && !(configPanel.jCB_Day.isSelected())) {
					elm.getParentNode().removeChild(nde);
					i--;
				}
				else if(elm.getAttribute("id").equals("NIGHT")) {
					if(configPanel.jCB_Day.isSelected()) {
						elm.getParentNode().removeChild(nde);
						i--;
					}
					else {
						elm.setAttribute("display", "inline"); //Displays Night element
						elm.setAttribute("style", "display: inline"); //Both attributes are set
					}
				}
			}
		}
	}

	/**
	 * Set Arrow transparency for the arrows not in the route 
	 * 
	 * @param rootElement
	 */
	private void setArrowOpacity(Element rootElement) {
		// Only g children are examined. A group with neither destination attribute is treated as a
		// container and handled by the same method recursively. Groups carrying either attribute
		// are hidden or faded according to their id prefix and the checkboxes.
		NodeList nl = rootElement.getChildNodes();
		for(int i=0; i<nl.getLength(); i++) {
			Node nde = nl.item(i);
			if((nde instanceof Element) && ((Element)nde).getTagName().equals("g")) {
				Element elm = (Element) nde;

				// Distinguish the a multiple arrows group from a single arrow group 
				// In case multiple arrows without sa, must be paired to go to a 
				// single destinationLinkPVID
				// In case multiple arrows with sa, pair with one or more destinationLinkPVID
				// and also with one or more destinationLanePVID
				String destLinkPVID_s = elm.getAttribute("destinationLinkPVID");
				String destLanePVID_s = elm.getAttribute("destinationLanePVID");
				// A missing or empty attribute counts as 0. These names end in "PVID", unlike the
				// "PVId" attributes in the SAR routes section, and DOM names are case-sensitive.
				int destLinkPVID = (destLinkPVID_s!=null && !destLinkPVID_s.isEmpty())?Integer.parseInt(destLinkPVID_s):0;
				int destLanePVID = (destLanePVID_s!=null && !destLanePVID_s.isEmpty())?Integer.parseInt(destLanePVID_s):0;
				if(destLinkPVID == 0 && destLanePVID == 0) {
					setArrowOpacity(elm);
				}
				// Case of multiple arrows and/or lane associations
				else {
					// Route filtering needs both the checkbox and a computed route.
					boolean useRoute = (configPanel.jCB_UseRoute.isSelected() && routeSegments != null);

					// Hide or filter out if appropriate according to the other checkboxes
					if (elm.getAttribute("id").startsWith("ARROWS.")) {
						//Hide single arrows if multi arrows are shown
						if (configPanel.jCB_MultiArrows.isSelected()) {
							// Single-arrow groups are hidden whenever multi-arrows are on;
							// otherwise they are faded when their destination link is not on the
							// route.
							elm.setAttribute("display", "none");
						}
						else if (useRoute) {
							// Make the arrow transparent if not in the route
							if (RouteSegment.getLinkIndexInTheRoute(routeSegments, destLinkPVID) < 0) {
								elm.setAttribute(ATTRIBUTE_FILL_OPACITY, ARROW_FILL_OPACITY);
							}
						}
					} 
					else if (elm.getAttribute("id").startsWith("MULTI_ARROWS.")) {
						//Hide multi arrows if they are not selected
						if (!configPanel.jCB_MultiArrows.isSelected()) {
							// Multi-arrow groups are hidden when the checkbox is off. Otherwise
							// the link test is tried first and the lane test only when the link
							// test does not fade.
							elm.setAttribute("display", "none");
						}
						// Make the arrows transparent if their link or lane is not in the route
						else if (destLinkPVID != 0 && useRoute
								&& RouteSegment.getLinkIndexInTheRoute(routeSegments, destLinkPVID) < 0) {
							elm.setAttribute(ATTRIBUTE_FILL_OPACITY, ARROW_FILL_OPACITY);
						}
						else if (destLanePVID != 0 && useRoute
								&& RouteSegment.getLeavingLaneLinkIndexInTheRoute(routeSegments, destLanePVID) < 0) {
							elm.setAttribute(ATTRIBUTE_FILL_OPACITY, ARROW_FILL_OPACITY);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Updates the selected junction if there is one on the new route
	 */
	@Override
	public void routeCalculated(RouteSegment[] routeSegments) throws Exception {
		//Recompute EJV and SAR for new route
		this.routeSegments = routeSegments;
		// The current junction is redrawn first, so a failure there is thrown before any guidance
		// entries are added.
		log.info("Recomputing EJV+SaR for new route");
		
		viewJunction();
		
		//Check if an EJV is at the end of any of the route segments
		for(RouteSegment rs : routeSegments)
		{
			//Get location of the last node of the route segment
			int n1 = (rs.drivingFromRefNode) ? 0 : rs.linkMapObjects.size()-1;
			// If drivingFromRefNode is set, the node is taken from the first link's first
			// coordinate triple; otherwise from the last link's last triple, for example index 3
			// when latLonZ has six values.
			int n2 = (rs.drivingFromRefNode) ? 0 : ((MapDisplayObjectRoadLink) rs.linkMapObjects.get(n1)).latLonZ.length-3;
			double lastNodeLat = ((MapDisplayObjectRoadLink) rs.linkMapObjects.get(n1)).latLonZ[n2];
			double lastNodeLon = ((MapDisplayObjectRoadLink) rs.linkMapObjects.get(n1)).latLonZ[n2+1];
			double lastNodeZ = ((MapDisplayObjectRoadLink) rs.linkMapObjects.get(n1)).latLonZ[n2+2];
			// Search for EJV/SaR at the end of this route segment
			Iterator<Map.Entry<Long, List<MapObject>>> tilesInRect = model.map.getMapObjects(model.junctionViewLayer,
				lastNodeLon-0.001, lastNodeLon+0.001, lastNodeLat-0.001, lastNodeLat+0.001, true).entrySet().iterator();
			while(tilesInRect.hasNext()) {
				Map.Entry<Long, List<MapObject>> tile = tilesInRect.next();
				List<MapObject> ejvSarObjects = tile.getValue(); 
				for(MapObject mo : ejvSarObjects) {
					JV_SignAsRealMapDisplayObject ejvSarObject = (JV_SignAsRealMapDisplayObject) mo;
					//convert to int to avoid rounding errors
					int decisionNodeLat = (int)Math.round(ejvSarObject.latLonZ[0]*100000.0);
					int decisionNodeLon = (int)Math.round(ejvSarObject.latLonZ[1]*100000.0);
					int decisionNodeZ   = (int)Math.round(ejvSarObject.latLonZ[2]);

					if(decisionNodeLat == (int)Math.round(lastNodeLat*100000.0) && decisionNodeLon == (int)Math.round(lastNodeLon*100000.0) &&
						decisionNodeZ == (int)Math.round(lastNodeZ)) {
						// Each matching object adds a guidance entry that points back to this
						// controller, which the Router later passes to showGuidance and
						// hideGuidance.
						rs.guidances.add(new GuidanceInfo(this, ejvSarObject, 5, 100, 15000L));
					}
				}
			}
		}
	}

	@Override
	public void showGuidance(RouteSegment[] routeSegments, int guidanceRouteSegmentIndex, GuidanceInfo guidanceInfo) throws Exception {
		// The guidance object is taken to be a JV_SignAsRealMapDisplayObject; the window is
		// undocked before the drawing is rebuilt.
		model.currentJvSarMapObject = (JV_SignAsRealMapDisplayObject) guidanceInfo.objectInfo;
		log.info("Showing EJV+SaR guidance point at condition " + model.currentJvSarMapObject.conditionId + " on route");
		mainComponent.pluginWindowShowUndocked(this.name);
		viewJunction();
	}

	@Override
	public void hideGuidance(GuidanceInfo guidanceInfo) throws Exception {
		// viewJunction then follows its null path: empty panel, status text and map repaint.
		model.currentJvSarMapObject = null;
		model.showJunction = false;
		viewJunction();		
	}

	private void setSignOpacity(Element elm, HashSet<String> refFilterSar) {
		// Walks the sign tree recursively. Ids not starting with 'A' are treated as containers and
		// descended into. An 'A' id found in the route set is skipped and keeps its opacity. Other
		// 'A' ids are faded while "use route" is checked, unless their type is "Panel", which is
		// descended into instead.
		NodeList kids = elm.getChildNodes();
		for(int i=0; i < kids.getLength(); i++) {
			if(kids.item(i) instanceof Element) {
				String id = ((Element)kids.item(i)).getAttribute("id");
				// charAt(0) throws StringIndexOutOfBoundsException for a child with an empty or
				// absent id.
				if(id.charAt(0) != 'A') {
					if((id.startsWith("SIGN_")) && !(configPanel.jCB_UseRoute.isSelected())) //not in route
						((Element)kids.item(i)).setAttribute(ATTRIBUTE_FILL_OPACITY, SIGN_FILL_OPACITY);
					setSignOpacity((Element) kids.item(i), refFilterSar);
				}
				else if(refFilterSar.contains(id))
					continue;
				else if (configPanel.jCB_UseRoute.isSelected() && id.charAt(0) == 'A') //sign ids
				{ 
					//don't change opacity if the element is a panel
					String type = ((Element)kids.item(i)).getAttribute("type");
					if(type != null && type.length() != 0 && type.equals("Panel"))
						setSignOpacity((Element) kids.item(i), refFilterSar);
					else if (!refFilterSar.contains(id)) // not in route keep faded
						((Element)kids.item(i)).setAttribute(ATTRIBUTE_FILL_OPACITY, SIGN_FILL_OPACITY);
				}
			}
		}
	}
	
	/**
	 * Saves the document of the given element as an SVG file
	 * @param filename
	 * @param rootElement 
	 * @throws IOException
	 */
	public void saveSvgFileTo(String filename, Element rootElement) throws IOException {
		try {
	        // A TransformerException is logged to the console and shown in a dialog, while an
	        // IOException from opening the file goes to the caller.
	        Transformer transformer = TransformerFactory.newInstance().newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        DOMSource source = new DOMSource(rootElement.getOwnerDocument());
			// The extension check ignores case, so "out" becomes "out.svg" while "a.SVG" is kept
			// as is.
			if(!filename.toLowerCase().endsWith(".svg"))
				filename = filename + ".svg";
	        File outFile = new File(filename);
	        File parentDir = outFile.getParentFile();
	        // Missing parent folders are created; a bare file name has no parent and is written to
	        // the working directory.
	        if(parentDir != null)
	        	parentDir.mkdirs();
			// try-with-resources closes the stream even when the transform fails.
			try(FileOutputStream fout = new FileOutputStream(outFile)) {
				StreamResult result = new StreamResult(fout);
				transformer.transform(source, result);	
			}
		}
		catch(TransformerException e) {			
			e.printStackTrace();
			mainComponent.showErrorMessageBox("Error saving SVG file", e);
		}
	}

	/**
	 * Popup MapDisplayPlugin and highlight the junction view layer
	 */
	public void popupAndHighlightLayer() {
		try {
			// Any failure is logged and shown to the user rather than thrown.
			mapDisplayPlugin.undockWindowAndHighlightLayers(new LayerTileLoaderMapDisplay[]{model.junctionViewLayer});	
		}
		catch(Exception e) {
			String msg = "Error showing Map Display plugin";
			log.error(msg, e);
			mainComponent.showErrorMessageBox(msg, e);
		}
	}

	@Override
	public void mouseClicked(MapDisplayObject obj, double lon, double lat, MouseEvent e) {
		try
		{
			// The cast relies on the layer-wide listener set in init2, so only junction-layer
			// objects arrive here.
			model.currentJvSarMapObject = (JV_SignAsRealMapDisplayObject) obj;
			viewJunction();
		}
		catch(Exception ex)
		{
			// Errors from viewJunction, including file and parse failures, are logged with the
			// condition id and shown in a dialog.
			log.error("Error showing EJV/SaR with condition_id " + ((JV_SignAsRealMapDisplayObject) obj).conditionId, ex);
			mainComponent.showErrorMessageBox("Error viewing junction", ex);
		}
	}
	
}
