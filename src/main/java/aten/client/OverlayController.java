/*
 * Singleton that gives the main viewer frame back its own content after an overlay dialog, then
 * resizes the frame. hide() chooses a path by AppState.deviceType. For 3 it moves the dialog's
 * content pane back into the frame. For 2, 100 and 101 it calls restoreWindow, which moves the
 * layered pane stored in the dialog back. Both paths clear overlayActive, hide the dialog and
 * clear the viewer's owner window. The viewer comes from ErrorReporter at index 0, and every size
 * request goes through its requestFitSizeZoom.
 */
package aten.client;

import aten.AppState;
import aten.core.ModeUpdater;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class OverlayController
{
	private static OverlayController instance = null;
	private JDialog overlayDialog = null;
	private boolean overlayActive = false;
	private static int sequence = 1;

	private Dimension savedSize = null;

	JLayeredPane layeredPane = null;

	/**
	 * Creates the single instance on the first call and returns that same object on later calls.
	 */
	public static OverlayController getInstance()
	{
		if (instance == null)
			instance = new OverlayController();
		return instance;
	}

	private OverlayController()
	{

	}

	/**
	 * A positive width stores the frame's size once, before the first overlay resize. A width of
	 * zero or less restores that size and clears it, so the next overlay stores a fresh one. Sizes
	 * that are still non-positive become 1024 by 768, so fitWindow(impl, 0, 0) with nothing stored
	 * requests 1024x768. Returns the result of requestFitSizeZoom.
	 */
	private int fitWindow(ModeUpdater impl, int width, int height)
	{
		JFrame mainFrame = impl.getTopFrame();

		if (width > 0)
		{
			// First time only: save the current size
			if (savedSize == null)
				savedSize = mainFrame.getSize();
		}
		else
		{
			// Restore the saved window size, if any
			if (savedSize != null)
			{
				width = savedSize.width;
				height = savedSize.height;				
			}
			savedSize = null;
		}

		if (width <= 0 || height <= 0)
		{
			// Fall back to a default size
			width = 1024;
			height = 768;
		}
		
		return impl.requestFitSizeZoom(width, height);
	}

	private int restoreWindow()
	{
		ModeUpdater impl = ErrorReporter.getInstance().getViewer(0);
		if (impl == null)
			return -1;
		if (overlayDialog == null)
			return -1;

		if (overlayActive)
		{	 	    
	 	    // Expects the dialog's content pane to hold a JPanel whose first child is the frame's
	 	    // layered pane; any other layout fails the casts.
	 	    JPanel panel = (JPanel)overlayDialog.getContentPane().getComponent(0);
	 		JLayeredPane layer = (JLayeredPane)panel.getComponent(0);	 		
	 		
	 		impl.getTopFrame().setLayeredPane(layer);				 		
	 		impl.getTopFrame().validate();
		}
		
		// Cleared even when the overlay was not active, so a repeated call only hides the dialog
		// and resizes again.
		overlayActive = false;
		overlayDialog.setVisible(false);
		impl.setOwnerWindow(null);
		
		// Restore the main window size
		fitWindow(impl, 0, 0);
		
		return 0;
	}

	public int hide()
	{
		// Returns -1 when there is no viewer at index 0, when there is no dialog, or when
		// deviceType matches no branch.
		if (AppState.deviceType == 3)
		{
			ModeUpdater impl = ErrorReporter.getInstance().getViewer(0);
			if (impl == null)
				return -1;
			if (overlayDialog == null)
				return -1;

			if (overlayActive)
			{	 	    
		 	    // The frame's current content pane loses its border before the dialog's content
		 	    // pane replaces it.
		 	    JPanel panel = (JPanel)impl.getTopFrame().getContentPane();
		 		panel.setBorder(null);
		 				 		
		 		impl.getTopFrame().setContentPane(overlayDialog.getContentPane());				 		
		 		impl.getTopFrame().validate();
			}

			overlayActive = false;
			overlayDialog.setVisible(false);
			impl.setOwnerWindow(null);
			
			// Restore the main window size
			impl.requestFitSizeZoom(0, 0);
			
			return 0;
		}
		else if (AppState.deviceType == 2)
		{
			return restoreWindow();
		}
		else if (AppState.deviceType == 3)
		{
			return restoreWindow();
		}
		else if (AppState.deviceType == 100 || AppState.deviceType == 101)
		{
			return restoreWindow();
		}		

		return -1;
	}
}
