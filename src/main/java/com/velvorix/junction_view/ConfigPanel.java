/*
 * Builds the Swing panel of viewing options for junction views and routes every option change to
 * one redraw path. Checkboxes, radio buttons, the font-size Apply button and the save dialog all
 * call viewJunction, which hands off to the controller and turns any exception into a log entry
 * and an error dialog. The Guidance box is the exception: it adds or removes the controller as a
 * route listener and does not redraw. The control fields are package-private, so other classes in
 * the package can read the current option state.
 */
package com.velvorix.junction_view;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The panel with controls for configuring viewing options
 */
public class ConfigPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by the listeners for redrawing, route-listener registration, popping up the layer
	 * window and error logging.
	 */
	private Controller controller;
	
	ButtonGroup buttonGroup_Aspect;
	JLabel statusLabel;
	JRadioButton jRadio_Bird, jRadio_Driver;
	JCheckBox jCB_MultiArrows;
	JButton jButton_Write;
	private JButton jButton_ShowJVLocations;
	JCheckBox jCB_Day, jCB_UseRoute, guidanceCheckBox;
	JTextField fontSizeScaleFactorField;
	JPanel jPanel_SVGCanvas; 
	
	/**
	 * Starts as null, so the first chooser opens in the platform's default directory. After each
	 * save it becomes the parent of the chosen file.
	 */
	File currentDirectory = null;
	/**
	 * Non-null only while the redraw started by Write to File runs. It is null at all other times.
	 */
	String writeSVGFilename = null;
	
	/**
	 * Constructor.
	 * 
	 * @param controller the controller handling the panel's actions.
	 * @param model the model providing the junction view layer
	 */
	public ConfigPanel(final Controller controller, Model model)
	{
		this.controller = controller;
		setLayout(new BorderLayout());
		
		// Zero rows and one column means each sub-panel added below becomes its own full-width
		// row.
		JPanel upperPanel = new JPanel(new GridLayout(0, 1));
		JPanel p = new JPanel();
		// The instructions appear only when the layer exists, is compiled and is not empty. Any
		// other case shows the compile hint instead.
		statusLabel = new JLabel(model.junctionViewLayer != null && model.junctionViewLayer.compiled && !model.junctionViewLayer.empty ?
			"<html>Switch on Junction View layer & click onto a blue point in the map</html>" :
			"<html>Junction view layer is not compiled or empty.<br/>In the compiler, please specify both the EJV and the SaR file paths,<br/>separated by semicolon.</html>");
		
		p.add(statusLabel);
		upperPanel.add(p);
		
		p = new JPanel();
		jCB_UseRoute = new JCheckBox("Use route");
		jCB_UseRoute.setToolTipText("Highlight the sign panels and arrows on the route");
		// ActionListener fires only on user clicks, so it makes one redraw per toggle.
		jCB_UseRoute.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				viewJunction();
			}
		});
		p.add(jCB_UseRoute);
		
		guidanceCheckBox = new JCheckBox("Guidance");
		guidanceCheckBox.setToolTipText("<html>Popup EJV/SaRs during route simulation.<br/>Switch on/off before a route calculation</html>");
		guidanceCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Registration follows the box state. The tooltip advises toggling it before a
				// route calculation.
				if (guidanceCheckBox.isSelected()) {
					controller.routingPlugin.addRouteListener(controller);
				} else {
					controller.routingPlugin.removeRouteListener(controller);
				}
			}
		});
		p.add(guidanceCheckBox);
		
		jCB_Day = new JCheckBox("Day", true);
		jCB_Day.setToolTipText("if not selected, the night view will be shown");
		jCB_Day.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				viewJunction();
			}
		});
		p.add(jCB_Day);
		
		ButtonGroup buttonGroupPerspective = new ButtonGroup();
		
		jRadio_Bird = new JRadioButton("Bird View");
		// An ItemListener fires on both select and deselect. Switching between the two grouped
		// perspective buttons therefore redraws twice: once for the button losing selection and
		// once for the one gaining it.
		jRadio_Bird.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent evt)
			{
				viewJunction();
			}
		});
		buttonGroupPerspective.add(jRadio_Bird);
		p.add(jRadio_Bird);
	
		// Selected through the constructor before its listener is attached, so building the panel
		// triggers no redraw.
		jRadio_Driver = new JRadioButton("Driver View", true);
		buttonGroupPerspective.add(jRadio_Driver);
		jRadio_Driver.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent evt)
			{
				viewJunction();
			}
		});
		p.add(jRadio_Driver);
		
		jCB_MultiArrows = new JCheckBox("Multi Arrows");
		jCB_MultiArrows.setToolTipText("Toggle between link level and lane level arrows");
		jCB_MultiArrows.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent evt)
			{
				viewJunction();
			}
		});
		p.add(jCB_MultiArrows);
		upperPanel.add(p);
		
		// aspect ratio selection
		p = new JPanel();
		buttonGroup_Aspect = new ButtonGroup();
		for (String aspectRatio : new String[] { "16x9", "5x3", "4x3", "3x5" })
		{
			// Only "16x9" starts selected. As with the perspective buttons, a switch fires
			// deselect and select events, so it redraws twice.
			JRadioButton b = new JRadioButton(aspectRatio, aspectRatio.equals("16x9"));
			b.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent evt)
				{
					viewJunction();
				}
			});
			buttonGroup_Aspect.add(b);
			p.add(b);
		}
		upperPanel.add(p);
		
		// "zoom"/font size
		p = new JPanel();
		p.add(new JLabel("Modify font size: "));
		// The text is not parsed here. Apply only triggers a redraw.
		fontSizeScaleFactorField = new JTextField("1.0");
		p.add(fontSizeScaleFactorField);
		JButton b = new JButton("Apply");
		b.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				viewJunction();
			}
		});
		p.add(b);
		upperPanel.add(p);
		
		p = new JPanel();
		jButton_ShowJVLocations = new JButton("Show JV/SaR locations");
		jButton_ShowJVLocations.setToolTipText("Opens Display Layers window, highlights the JV/SaR layer");
		jButton_ShowJVLocations.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				controller.popupAndHighlightLayer();
			}
		});
		
		p.add(jButton_ShowJVLocations);
		
		jButton_Write = new JButton("Write to File");
		jButton_Write.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				JFileChooser fileChooser = new JFileChooser(currentDirectory);
				int res = fileChooser.showSaveDialog(ConfigPanel.this);
				// Only an approved selection gets past this check.
				if (res == JFileChooser.ERROR_OPTION || res == JFileChooser.CANCEL_OPTION)
					return;
					
				// The path is set before the redraw and cleared right after it. Redraws from other
				// controls then see null again.
				writeSVGFilename = fileChooser.getSelectedFile().getAbsolutePath();
				// Keeps the folder so the next save dialog opens where the last file went.
				currentDirectory = new File(writeSVGFilename).getParentFile();
				viewJunction();
				writeSVGFilename = null;
			}
		});
		p.add(jButton_Write);
		
		upperPanel.add(p);
				
		add(upperPanel, BorderLayout.NORTH);

		jPanel_SVGCanvas = new JPanel();
		add(jPanel_SVGCanvas, BorderLayout.CENTER);
	}
	
	
	/**
	 * Tries to view the Junction currently selected by the user.
	 */
	private void viewJunction()
	{
		try
		{
			// All redraw triggers go through this wrapper, so a failure is logged and shown
			// instead of escaping into the Swing event thread.
			controller.viewJunction();
		}
		catch (Exception ex)
		{
			controller.log.error("Error drawing SVG image", ex);
			// A null parent lets JOptionPane use its default frame for the dialog.
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
