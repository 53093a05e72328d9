package com.jalvoro.javaclient;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.border.Border;

/**
 * Toolbar panel laid over a parent container. It sits docked at the top (mode 0), docked at the
 * bottom (mode 2) or floating (mode 4). A 2-second timer hides or collapses it once it is no
 * longer marked as hovering.
 */
public class DockablePanel extends JPanel implements MouseListener, MouseMotionListener {
    ImageIcon dockIcon;
    ImageIcon undockIcon;
    
    JButton pinButton = new JButton();
    
    boolean autoHide = false;
    boolean expanded = false;
    
    int mode;
    boolean dragging = false;
    
    Rectangle leftDockBounds;
    Rectangle rightDockBounds;
    
    BoundsPanel dockListener = null;
    
    int dragOffsetX = 0;
    int dragOffsetY = 0;

    Timer hideTimer;
    
    // Main panel + sub-panels
    
    JToolBar toolBar = new JToolBar();
    JPanel toolBarPanel = new JPanel();
    JPanel modePanel = new JPanel();
    JPanel ipPanel = new JPanel();
    
    JLabel modeLabel = new JLabel("Mode");
    JLabel ipLabel = new JLabel("IP");
    JLabel ip2Label = new JLabel("IP2");
    JLabel userCountLabel = new JLabel("UserCount");
    
    // Main panels
    
    JPanel expandedPanel = new JPanel();
    JPanel collapsedPanel = new JPanel();
    
    Border lineBorder = BorderFactory.createLineBorder(Color.white, 1);
    
    int expandedWidth;
    int expandedHeight;

    boolean collapsed;
    
    MouseAdapter buttonListener;
    LayoutManager panelLayout;
    
    String statusText;
    String ip = "";
    String ipSuffix = "";
    
    final String alwaysOnTopKey = "Always On Top";
    final String autoHideKey = "Auto Hide";
    
    String modeText = "";
    String alwaysOnTopText;
    String autoHideText;
    
    DockablePanel self;
    
    boolean locked;
    JPanel lockedPanel;
    
    boolean shown;
    
    DisplaySettings host;
    
    Font font = new Font("Default", Font.PLAIN, 14);
    FontMetrics fontMetrics;
    int ipWidth;
    int margin = 60;

    boolean ready = false;   
    private ApplicationFrame context;
    
    boolean added = false;
    boolean hovering = false;
    
    private boolean translucent = false;
    private float opacity = 0.5f;
	private boolean outside = false;
    
    // Positions: 0 top, 1 left, 2 bottom, 3 right
    static Point getDockPoint(Dimension container, Dimension size, int position) {
        Point point = null;
        Dimension containerSize = container;
        
        switch (position) {
            case 0:
                point = new Point((containerSize.width - size.width) / 2, 0);
                break;
                
            case 2:
                point = new Point((containerSize.width - size.width) / 2, containerSize.height - size.height);
                break;
                
            case 1:
                point = new Point(0, (containerSize.height - size.height) / 2);
                break;
                
            case 3:
                point = new Point(containerSize.width - size.width, (containerSize.height - size.height) / 2);
                break;
        }
        
        return point;
    }
    
    AlphaComposite composite = null;
    
    /**
     * Only stores the context. initialize must run before anything else, since the timer, icons
     * and layout are created there.
     */
    public DockablePanel(ApplicationFrame context) {
        this.self = this;
        this.shown = true;

        this.context = context;        
    }
    
