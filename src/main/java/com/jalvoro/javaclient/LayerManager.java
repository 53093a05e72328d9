package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLayeredPane;

/**
 * Keeps up to eight screen layers for one target and decides what the renderer shows. Slot 0 is
 * the base screen, 1 the text-mode menu, 2 the status banner, 3 overlay text, and 4 and 5 the NOSD
 * layer.
 */
public class LayerManager
{
  BaseScreen layers[];
  
  private int activeLayer;
  CanvasPainter renderer;
  
  private TextBanner textLayer, statusLayer;
  private TerminalScreen menuLayer = null;
  
  NosdLayer nosdLayer;
  ApplicationFrame window;
  float scale = 1f;
  
  LayerHost layerHost;
  
  // Image put back on the renderer when no layer image is displayed
  BufferedImage defaultImage = null;
  
  // Time the status banner was last shown; it is hidden after 3 seconds
  private long lastStatusTime = 0;
  
  private static  LayerManager instance;
  
  private boolean nosdShown = false;
  
  private int layerId = -1;
  
  /**
   * Keyed by target id. Nothing in this class removes an entry, so a target keeps the same manager
   * once it has been created.
   */
  private static Map layerManagers = new LinkedHashMap();
  
  /**
   * Synchronized so that two threads asking for a new id get the same instance.
   */
  public static synchronized LayerManager getInstance(int targetId)
  {
    LayerManager mgr = null;
    if (layerManagers.containsKey(targetId))
      mgr = (LayerManager)layerManagers.get(targetId);
    else
    {
      mgr = new LayerManager(targetId);
      layerManagers.put(targetId, mgr);
    }
    return mgr;
  }
  
  private BufferedImage savedImage = null;
  
  private LayerManager(int id)
  {
    layerId = id;
  }
  
  /**
   * Must run before any other method that reads layers, because the array is only created here.
   * Calling it again replaces every layer and resets the active layer to 0.
   */
  public synchronized void init(ApplicationFrame frame, boolean nosdEnabled)
  {
    lastStatusTime = 0;
    
    activeLayer = 0;
    
    // One LayerManager exists per target id
    this.window = frame;
    renderer = frame.getImageSource();
    layerHost = frame.getVideoPanel();
    
    layers = new BaseScreen[8];
    AppContext.getDebugLog().logMessage("LayerManager init.");
   
    // If the NOSD option is enabled, create a NOSD layer
    // But dont add it to the screen right now
    if (nosdEnabled) {
      AppContext.getDebugLog().logMessage("Create NOSDLayer.");
      nosdLayer = new NosdLayer(4, this.window);
      layers[4] = nosdLayer;
      nosdLayer.setVisible(false);
      AppContext.getDebugLog().logMessage("Create NOSDLayer done.");
    }
    
    // Status banner is layer #2
    statusLayer = new TextBanner(2,this.window.getSession().getTargetId());
    statusLayer.deactivate();
    // The width is set again by showStatus to fit the text; the height of 50 stays.
    statusLayer.setBounds(2, 2, 500, 50);
    
    // Overlay text is layer #3
    textLayer = new TextBanner(3,this.window.getSession().getTargetId());
    textLayer.deactivate();

    // Slot 5 holds the same NOSD object as slot 4. Slot 4 shows it as the renderer's image, and
    // slot 5 shows it as a separate panel for enhanced NOSD. Both slots stay null when NOSD is
    // disabled.
    layers[5] = nosdLayer;
    layers[3] = textLayer;
    layers[2] = statusLayer;
    
    int inactivityLevel = AppContext.forTarget(window.getSession().getTargetId()).getSettings().getInactivityLevel();
    // For example, inactivity level 3 gives scale 0.7 and level 0 gives 1.0. This runs after the
    // layers exist so that setScale reaches them too.
    float scaleLevel = (10 - inactivityLevel)/10f;
    setScale(scaleLevel);
  }
  
