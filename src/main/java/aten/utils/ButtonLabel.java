/*
 * A draggable, translucent toolbar panel: nine ImageButtons in a row followed by a title. Every
 * button reports clicks to onButtonClick, which decodes the button number and toggle state and
 * drives scanning, port selection, grid layout or leaving array mode through DeviceClientManager
 * and PanelManager. Dragging uses the offset recorded on mouse press, and every move is clamped so
 * the panel stays inside its parent. A hierarchy listener calls watchParent when the panel gets a
 * parent, which attaches a ButtonLabelResizeListener to that container.
 */
package aten.utils;

import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.PortBinding;
import aten.component.PreviewCell;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class ButtonLabel
    extends JPanel
    implements ButtonClickHandler, MouseListener, MouseMotionListener {

    private JLabel titleLabel = null;

    private int dragOffsetX;
    private int dragOffsetY;
    private Font titleFont = new Font("Arial", Font.PLAIN, 20);
    /**
     * Metrics for titleFont, used to size both the title and the whole panel.
     */
    private FontMetrics fontMetrics = this.getFontMetrics(titleFont);

    private JPanel backgroundPanel = null;
    /**
     * buttonKeys and tooltips are parallel by index, and that index is the button number decoded
     * in onButtonClick, so reordering either array changes which action a button runs.
     */
    private String[] buttonKeys = new String[]{
        "tv_pause",
        "tv_bk4",
        "tv_bk" ,
        "tv_fw" ,
        "tv_fw4",
        "tv_plus",
        "tv_minus",
        "tv_4_3",
        "tv_exit"};

    private String[] tooltips = new String[]{
        "Pause Scanning",
        "Skip back 4 ports",
        "Skip back 1 port",
        "Skip ahead 1 port",
        "Skip ahead 4 ports",
        "Show more ports",
        "Show fewer ports",
        "Toggle 4:3 ratio",
        "Exit array mode"};
    private JPopupMenu popupMenu = null;
    /**
     * Static, so it holds the first button of the most recently constructed ButtonLabel.
     */
    public static ImageButton resumeButton = null;
    private Container parentContainer = null;
    /**
     * Selects which PanelManager instance the layout and exit buttons act on.
     */
    private int portIndex = -1;

    public ButtonLabel(int portIndex) {
      this.portIndex = portIndex;
      this.setOpaque(false);
      this.setLayout(null);

      // panel needed to set background color and alpha.
      backgroundPanel = new JPanel();
      backgroundPanel.setLayout(null);
      // Alpha 144 of 255 makes the strip about 56% opaque.
      backgroundPanel.setBackground(new Color(255, 255, 255, 144));

      // make label
      String title = "TV Wall OSD";
      titleLabel = new JLabel(title);
      titleLabel.setFont(titleFont);
      int labelWidth = fontMetrics.stringWidth(title);
      int labelHeight = fontMetrics.getHeight() + 10;
      titleLabel.setVerticalAlignment(SwingConstants.TOP);
      titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
      titleLabel.setOpaque(false);
      titleLabel.setForeground(Color.black);
      // The title starts after the button row: 9 buttons of 18 px end at 162, so it is placed at x
      // = 20 + 162 = 182.
      titleLabel.setBounds(20 + 18*buttonKeys.length, 5, labelWidth, labelHeight - 10);

      // set background dimension
      labelWidth += 40 + 18*buttonKeys.length;
      // Total width is the text width plus 40 px of padding plus 162 px of buttons, e.g. a 120 px
      // title gives 322 px.
      backgroundPanel.setBounds(0, 0, labelWidth, labelHeight);

      // set frame dimension
      this.setSize(labelWidth, labelHeight);

      for(int i = 0; i < buttonKeys.length; i++){
          ImageButton b = new ImageButton(i);

          b.setNormalImage(ImageLoader.loadImage(buttonKeys[i] + ".gif"));
          b.setActiveImage(ImageLoader.loadImage(buttonKeys[i] + "_on.gif"));
          b.setToolTipText(tooltips[i]);
          // Buttons are centred vertically: top at half the height minus half the 18 px button.
          b.setBounds(i*18, labelHeight/2 - 9,
              18, 18);

          b.addListener(this);

          // Button 0 gets the resume images as its alternate pair, so each click toggles it
          // between pause and resume, and its state reaches onButtonClick.
          if(i==0){
            b.setImages(ImageLoader.loadImage("tv_resume.gif"),
            ImageLoader.loadImage("tv_resume_on.gif"));
            b.setAlternateTooltip("Resume Scanning");

            resumeButton = b;
          }

          backgroundPanel.add(b);
      }

      // add to main panel
      this.add(backgroundPanel);

      // add label on background panel.

      backgroundPanel.add(titleLabel);

      // set listeners
      addMouseMotionListener(this);
      addMouseListener(this);

      // Needed because the parent is unknown at construction; watchParent runs once the panel is
      // added.
      this.addHierarchyListener(new ButtonLabelHierarchyListener(this));
  }

  /**
   * Repeats the constructor's layout for the new text, so the title, background and panel widths
   * all follow the text.
   */
  public void setTitle(String title){

      String text = "" + title + "";
      int labelWidth = fontMetrics.stringWidth(text);
      int labelHeight = fontMetrics.getHeight() + 10;

      titleLabel.setBounds(20 + 18*buttonKeys.length, 5, labelWidth, labelHeight - 10);

      // set background dimension
      labelWidth += 40 + 18*buttonKeys.length;
      backgroundPanel.setBounds(0, 0, labelWidth, labelHeight);

      // set frame dimension
      this.setSize(labelWidth, labelHeight);

      titleLabel.setText(text);
  }

  public void mouseMoved(MouseEvent e){
  }

  /**
   * The new top-left is the panel's position plus the pointer's movement since the press. E.g.
   * panel at (100,50), pressed at (10,5), dragged to (30,5) moves it to (120,50).
   */
  public void mouseDragged(MouseEvent e) {
      int x = ((Component)e.getSource()).getX();
      int y = ((Component)e.getSource()).getY();
      moveTo(e.getX()-dragOffsetX+x, e.getY()-dragOffsetY+y);
  }

  public void mouseClicked(MouseEvent e) {
  }

  /**
   * The press point, relative to the panel, becomes the drag offset that mouseDragged subtracts.
   */
  public void mousePressed(MouseEvent e) {
      dragOffsetX = e.getX();
      dragOffsetY = e.getY();
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e){}

  public void mouseExited(MouseEvent e) {}

  /**
   * Clamps the given location so that the panel stays inside its parent.
   */
  private Point clampLocation(int x, int y) {
    // With no parent the panel is placed at the origin.
    if(getParent() == null) return new Point(0, 0);

    int pw = getParent().getWidth();
    int ph = getParent().getHeight();
    int w  = getWidth();
    int h  = getHeight();

    // Right and bottom are clamped before left and top, so a panel larger than its parent ends at
    // 0, not at a negative position.
    if(x + w > pw) x = pw - w;
    if(y+h > ph) y = ph-h;
    if(x < 0) x = 0;
    if(y < 0) y = 0;

    return new Point(x, y);
  }

  /**
   * Reads getParent rather than the argument; the identity check keeps a second resize listener
   * off a container already watched.
   */
  void watchParent(Container parent) {
      if(getParent() == null) return;

      if(getParent() == parentContainer) return;

      parentContainer = getParent();

      parentContainer.addComponentListener(new ButtonLabelResizeListener(this));
  }

  public void moveTo(int x, int y) {
      setLocation(clampLocation(x, y));
  }

  @Override
  public void onButtonClick(MouseEvent e, int src){
            // The low 16 bits are the button number; the high bits carry ImageButton's toggle
            // state.
            switch(src & 0xFFFF){
                case 0:
                      boolean scanning = true;
                      // The first click flips button 0 to state 1, giving 0x10000 and scanning
                      // false, which pauses; the next click gives 0 and resumes.
                      int state = (src & 0xFFFF0000);
                      if (state == 0) {
                        scanning=true;
                      } else {
                        scanning=false;
                      }

                      aten.CC2000Agent.DeviceClientManager.getInstance().startScan(scanning, false, null);
                    break;

                case 1:
                    // Buttons 1 to 4 move the selection by -4, -1, +1 and +4.
                    aten.CC2000Agent.DeviceClientManager.getInstance().moveSelection(-4);
                    break;
                case 2:
                    aten.CC2000Agent.DeviceClientManager.getInstance().moveSelection(-1);
                    break;
                case 3:
                    aten.CC2000Agent.DeviceClientManager.getInstance().moveSelection(+1);

                    break;
                case 4:
                    aten.CC2000Agent.DeviceClientManager.getInstance().moveSelection(+4);
                    break;
                case 5:
                    // Buttons 5 and 6 shift this panel's grid layout by +1 and -1; button 7
                    // toggles the layout mode.
                    aten.component.PanelManager.getInstance(portIndex).getGrid().shiftLayout(1);
                    break;

            case 6:
                aten.component.PanelManager.getInstance(portIndex).getGrid().shiftLayout(-1);
                break;
                case 7:
                    aten.component.PanelManager.getInstance(portIndex).toggleLayoutMode();
                    break;
            case 8:

              // In scroll mode, exit leaves scroll mode, relays out the grid, and connects to the
              // dongle of the first binding of the first device.
              if (aten.component.PanelManager.getInstance(portIndex).
                  getGrid().isScrollMode()) {
                aten.component.PanelManager.getInstance(
                    portIndex).getGrid().setScrollMode(false);
                aten.component.PanelManager.getInstance(portIndex).getGrid().
                    relayout(false);
                aten.CC2000Agent.DeviceClientManager.getInstance()
                    .connectByDongleId(((PortBinding) aten.CC2000Agent.DeviceClientManager.
                             getInstance().getDevices()[0].
                             getBindings().elementAt(0)).getPort().dongleId, null);

              } else {
                // Outside scroll mode, with no selected cell it leaves view mode, shows the main
                // frame and reconnects the current port; with a selected cell it only reconnects
                // that cell's source.
                PreviewCell cell = aten.component.PanelManager.getInstance(
                    portIndex).getGrid().getSelectedCell();

                if (cell == null) {
                  aten.CC2000Agent.DeviceClientManager.getInstance().setViewMode(
                      false);
                  aten.CC2000Agent.DeviceClientManager.getInstance().updateView(
                      false);
                  CC2000Agent.frameManager.setMainVisible(true);

                  CC2000Agent.frameManager.setStatusText("Change port ...");
                  aten.CC2000Agent.DeviceClientManager.getInstance().
                      selectPort(aten.CC2000Agent.DeviceClientManager.getInstance().
                                      getCurrentPortEntry());

                  aten.CC2000Agent.DeviceClientManager.getInstance()
                      .connectByDongleId(aten.CC2000Agent.DeviceClientManager.
                                getInstance().getCurrentDongleId(), null);
                } else {
                  cell.reconnectSource();
                }


              }

              break;
                default:

            }
  }

  /**
   * Demo entry point: shows one ButtonLabel on a black layered pane in a 450x260 frame.
   */
  public static void main(String[] args) {
    JFrame f = new JFrame("PopupMenuDemo");
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    ButtonLabel b = new ButtonLabel(0);

    JLayeredPane p = new JLayeredPane();
    p.setLayout(null);
    p.setOpaque(true);
    p.setBackground(Color.black);
    p.add(b, JLayeredPane.POPUP_LAYER);

    f.getContentPane().add(p);
    f.setSize(450, 260);
    f.setUndecorated(false);
    f.setVisible(true);
  }
}