    /**
     * Builds the expanded view (toolbar, mode row and IP row in a 3x1 grid) and the collapsed view
     * (one icon, sized to the icon image). The panel starts in the expanded view. ipWidth starts
     * at 0, so resizeToContent sizes from the toolbar buttons alone until an IP is set.
     */
    void buildLayout() {
        
        fontMetrics = new PanelFontMetrics(this, font);
        
        ipWidth = 0;
        
        modeLabel.setFont(font);           
        ipLabel.setFont(font);
        userCountLabel.setFont(font);
        
        toolBar.setFloatable(false);
        toolBar.setBackground(Color.white);
        toolBar.setBorder(lineBorder);         
        
        new ImageIcon(getClass().getResource("/res/tb_dock.gif"));
        
        toolBarPanel.add(toolBar);
        toolBarPanel.setLayout(new GridLayout(1, 1));
        
        modePanel.setBackground(Color.black);
        modePanel.setBorder(lineBorder);
        
        ipPanel.setBackground(Color.black);
        ipPanel.setBorder(lineBorder);
        
        modeLabel.setForeground(Color.yellow);  
        ipLabel.setForeground(Color.yellow); 
        ip2Label.setForeground(Color.yellow); 

        ipLabel.setText("");
        ip2Label.setText("");
        modeLabel.setText("");
        
        ImageIcon allUserIcon = new ImageIcon(getClass().getResource("/res/alluser.PNG"));
        // The icon is attached only when the session config reports feature 2011. The count text
        // itself does not depend on it.
        if (ApplicationRegistry.forSession(context.getSession().getTargetId()).getProductInfo().isSettingEnabled(2011))
        	userCountLabel.setIcon(allUserIcon);
        userCountLabel.setText("");
        userCountLabel.setForeground(Color.yellow);
        userCountLabel.setForeground(Color.yellow);
        
        // modePanel and ipPanel share this one FlowLayout instance, so changing its gaps affects
        // both.
        FlowLayout layout = new FlowLayout(FlowLayout.LEFT);  
        layout.setHgap(2);
        layout.setVgap(0);
        
        modePanel.add(modeLabel);
        modePanel.setLayout(layout);
        ipPanel.setLayout(layout);
        ipPanel.add(ipLabel);
        ipPanel.add(ip2Label);
        ipPanel.add(userCountLabel);
        
        panelLayout = new GridLayout(1, 1);
        
        setLayout(panelLayout);
        
        expandedPanel.setLayout(new GridLayout(3, 1));
        expandedPanel.add(toolBarPanel);
        expandedPanel.add(modePanel); 
        expandedPanel.add(ipPanel);
        add(expandedPanel);
        
        // With a null layout, iconLabel is placed by explicit bounds. The size set here is what
        // applyLayout(false) gives the whole panel.
        collapsedPanel.setLayout(null);
        
        ImageIcon modeIcon = new ImageIcon(getClass().getResource(ApplicationRegistry.forSession(context.getSession().getTargetId()).getProductInfo().getLogoPath()));
        int width = modeIcon.getIconWidth();
        int height = modeIcon.getIconHeight();
        JLabel iconLabel = new JLabel(modeIcon);
        collapsedPanel.add(iconLabel);
        iconLabel.setBounds(0, 0, width, height);
        collapsedPanel.setSize(width, height);

        setOpaque(false);
    }
    
    /**
     * The hide timer must exist before anything calls setHovering or setMode. Mode and location
     * come from host before buildLayout, the dock slots from the parent after it, and the mouse
     * listeners are added only once the layout exists.
     */
    void initialize(DisplaySettings host) {
        this.locked = false;
        this.host = host;
        
        buttonListener = new ButtonMouseListener(this);
        dockIcon = new ImageIcon(getClass().getResource("/res/tb_dock.gif"));

        int sessionId = context.getSession().getTargetId();
        alwaysOnTopText = Localizer.forSession(sessionId).translate(alwaysOnTopKey);
        autoHideText = Localizer.forSession(sessionId).translate(autoHideKey);

        // Pin button
        
        configureButton(pinButton, dockIcon, alwaysOnTopKey, "Dock");        
        // modeText holds the untranslated key; setModeLabel translates it when shown.
        modeText = alwaysOnTopKey;
        
        // Undock icon
        
        undockIcon = new ImageIcon(getClass().getResource("/res/tb_undock.gif"));
        
        // Swing timers repeat by default, so while running this calls hideAfterDelay every 2000
        // ms. setHovering starts and stops it.
        hideTimer = new Timer(2000, new HideTimerListener(this));
        
        pinButton.addActionListener(new PinToggleListener(this));
        pinButton.addMouseListener(new ModeLabelHoverListener(this));

        mode = this.host.getMode();
        
        setLocation(this.host.getX(), this.host.getY());

        buildLayout();
        updateDockBounds();

        addMouseMotionListener(this);
        addMouseListener(this);

        toolBar.addMouseListener(this);
        setStatus("No Signal");
    }
    
    public void setDockListener(BoundsPanel dockListener) {
        this.dockListener = dockListener;
    }
    
    public void onButtonClick(JButton button) {
    }

    public void addToolButton(JButton button) {
        toolBar.add(button);
    }
    
    public void clearToolButtons() {
        toolBar.removeAll();
    }
    
