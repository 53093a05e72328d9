/*
 * Swing panel that hands all of its painting to a CanvasPainter, passing along a mutable origin
 * point.
 */
package com.jalvoro.javaclient;

import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JPanel;

public class CanvasPanel extends JPanel {
   CanvasPainter renderer;
   Point origin;

   public CanvasPanel(CanvasPainter renderer) {
      this.renderer = renderer;
      this.origin = new Point(0, 0);
   }

   public void setOrigin(int x, int y) {
      this.origin.x = x;
      this.origin.y = y;
   }

   /**
    * Returns the live Point, not a copy, so changes made by the caller affect the next paint.
    */
   public Point getOrigin() {
      return this.origin;
   }

   protected void paintComponent(Graphics g) {
      this.renderer.paint(g, this.origin);
   }
}
