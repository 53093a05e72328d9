/*
 * A draggable, translucent panel that shows one line of text and hides itself after a delay. show
 * sets the text, resizes the panel to fit and calls restart. restart interrupts any running timer
 * thread, makes the panel visible and starts a new thread on run, which sleeps for delay
 * milliseconds and then hides the panel unless interrupted first. Dragging follows the offset
 * recorded on mouse press, and moves are clamped inside the parent. A hierarchy listener attaches
 * a resize listener to each new parent so the panel is re-clamped on resize.
 */
package aten.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TimedMessagePanel
    extends JPanel
    implements MouseListener, MouseMotionListener, Runnable {

    private JLabel label = null;

    private int dragX;
    private int dragY;
    private Thread thread = null;
    /**
     * Milliseconds before hiding; a value of 0 or less keeps the message up until the next
     * restart.
     */
    private int delay = 5000;
    private Font font = new Font("Default", Font.PLAIN, 20);
    private FontMetrics metrics = this.getFontMetrics(font);

    private JPanel panel = null;
    private Container parentContainer = null;

    public TimedMessagePanel() {

      this.setOpaque(false);
      this.setLayout(null);

      // panel needed to set background color and alpha.
      panel = new JPanel();
      panel.setLayout(null);
      panel.setBackground(new Color(255, 255, 255, 144));

      // make label
      String title = " ";
      label = new JLabel(title);
      label.setFont(font);

      // The initial size fits a single space plus 40 px of padding.
      int labelWidth = metrics.stringWidth(title);
      int labelHeight = metrics.getHeight() + 10;
      label.setVerticalAlignment(SwingConstants.TOP);
      label.setHorizontalAlignment(SwingConstants.CENTER);
      label.setOpaque(false);
      label.setForeground(Color.black);
      label.setBounds(20, 5, labelWidth, labelHeight - 10);

      // set background dimension
      panel.setBounds(0, 0, labelWidth+40, labelHeight);

      // set frame dimension
      this.setSize(labelWidth+40, labelHeight);

      // add to main panel
      this.add(panel);

      // add label on background panel.

      panel.add(label);
      // set listeners
      addMouseMotionListener(this);
      addMouseListener(this);
      addHierarchyListener( new TimedMessageHierarchyListener(this));
  }

  /**
   * Interrupting the old thread ends its sleep, so it cannot hide the new message early.
   */
  public void restart() {
      if(thread!=null && thread.isAlive()){
          thread.interrupt();
      }
      thread = new Thread(this);
      setVisible(true);
      thread.start();
  }

  public void show(String s){
      setMessage(s);
      restart();
  }

  public void show(String s, int delay){
      // The delay is stored in the field, so it also applies to later show(s) calls.
      this.delay = delay;
      setMessage(s);
      restart();
  }

  public void setMessage(String title){

      String text = "" + title + "";
      int labelWidth = metrics.stringWidth(text);
      int labelHeight = metrics.getHeight() + 10;

      // set background dimension
      labelWidth += 40;
      // Width is the text width plus 40 px, with the label inset 20 px on each side, e.g. 200 px
      // of text gives a 240 px panel.
      panel.setBounds(0, 0, labelWidth, labelHeight);

      // set frame dimension
      this.setSize(labelWidth, labelHeight);
      label.setBounds(20, 5, labelWidth-40, labelHeight-10);
      label.setText(text);

      repaint();
  }

  public void mouseMoved(MouseEvent e){
  }

  public void mouseDragged(MouseEvent e) {
      int x = ((Component)e.getSource()).getX();
      int y = ((Component)e.getSource()).getY();
      moveTo(e.getX()-dragX+x, e.getY()-dragY+y);
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
      ((Component)e.getSource()).getX();
      ((Component)e.getSource()).getY();
      // The press point, relative to the panel, becomes the drag offset that mouseDragged
      // subtracts.
      dragX = e.getX();
      dragY = e.getY();
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e){}

  public void mouseExited(MouseEvent e) {}

  /**
   * Clamps the given location so that the panel stays inside its parent.
   */
  private Point clampLocation(int x, int y) {
    if(getParent() == null) return new Point(0, 0);

    int pw = getParent().getWidth();
    int ph = getParent().getHeight();
    int w  = getWidth();
    int h  = getHeight();

    // Right and bottom are clamped before left and top, so a panel wider or taller than its parent
    // ends at 0.
    if(x + w > pw) x = pw - w;
    if(y+h > ph) y = ph-h;
    if(x < 0) x = 0;
    if(y < 0) y = 0;

    return new Point(x, y);
  }

  void watchParent(Container parent) {
      if(getParent() == null) return;

      // The identity check keeps a second resize listener off a container already watched.
      if(getParent() == parentContainer) return;

      parentContainer = getParent();

      parentContainer.addComponentListener(new TimedMessageResizeListener(this));

  }

  public void moveTo(int x, int y) {
      setLocation(clampLocation(x, y));
  }


    /**
     * Runs on the timer thread started by restart, so setVisible(false) is called off the event
     * thread.
     */
    public void run() {
        try {
            if (delay > 0) {
                  Thread.sleep(delay);
                  setVisible(false);
            }
        }
        catch (InterruptedException ie) {
            // interrupted by restart()
        }
        catch (Exception e) {
            // Any other exception is printed, and the panel stays visible.
            e.printStackTrace();
        }
    }
}