  /**
   * Returns the image of the active layer, or the renderer's image when no layer is active.
   * 
   * @return BufferedImage The current image
   */
  public BufferedImage getCurrentImage()
  {
    // Active layer 0 always means the renderer's own image.
    if (activeLayer == 0 || layers[activeLayer] == null)
    {
      return renderer.getImage();
    }
    else
    {
      return layers[activeLayer].getScreenImage();
    }
  }
  
  /** 
   * Repaints the given region of the active layer, or of the renderer
   * when no layer is active.
   * 
   * @param left   The x offset of the upper left corner of the refresh rectangle
   * @param top   The y offset of the upper left corner of the refresh rectangle
   * @param width  The width of the refresh rectangle
   * @param height The height of the refresh rectangle
   * @param fullFrame Passed on to the renderer
   * @return The renderer's result, 0 when a layer was repainted
   */
  public int refresh(int left, int top, int width, int height, boolean fullFrame)
  {
    // Only the renderer reports a result; a repainted layer returns 0.
    int frameSize = 0;
    if (activeLayer == 0 || layers[activeLayer] == null)
    {
      frameSize = renderer.paintRegion(left, top, width, height, fullFrame);
    }
    else
    {
      layers[activeLayer].repaint(left, top, width, height);
    }
    
    return frameSize;
  }
  
  public void setDefaultImage(BufferedImage image)
  {
    defaultImage = image;  
  }
  
  /**
   * Empties every slot, but the manager stays in the map, so init must run before it is used
   * again.
   */
  public void release()
  {
    if (nosdLayer != null)
      nosdLayer.releaseResources();
    
    for (int i = 0; i < layers.length; i++)
    {
      layers[i] = null;
    }
    
    instance = null;
  }
  
  /**
   * Gets the NOSD layer.
   * @return the NosdLayer
   */
  public NosdLayer getNosdLayer()
  {
    return nosdLayer;
  }
  
  public Image getTextImage()
  {
    if (textLayer != null)
      return textLayer.getBanner();
    else return null;
  }
    
  /**
   * Used only for slots 1 and 4, whose layers draw through the renderer rather than as panels.
   * Showing puts the layer's image on the renderer; hiding puts the default image back.
   */
  private void updateLayer(boolean layerVisible, BaseScreen layer)
  {
    if (layerVisible)
    {
      if (renderer.getImage() != layer.getScreenImage())
      {
        boolean retainImage = true;
        if (layer == nosdLayer)
        {
          // The NOSD image is remembered so that hiding compares against the image that was
          // actually shown.
          savedImage = layer.getScreenImage();
          retainImage = false;
        } 
        
        if (layer == menuLayer)
          retainImage = false;

        renderer.setImage(layer.getScreenImage(), retainImage);
        renderer.redraw();
      }
    }
    else // layer is being hidden
    {
      BufferedImage image = layer.getScreenImage();
      if (layer == nosdLayer)
      {
        image = savedImage;
      }
      
      // If the renderer still shows this layer's image, go back to the default image
      if (renderer.getImage() == image && 
          renderer.getImage() != defaultImage)
      {
        AppLauncher.releaseImage(defaultImage);
        renderer.setImage(defaultImage, true);
        renderer.redraw();
      }
    }
  }

  /**
   * Slots 1 and 4 swap the renderer image, and showing slot 0 restores the default image. The
   * other slots are added to or removed from the layered pane. Showing a displayed panel, or
   * hiding one that isn't displayed, does nothing.
   */
  synchronized void setLayerVisible(int layerIndex, boolean layerVisible)
  {
    // Save current NOSD Visibility
    if ( layerIndex == 4 )
      nosdShown = layerVisible;
    
    if (layers[layerIndex] != null)
    {
      if (layerIndex == 4 || layerIndex == 1)
      {
        updateLayer(layerVisible, layers[layerIndex]);
      }
      else if (layerIndex == 0 && layerVisible)
      {
        renderer.setImage(defaultImage, true);
        renderer.redraw();
      }
      else if (layerVisible)
      {
        if (!layers[layerIndex].isDisplayed())
        {
          // The panel is added before it is made visible, then moved to the front so it covers
          // panels added earlier.
          layerHost.add(layers[layerIndex], JLayeredPane.PALETTE_LAYER);
          layers[layerIndex].setVisible(layerVisible);
          layerHost.moveToFront(layers[layerIndex]);
          layers[layerIndex].repaint();
        }
      }
      else if (layers[layerIndex].isDisplayed())
      {
        // The panel is sent to the back and hidden before it is removed, then the host repaints
        // the uncovered area.
        layerHost.moveToBack(layers[layerIndex]);
        layers[layerIndex].setVisible(layerVisible);
        layerHost.remove(layers[layerIndex]);
        layerHost.repaint();
      }
    }
  }
  
