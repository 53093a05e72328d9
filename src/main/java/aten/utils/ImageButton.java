/*
 * An image-only button that paints its active image while hovered and its normal image otherwise,
 * and can hold a second image pair and tooltip that clicks toggle between. Clicks arrive through
 * ImageButtonMouseListener, which calls handleClick. handleClick flips the state when an alternate
 * pair exists, then notifies every registered ButtonClickHandler with the index in the low bits
 * and the state shifted to bit 16.
 */
package aten.utils;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;

public class ImageButton extends JPanel {
    private Image normalImage = null;
    private Image activeImage = null;

    boolean hovered = false;
    private Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    private Cursor defaultCursor = null;

    /**
     * The no-argument constructor keeps this default of 0x10000.
     */
    private int index = 0x10000;
    private int state = 0;

    private Image[] normalImages = new Image[2];
    private Image[] activeImages = new Image[2];
    private String[] tooltips = new String[2];

    private Vector listeners = new Vector();

    public ImageButton() {
        init();
    }

    public ImageButton(int index) {
        this.index = index;
        init();
    }

    private void init() {
        defaultCursor = getCursor();
        addMouseListener(new ImageButtonMouseListener(this));
    }

    /**
     * Sets slot 0 and clears the alternate slot, so setImages must be called after setNormalImage
     * and setActiveImage or the toggle pair is lost.
     */
    public void setNormalImage(Image normalImage) {
        this.normalImage = normalImage;
        normalImages[0] = normalImage;
        normalImages[1] = null;
    }

    public void setActiveImage(Image activeImage) {
        this.activeImage = activeImage;
        activeImages[0] = activeImage;
        activeImages[1] = null;
    }

    public void setImages(Image normal, Image active) {
        // set alternate images.
        normalImages[1] = normal;
        activeImages[1] = active;
    }

    public void setToolTipText(String text){
        tooltips[0] = text;
        super.setToolTipText(text);
    }

    public void setAlternateTooltip(String text){
        tooltips[1] = text;
    }

  public void paint(Graphics g) {
      if(hovered){
        g.drawImage(activeImage, 0, 0, this);
      } else {
        g.drawImage(normalImage, 0, 0, this);
      }
      // Repaints the grandparent so the translucent background behind the button is redrawn; this
      // requires a parent that itself has a parent.
      getParent().getParent().repaint();
  }

    public void addListener(ButtonClickHandler listener) {
          listeners.add(listener);
      }

    public void setState(int state)
    {
      // Does nothing unless both alternate images exist; the state is reduced mod 2, so e.g. 3
      // selects the alternate pair.
      if (normalImages == null || normalImages[1] == null || this.activeImages[1] == null)
        return;
      state = this.state = state % 2;
      this.normalImage = this.normalImages[state];
      this.activeImage = this.activeImages[state];
      super.setToolTipText(tooltips[state]);
    }

    public int getState()
    {
      return state;
    }


  /**
   * The state flips before the index is built, so listeners see the new state.
   */
  void handleClick(MouseEvent e) {
      if ( normalImages[1] != null && this.activeImages[1] != null)
      {
        state++;
        state = state % 2;
        this.normalImage = normalImages[state];
        this.activeImage = this.activeImages[state];
        super.setToolTipText(tooltips[state]);
      }

      int n = listeners.size();
      // build index.
      int finalIndex = index | (state << 16);

      for(int i = 0; i < n; i++){
            ButtonClickHandler h = (ButtonClickHandler)listeners.elementAt(i);
            h.onButtonClick(e, finalIndex);
      }
  }

    /**
     * Demo entry point: loads an image, queries its size, and prints -1.
     */
    public static void main(String[] argv) {
        ImageButton b2 = new ImageButton(2);
      Image i2 = ImageLoader.loadImage("vb_exit.gif");
      i2.getHeight(null);
      i2.getWidth(null);

      System.out.println( "-1");


    }
}
