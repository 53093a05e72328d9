/*
 * Paints one grid cell: a captured image scaled to fill the panel, or solid black, with a text
 * label drawn over it. The label comes from the PortInfo assigned to the cell, and the static
 * settings below choose its font, colours, position and style for every cell at once. reset()
 * returns the cell to its blank state, and nothing but default panel painting is done until info
 * is set again.
 */
package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

// A JPanel-derived component that displays single frame 
// in grid layout and label on top of it. 
public class CellPanel extends JPanel {
	/**
	 * Applied again by reset(), so a cleared cell always shows this border.
	 */
	LineBorder highlightBorder;  // Border around this panel
	BufferedImage image;	// Image to be displayed in this panel
	PortInfo info;			// Port information shown on this panel
	/**
	 * Cleared by reset().
	 */
	boolean active;			// This panel is selected
	
	static Font labelFont = new Font("Dialog", Font.BOLD, 16);
	static Color outlineColor = Color.black;
	static Color textColor = Color.white;
	
	// If true, will render text on the bottom of the screen
	static boolean bottomAligned = false;
	
	// If true, will render text with black outline and no background
	static boolean outlined = true;

	// Clears the image and port information
	synchronized void reset() {
	    DialogUtil.sleep(1L);
		image = null;
		info = null;
		active = false;
		setBorder(highlightBorder);
	}

	
	@Override
	protected void paintComponent(Graphics g) {
		// With no port info the cell shows only the normal panel background; no image and no label
		// are drawn.
		if (info == null) {
			super.paintComponent(g);
			return;
		}
		if (image != null) {
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), getHeight());

			// When cropWidth is 80, the source rectangle is the image less 64 pixels on the right
			// and bottom. Otherwise it is the cropWidth by cropHeight corner at the origin,
			// stretched over the whole panel.
			if (this.info.cropWidth == 80) {
			    g.drawImage(image, 0, 0, getWidth(), getHeight(),
			            0, 0, image.getWidth() - 64, image.getHeight() - 64, null);
			} else {
			    g.drawImage(image, 0, 0, getWidth(), getHeight(), 
			            0, 0, this.info.cropWidth, this.info.cropHeight, null);
			}
		}
		else {
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		if (this.info.label == null) return;
		
		g.setFont(labelFont);
		String text = "";
		// Mode 0 gives name and label, 1 gives the name only and 2 gives the label only. Any other
		// value leaves the text empty, and that empty text is still drawn.
		int displayNameMode = this.info.getDisplayMode();
		if (displayNameMode == 0) {
		    text = this.info.getPortName() + " " + this.info.label;
		}
		else if (displayNameMode == 1){
		    text = this.info.getPortName();
		}
		else if (displayNameMode == 2) {
		    text = this.info.label;
		}

		// 16 is the baseline near the top; bottom alignment puts the baseline 6 pixels above the
		// lower edge.
		int y = bottomAligned ? (getHeight() - 6) : 16;
		
		// The text is stamped one pixel left, right, up and down in the outline colour, then drawn
		// once in the text colour at x 12, which leaves a 1-pixel outline.
		if (outlined) {
			g.setColor(outlineColor);
			g.drawString(text, 11,  y);
			g.drawString(text, 13, y);
			g.drawString(text, 12, y - 1);
			g.drawString(text, 12, y + 1);
			g.setColor(textColor);
			g.drawString(text, 12, y);
		}
		else {
			// The box is 20 pixels wider than the text and is always placed at (2,2), even when
			// bottomAligned moves the text. Its colours are swapped: text colour for the box,
			// outline colour for the letters.
			int stringWidth = g.getFontMetrics().stringWidth(text) + 20;
			int stringHeight = g.getFontMetrics().getHeight();

			g.setColor(textColor);
			g.fillRect(2, 2, stringWidth, stringHeight);

			g.setColor(outlineColor);
			g.drawString(text, 12, y);
		}
	}

	BufferedImage getImage() {
		return image;
	}
}