  /**
   * Holds requests other than command 6 until the NOSD processes them.
   */
  Queue requestQueue = new Queue();
  
  /**
   * Passes a request to the NOSD layer and shows or hides the NOSD layers
   * according to the result.
   * 
   * @param request  The request message
   * @return The NOSD layer's status, or -1 when the NOSD was hidden
   */
  public synchronized int handleRequest(DeviceMessage request)
  {
    int clientTargetId = window.getSession().getTargetId();
    
    // Type 6 requests go straight to the NOSD layer, all others are queued
    if (request.command == 6)
    {
      nosdLayer.process(request, clientTargetId);
    }
    else
    {
      requestQueue.enqueue(request);
    }
    
    // A NOSD media is already active and this request is not a load for it:
    // return the current status
    if (nosdLayer.getActiveMedia() >= 0 &&
        (request.command != 6 || 
         request.targetMedia != nosdLayer.getActiveMedia()))
      return nosdLayer.getStatus();
    
    // Requests are handled oldest first. If a request leaves a media active, it stays at the head,
    // and later calls return early until a command 6 for that media arrives.
    while (!requestQueue.isEmpty())
    {
      DeviceMessage msg = (DeviceMessage)requestQueue.peek();
      
      boolean validityBefore = nosdLayer.isValid();
      boolean visibilityBefore = nosdLayer.isVisible();
      
      Rectangle bounds = nosdLayer.process(msg, clientTargetId);
      
      // The loop ends only on a change to hidden or invalid. A layer that was already hidden
      // before this message does not stop it.
      if ((!nosdLayer.isValid() || !nosdLayer.isVisible()) &&
          (validityBefore != nosdLayer.isValid() ||
           visibilityBefore != nosdLayer.isVisible()))
      {
        // NOSD has just become invisible or invalid:
        // remove all NOSD layers
        setLayerVisible(4,false);
        setLayerVisible(5,false);
        requestQueue.dequeue();
        return -1;
      }
      
      if (bounds != null)
      {
        if (nosdLayer.isEnhanced())
        {
          // If enhanced NOSD
          setLayerVisible(4, false);
          // Set bounds relative to the layer host
          Point startLocation = layerHost.getContentPanel().getLocation();
          // Process bounds are relative to the content panel; this shifts them into layer host
          // coordinates.
          bounds.x += startLocation.x;
          bounds.y += startLocation.y;
          
          layers[5].setBounds(bounds);
          setLayerVisible(5, true);
          renderer.paintRegion(bounds.x, bounds.y, bounds.width+1, bounds.height+1, true);
          layers[5].repaint();
        }
        else
        {
          // If regular NOSD is used the image coming back from the NOSD *is* the NOSD
          // So just display it.
          setLayerVisible(5, false);
          setLayerVisible(2,false);
          setLayerVisible(4, true);
          renderer.paintRegion(bounds.x, bounds.y, bounds.width, bounds.height, true);
          renderer.redraw();
        }
      }
      
      AppLauncher.sleep(0);
      if (nosdLayer.getActiveMedia() >= 0)
      {
        break;
      }
      
      requestQueue.dequeue();
    }
    return nosdLayer.getStatus();
  }
  