    /**
     * Only floating mode (4) reacts. Clearing expanded restores the full layout and stops the
     * timer. Setting it stops the timer when autoHide is true and starts it when false.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (this.getMode() == 4) {
            if (!this.expanded) {
                applyLayout(true);
                setHovering(true);
            } else {
            	this.setHovering(autoHide);
            }
        }
    }
    
    public boolean isExpanded() {
        return expanded;
    }
    
    /**
     * Width is the sum of the visible toolbar buttons, widened if ipWidth + margin + ip2 text do
     * not fit. Height is fixed at 58 unless locked, which uses lockedPanel's preferred size.
     * Example: buttons 160, ipWidth 120, no ip2 text, margin 60: 180 > 160, so width is 180, the
     * IP label gets 120, and the final size is 182x58.
     */
    public void resizeToContent() {
        Component comp;
        int count;
        int index;
        
        int width = 0;
        int height = 58;
        
        if (!locked)
        {   
            count = toolBar.getComponentCount();
            for (index = 0; index < count; index++) {
                comp = toolBar.getComponentAtIndex(index);
                if (comp instanceof JButton) {
                    if (comp.isVisible())
                        width += comp.getPreferredSize().width;
                }
            }
            
            Dimension ipSize = ipLabel.getPreferredSize();
            // The IP row keeps at least 15 px of height even when the label is empty.
            if (ipSize.getHeight() < 15)
                ipSize.height = 15;

            int labelSize = (int)fontMetrics.getStringBounds(ip2Label.getText(), null).getWidth();
            if (labelSize > 0) {
                if ((ipWidth + labelSize + margin) > width) {
                    width = ipWidth + margin + labelSize;
                    ipSize.width = ipWidth;
                } else {
                    ipSize.width = width - margin - ipWidth;
                }
            } else {
                if ((ipWidth + labelSize + margin) > width) {
                    width = ipWidth + margin + labelSize;
                    ipSize.width = ipWidth;
                } else {
                    ipSize.width = width - margin - labelSize;
                }
            }

            // With ip2 text, the IP label gets exactly ipWidth and ip2 takes the rest. Without it,
            // ip2 shrinks to 0x0 and the IP label width is capped at ipWidth + 50.
            if (labelSize > 0) {
                ip2Label.setPreferredSize(ipSize);   
                Dimension d2 = new Dimension(ipWidth, ipSize.height);
                ipLabel.setPreferredSize(d2);  
            } else {
                if (ipSize.width > ipWidth + 50)
                    ipSize.width = ipWidth + 50;
                ipLabel.setPreferredSize(ipSize);   
                Dimension d3 = new Dimension(0, 0);
                ip2Label.setPreferredSize(d3);
            }
        }
        else {
            width = lockedPanel.getPreferredSize().width;
            height = lockedPanel.getPreferredSize().height;
        }

        width += 2;
        setSize(width, height);
        
        updateDockBounds();
        // Re-applying the mode moves a docked panel to the dock slot recomputed for its new size.
        setMode(getMode());
        
        expandedWidth = width;
        // Kept for applyLayout(true) when restoring from the collapsed view.
        expandedHeight = 58;
        
        validate();
    }
    
    /**
     * leftDockBounds is the top-centre slot (position 0) and rightDockBounds the bottom-centre
     * slot (position 2). Without a parent nothing changes, so the rectangles stay null until the
     * first call made with a parent.
     */
    void updateDockBounds() {
        if (getParent() == null)
            return;

        Point leftDockPoint = getDockPoint(getParent().getSize(), getSize(), 0);
        Point rightDockPoint = getDockPoint(getParent().getSize(), getSize(), 2);
        
        Dimension size = getSize();
        
        leftDockBounds = new Rectangle(leftDockPoint);
        rightDockBounds = new Rectangle(rightDockPoint);

        leftDockBounds.setSize(size);
        rightDockBounds.setSize(size);
    }
    
    /**
     * Keeps the panel inside its parent, but only when the parent is at least as large in both
     * dimensions; otherwise the point is returned unchanged. Example: parent 800x600, panel
     * 200x58, request (700, -10) gives (600, 0).
     */
    private Point clampLocation(int x, int y) {

        Dimension parentSize = getParent().getSize();
        Dimension size = getSize();
        boolean clamp = parentSize.width >= size.width && parentSize.height >= size.height;

        if (!clamp)
            return new Point(x, y);
        
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        
        if (x + size.getWidth() > parentSize.getWidth())
            x = (int)(parentSize.getWidth() - size.getWidth());
        if (y + size.getHeight() > parentSize.getHeight())
            y = (int)(parentSize.getHeight() - size.getHeight());
        
        return new Point(x, y);
    }
    
    /**
     * Event coordinates are relative to this panel. Adding them to the location and subtracting
     * the press offset keeps the grab point under the pointer. Any drag switches to floating;
     * docking is decided on release.
     */
    public void mouseDragged(MouseEvent e) {
        e.consume();
        
        dragging = true;
        this.setHovering(dragging);

        Dimension parentSize = getParent().getSize();
        Dimension size = getSize();
        
        Point dragPos = this.getLocation();
        
        Point newPos = clampLocation(dragPos.x + e.getX() - dragOffsetX, dragPos.y + e.getY() - dragOffsetY);
        
        int x = newPos.x;
        int y = newPos.y;
        
        setMode(4);
        setLocation(x, y);
        
        if (dockListener != null) {
            dockListener.updateBounds(this);
        }        
    }
    
    public void mouseMoved(MouseEvent e) {
        e.consume();
    }
    
    void onPopupClick(MouseEvent e) {
    }
    
    public void mouseClicked(MouseEvent e) {
        // Only right clicks reach the popup hook.
        if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) > 0) onPopupClick(e);
    }
    
    /**
     * Ignored while hidden through toggleVisible. Otherwise it restores the expanded view and
     * stops the hide timer.
     */
    public void mouseEntered(MouseEvent e) {
		if (!shown)
			return;

		if (collapsed) {
            applyLayout(true);
        }

        this.setHovering(true);
        
        outside = false;
        this.repaint();
    }
    
    /**
     * Exits reported by the toolbar are skipped. A floating panel that is not expanded keeps its
     * hover state, so the timer is not started here.
     */
    public void mouseExited(MouseEvent e) {
        if (e.getComponent() == toolBar) {
            return;
        }
        
        if (getMode() != 4 || expanded) {
        	this.setHovering(autoHide);
        }
        
        outside = true;
        this.repaint();
    }
    
    /**
     * Dock slots are refreshed here because the parent may have been resized. The grab offset is
     * kept for mouseDragged.
     */
    public void mousePressed(MouseEvent e) {
        updateDockBounds();
        dragOffsetX = e.getX();
        dragOffsetY = e.getY();
    }
    
    /**
     * While shown is false, mouseEntered and revealAt will not bring the panel back.
     */
    public void toggleVisible() {
        this.shown = !this.shown;
        this.setVisible(this.shown);
        if (this.shown) {
            this.setHovering(true);
        } else {
            if (getMode() != 4 || expanded) {
            	this.setHovering(autoHide);
            }
        }
    }
    
    /**
     * Relies on mousePressed having filled the dock rectangles. The top slot is checked before the
     * bottom one.
     */
    public void mouseReleased(MouseEvent e) {
        // Determine whether the panel should be attached or not.
        if (dragging) {
            int x = this.getX();
            int y = this.getY();
            
            Rectangle bounds = new Rectangle(x, y, getWidth(), getHeight());
            
            if (leftDockBounds.intersects(bounds)) {
                setMode(0);
                this.setHovering(autoHide);
            } else if (rightDockBounds.intersects(bounds)) {
                setMode(2);
                this.setHovering(autoHide);
            } else if (!expanded) {
                this.setHovering(true);
            }
        } else if (getMode() == 4) {
            if (expanded) {
                this.setHovering(autoHide);
            } else {
                this.setHovering(true);
            }
        }
        
        dragging = false;
        
        if (dockListener != null)
            dockListener.updateBounds(this);
    }
    
    /**
     * Returns the dock slot the dragged panel overlaps, with top preferred. Returns null when not
     * dragging or when nothing overlaps.
     */
    public Rectangle getSnapRect() {
        int x = getX();
        int y = getY();
        
        if (!dragging)
            return null;
        
        Rectangle bounds = new Rectangle(x, y, getWidth(), getHeight());
            
        if (bounds.intersects(leftDockBounds)) {
            return leftDockBounds;
        } else if (bounds.intersects(rightDockBounds)) {
            return rightDockBounds;
        }
        else
        	return null;
    }

    /**
     * Configures a spec only once: registered specs are skipped, so repeated calls add no
     * duplicate listeners. This does not put the button in the toolbar; addToolButton does that.
     */
    public void addButtonSpec(ToolButtonSpec btnSpec) {
        if (btnSpec.isRegistered())
            return;
        
        ImageIcon icon = new ImageIcon(getClass().getResource(btnSpec.iconPath));
        configureButton(btnSpec.button, icon, btnSpec.label, btnSpec.command);
        
        btnSpec.setRegistered(true);
        
        if (btnSpec.clickable) {
            btnSpec.button.addMouseListener(buttonListener);
        }
    }    
    
    public void configureButton(JButton btn, ImageIcon icon, String label, String command) {   
        int iconWidth = 24;  
        int iconHeight = 24;  
        
        BufferedImage image = new BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, iconWidth, iconHeight);
        g.drawImage(icon.getImage(), 3, 3, icon.getIconWidth(), icon.getIconHeight(), null);
        g.setColor(Color.black);
        g.drawRect(0, 1, iconWidth - 1, iconHeight - 3);
        
        ImageIcon wrappedIcon = new ImageIcon(image);
        
        btn.setBorder(null);
        btn.setMargin(new Insets(0, 0, 0, 0));
        btn.setRolloverEnabled(false);
        btn.setFocusPainted(false);
        btn.setFocusable(false);
        // Preferred size is fixed at 16x18 whatever the icon size; resizeToContent sums these
        // widths.
        btn.setPreferredSize(new Dimension(16, 18));
        btn.setText(null);
        btn.setIcon(icon);
        btn.setIconTextGap(0);
        btn.setActionCommand(command); 
        
        // A null label leaves the button disabled.
        if (label == null) {
            btn.setEnabled(false);
        }
    }
    
    /**
     * Brings a hidden docked panel back when the point lies in the outer third of its slot.
     * Example: bottom slot at y 542, height 58, gives the strip y 580 to 598. Floating panels are
     * never revealed here.
     */
    public void revealAt(int x, int y) {
        Rectangle revealRect = null;
        
        if (isVisible())
            return;
        
        if (getMode() == 0) {
            revealRect = new Rectangle(leftDockBounds);
            revealRect.height /= 3;
        } else if (getMode() == 2) {
            revealRect = new Rectangle(rightDockBounds);
            revealRect.y += revealRect.height * 2 / 3;
            revealRect.height /= 3;
        }
        
        if (revealRect == null)
            return;
        
        if (!revealRect.contains(x, y))
            return;

        if (this.shown) {
        	this.setVisible(true);
            this.setHovering(true);
        }
    }
    
    /**
     * Over a button, the given key is shown translated. Otherwise the label falls back to the last
     * status.
     */
    public void setModeLabel(String modeText, boolean isOverButton) {
        int sessionId = context.getSession().getTargetId();
    	if (isOverButton) {
            modeLabel.setText(Localizer.forSession(sessionId).translate(modeText));
        } else {
            modeLabel.setText(Localizer.forSession(sessionId).translate(statusText));
        }
    }
    
    /**
     * The status is kept untranslated so setModeLabel can restore it after hovering.
     */
    public void setStatus(String status) {
        statusText = status;
        int sessionId = context.getSession().getTargetId();
        modeLabel.setText(Localizer.forSession(sessionId).translate(status));
    }
    
    /**
     * The suffix is stored even before an IP exists and shows up once setIp is called.
     */
    public void setIpSuffix(String ipSuffix) {
        this.ipSuffix = ipSuffix;
        if (ip.equalsIgnoreCase(""))
            return;
        updateIpLabel();
    }
    
    /**
     * ipString must not be null. An empty string is ignored, so the IP cannot be cleared through
     * here.
     */
    public void setIp(String ipString) {
        if (ipString.equalsIgnoreCase(""))
            return;
        ip = ipString;
        updateIpLabel();
    }
    
    /**
     * Text is ip, or "ip/suffix" when a suffix is set. ipWidth is the text width plus 44. Example:
     * text 100 px wide gives ipWidth 144; at panel width 250, 144 + 60 <= 250, so the label gets
     * 190.
     */
    public void updateIpLabel() {
        String composite = ip;
        
        if (ipSuffix == null || ipSuffix.length() <= 0)
            ;
        else
            composite = composite + '/' + ipSuffix;
        
        ipLabel.setText(composite);
        ipWidth = (int)fontMetrics.getStringBounds(composite, null).getWidth() + 44;
        
        Dimension size = ipLabel.getPreferredSize();
        if (ipWidth + margin > getWidth())
            size.width = ipWidth;
        else
            size.width = getWidth() - margin;
        
        ipLabel.setPreferredSize(size);
    }
    
    public void setUserCountVisible(boolean visible) {
        userCountLabel.setVisible(visible);
    }
    
    public void setUserCount(String count) {
        userCountLabel.setText(count);
    }
    
    /**
     * Depth-first search, case-insensitive, on action commands, descending into each submenu's
     * popup. Every child must be a JMenuItem, since each is cast before it is checked.
     */
    public JMenuItem findMenuItem(JComponent menu, String label) {
        int count = menu.getComponentCount();
        JMenuItem mi;
        JMenu subMenu;
        
        for (int i = 0; i < count; i++) {
            Component comp = menu.getComponent(i);
            mi = (JMenuItem)comp;
            if (label.equalsIgnoreCase(mi.getActionCommand())) {   
                return mi;
            } else if (comp instanceof JMenu) {
                subMenu = (JMenu)comp;
                mi = findMenuItem(subMenu.getPopupMenu(), label);
                if (mi != null)
                    return mi;
            }
        }
        
        return null;
    }
    
    /**
     * On a timer tick, a floating expanded panel collapses to its icon; any other panel is hidden.
     * Locked panels never change.
     */
    private void hideAfterDelay() {

        if (locked)
            return;

        if (this.getMode() == 4 && this.expanded) {
            if (!collapsed) {
                applyLayout(false);
            }
        } else {
            setVisible(false);
        }
    }
    
    /**
     * The layout manager is swapped together with the child: the collapsed view needs a null
     * layout, the expanded view the 1x1 grid. Does nothing while locked.
     */
    private void applyLayout(boolean expand) {

        if (locked)
            return;

        if (expand) {
            removeAll();
            add(expandedPanel);
            setLayout(panelLayout);
            setSize(expandedWidth, expandedHeight);
            collapsed = false;
        } else {
            removeAll();
            setLayout(null);
            add(collapsedPanel);
            setSize(collapsedPanel.getSize());
            collapsed = true;
        }
    }
    
    /**
     * true stops the timer. false starts it only after addNotify and only if it is not already
     * running, so repeated calls do not push hiding back.
     */
    void setHovering(boolean hovering) {
		this.hovering = hovering;

		if (hovering) {
			this.hideTimer.stop();
		} else if (this.added && !hideTimer.isRunning()) {
			this.hideTimer.start();
		}
    }

	public void addNotify() {
		super.addNotify();
		this.added = true;
	}
	
	// Modes: 0 docked at top, 2 docked at bottom, 4 floating
	int getMode() {
		return mode;
	}

	/**
	 * Docked modes require updateDockBounds to have run. They snap to their slot and, unless
	 * autoHide is set, restart a full 2-second countdown. Floating mode clamps into the parent.
	 */
	void setMode(int newMode) {
		mode = newMode;
		if (newMode == 0) {
			setLocation(leftDockBounds.getLocation());

			if (!autoHide) {
				hideTimer.restart();
			}
		} else if (newMode == 2) {
			setLocation(rightDockBounds.getLocation());

			if (!autoHide) {
				hideTimer.restart();
			}
		} else if (newMode == 4) {
			setLocation(clampLocation(getX(), getY()));
		}
	}
    
    /**
     * paint uses the composite built here only while translucent is set.
     */
    void setTranslucency(boolean enabled, float opacity) {
        this.translucent = enabled;
        this.opacity = opacity;
        composite = AlphaComposite.getInstance
        (AlphaComposite.SRC_OVER,
        this.opacity);
        repaint();
    }
    
    /**
     * Drawn translucent only when unlocked and the pointer is not over the panel. mouseEntered and
     * mouseExited repaint to switch.
     */
    public void paint(Graphics drawing) {
	    if (this.translucent && !this.locked && this.getMousePosition() == null) {
            ((Graphics2D)drawing).setComposite(composite);
	    }
	    
        super.paint(drawing);
    }
    
    /**
     * Changing the ip2 text triggers a full resize and re-dock.
     */
    public void setIp2Label(String text) {
        ip2Label.setText(text);
        resizeToContent();
    }

    // Lets the hide timer reach the private hide logic
    static void onHideTimer(DockablePanel panel) {
        panel.hideAfterDelay();
    }
}