  /**
   * Maps 1..7 to 7..1, so 2 becomes 6. Zero and values outside 1–7 come back unchanged.
   */
  public int reverseIndex(int i)
  {
    if (i > 0 && i < 8)
      return 8 - i;
    else
      return i;
  }

  /**
   * The index must be 0–7. The new layer takes the current scale but is not shown until
   * setLayerVisible is called.
   */
  public void createLayer(int layerIndex, int x, int y, int w, int h)
  {
    BaseScreen layer = new BaseScreen( layerIndex);
    layer.setBounds(x, y, w, h);
    layers[layerIndex] = layer;
    layer.setLayerEnabled(true);
    layer.setScale(scale);
  }
  
  public void setLayerBounds(int layerIndex, int x, int y, int w, int h)
  {
    if (layers[layerIndex] != null)
    {
      layers[layerIndex] .setBounds(x, y, w, h);
    }
  }
  
  public void removeLayer(int layerIndex)
  {
    // Falls back to 0 first so that refresh never targets the removed slot.
    if (layerIndex == activeLayer)
      activeLayer = 0;
    
    setLayerVisible(layerIndex, false);
    
    layers[layerIndex] = null;
  }
  
  public void setActiveLayer(int layerIndex)
  {
    
    if (layers[layerIndex] != null)
    {
      activeLayer = layerIndex;
    }
    else
    {
      activeLayer = 0;
    }
  }
  
  public void resetLayer(int layerIndex)
  {
    if (layers[layerIndex] != null)
    {
      layers[layerIndex].reset();
    }
  }
  
  /**
   * Displays a status banner and sets its lock flag.
   * 
   * @param status  The status message to display 
   * @param locked  Whether the banner is locked
   */
  public synchronized void showStatusLocked(String status, boolean locked)
  {
    showStatus(status);
    // Set after showStatus, because showStatus clears the flag.
    statusLayer.redrawNeeded = locked;
  }
  
  /**
   * Displays a status banner on the screen, or hides it for an empty message
   * 
   * @param status  The status message to display 
   */
  public synchronized void showStatus(String status)
  {
    // Any new message unlocks the banner.
    statusLayer.redrawNeeded = false;
    if (status == null || status.length()==0)
    {
      lastStatusTime = 0;
      statusLayer.setText("");
      if (statusLayer.isDisplayed())
      {
        setLayerVisible(2, false);
      }
    }
    else
    {
      boolean messageChanged = false;
      if (!status.equals(statusLayer.getText()))
      {
        Rectangle bounds = statusLayer.getBounds();
        // For example, text 100 pixels wide gives a banner 106 wide: 2 pixels on the left and 4 on
        // the right.
        bounds.width = 2 + statusLayer.getTextWidth(status)+ 4;
        statusLayer.setSize(bounds.width, bounds.height);
        statusLayer.setText(status);
        messageChanged = true;
      }
      
      // While the NOSD is shown, the text is stored but the banner is not shown and the timer is
      // not restarted.
      if (nosdShown)
        return;
      
      // Show the banner if the message changed or it is not displayed
      if (messageChanged ||
          !statusLayer.isDisplayed())
      {
        setLayerVisible(2, true);
      }
      
      lastStatusTime = System.currentTimeMillis();  
    }
  }
  
 /**
  * Showing text removes slots 4–7, including both NOSD slots. Empty text updates the layer but
  * leaves its visibility as it was.
  */
 public void showOverlayText(float xPct, float yPct, int foreColorId, int backColorId, int controlCode, String text)
  {
    int layerVisToSet = 0;
    
    // Bit 0x02 hides the overlay text
    if ((controlCode & 0x02) > 0)
    {
      setLayerVisible(3, false);
    }
    else
    {
      // Remove layers 4 to 7
      for (int l = 4; l < 8; l++)
      {
        if (layers[l] != null)
        {
          removeLayer(l);
        }
      }
      
      Color fore = AppLauncher.getColor(foreColorId);
      Color back = AppLauncher.getColor(backColorId);
      
      textLayer.setTextColor(fore);
      textLayer.setBackgroundColor(back);
      
      // Sized first: a new size makes a new, empty image
      Rectangle rect = computeTextBounds(xPct, yPct, text);
      textLayer.setBounds(rect);
      textLayer.setText(text);
      
      if ( !text.equals(""))
      {
        setLayerVisible(3, true);
      }
    }
  }
  
  /**
   * This method is used to determine the screen bounds which the overlay text occurs within
   * 
   * @param xPct   The fraction of the screen width at which the text starts
   * @param yPct   The fraction of the screen height at which the text starts
   * @param text    The text to be used to calculate the size of the rectangle
   * @return        The rectangle containing the text
   */
  protected Rectangle computeTextBounds( float xPct, float yPct, String text)
  {
    // Screen size is taken from the video canvas
    int width = layerHost.getContentPanel().getWidth();
    int height = layerHost.getContentPanel().getHeight();
    
    Rectangle rect = new Rectangle();
    
    rect.height = textLayer.getBannerHeight();
    rect.x = (int)(width * xPct);
    rect.y = (int)(height * yPct);
    rect.width = textLayer.getTextWidth(text);
    
    // If the text goes off the right screen edge, shift left
    if ( rect.x + rect.width > width )
    {
      // For example, with a screen width of 800, xPct 0.9 and text 200 wide, x moves from 720 to
      // 600. Text wider than the screen starts at 0 and overhangs on the right.
      rect.x = width - rect.width;
    }
    
    // If the text is too wide, go to the left screen edge
    if ( rect.x < 0 )
    {
      rect.x = 0;
    }
    
    // If the text goes off the bottom of the screen, shift up
    if ( rect.y + rect.height > height )
    {
      rect.y = height - rect.height;
    }

    // If the text won't fit in height, shift to top
    if ( rect.y < 0 )
    {
      rect.y = 0;
    }
    
    return rect;
  }
  
  public void setScale(float scale)
  {
    this.scale = scale;
    for(int i=0; i < 8; i++)
    {
      if ( layers[i] != null )
      {
        layers[i].setScale(this.scale);
      }
    }
  }
  
  /**
   * Created on first call and reused afterwards.
   */
  public TerminalScreen getMenuLayer()
  {
    if ( this.menuLayer == null)
    {
      menuLayer = new TerminalScreen(1);
      menuLayer.attachHost(renderer);
    }
    return menuLayer;
  }
  
  public void showMenu()
  {
    // Expects getMenuLayer to have run already, because menuLayer starts as null.
    if (menuLayer.isDisposed())
    {
      // The menu must be in slot 1 before setLayerVisible, which ignores empty slots.
      layers[1] = menuLayer;
      setLayerVisible(1, true);
      getMenuLayer().resetScreen();
    }
  }
  
  public void hideMenu()
  {
    if (menuLayer != null)
    {
      if ( !menuLayer.isDisposed())
      {
        setLayerVisible(1, false);
        menuLayer.disposeScreen();
        // The slot is cleared only after hiding, so the renderer gets its default image back
        // first.
        layers[1] = null;
      }
    }
  }
  
  /**
   * Returns status of NOSD
   * @return True if the NOSD is visible, false otherwise
   */
  public boolean isNosdShown()
  {
    return this.nosdShown;
  }
  
  /**
   * Hides the banner once more than 3000 ms have passed. The time is then reset to now rather than
   * 0, so the check repeats every 3 seconds until showStatus clears it.
   */
  public void checkStatusTimeout()
  {
    if (lastStatusTime != 0)
    {
      long now = System.currentTimeMillis();
      long duration = now - lastStatusTime;
      if (duration > 3000)
      {
        if (statusLayer.isDisplayed())
          setLayerVisible(2, false);
        
        lastStatusTime = System.currentTimeMillis();
      }  
    }
  }
  
  /**
   * Shows the current status again unless the NOSD is shown or the banner is locked
   */
  public void refreshStatus()
  {
    if (!nosdShown && !statusLayer.redrawNeeded)
      showStatus(statusLayer.getText());
  }
}
