package com.jalvoro.javaclient;

import aten.OSDToolBar.OSDToolBar;

import aten.client.SessionLoader;
import aten.core.AppSettings;
import aten.utils.CCModeStore;

import com.jalvoro.javaclient.jni.Decode;
import com.jalvoro.javaclient.jni.JniInterfaceClass;
import com.jalvoro.javaclient.product.session.PeripheralLink;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * One connection to one target. It owns the renderer, the scaler, the key hook and the audio
 * player, and reacts to the product's screen events.
 */
public class ClientSession implements ScreenHandler
{
  Product product;
  ApplicationFrame window;
  ConnectionFrame connectionFrame = null;
   
  DisplayScaler displayScaler;
  CanvasPainter renderer;
  
  JniInterfaceClass keyHook = null;
  Decode decoder = null;
  
  AudioStreamPlayer recorder = null;
  
  ApplicationFrame currentWindow = null;

  private boolean busy = false;
  // Our target Id
  private int targetId = -1;
  
  public int getTargetId()
  {
    return targetId;
  }

  public boolean isReadOnly()
  {
    return connectionType == 2;
  }
  
  /**
   * Shared by all sessions; set when a window's close button is pressed.
   */
  public static AtomicBoolean exitRequested = new AtomicBoolean(false);

  public ClientSession(Product product, ConnectionFrame frame, int msgId)
  {
    targetId = msgId;
    boolean can_load_kvm = false;
    // The key hook and the decoder are loaded from the same library name.
    String dllName = AppLauncher.resolveLibraryName(this.getClass());
    can_load_kvm = JniInterfaceClass.initLibrary(dllName);
    Decode.initLibrary(dllName);
    
    AppContext.forTarget(targetId).getSettings().reload();
    this.product = product;
    this.connectionFrame = frame;

    // Create the display scaler and the renderer

    displayScaler = new DisplayScaler();
    displayScaler.applySettings(AppContext.forTarget(targetId)
      .getSettings());
    renderer = new CanvasPainter(targetId);
    renderer.setup(displayScaler, 
               AppContext.forTarget(targetId)
               .getSettings());
    // In headless mode no key hook is installed, even if the library loaded.
    if ( AppContext.isHeadless() )
      can_load_kvm = false;

    if (can_load_kvm) 
    {
      keyHook = new JniInterfaceClass();

      AppLauncher.sleep(500); // 1/2 second

      int hookHandle = keyHook.setKeyHook(false);
      // A result with bit 0x80 set is treated as failure: the library is closed and the session
      // runs without a key hook.
      if ((hookHandle & 0x80) != 0) 
      {
        hookHandle = 0;
        keyHook = null;
        JniInterfaceClass.closeLibrary();
        AppContext.forTarget(targetId)
               .getDebugLog().logMessage("KeyHook Disabled");
      }
      else
      {
        AppContext.forTarget(targetId)
          .getDebugLog().logMessage("KeyHook Enabled");
      }
    } 
    else 
    {
      keyHook = null;
      AppContext.forTarget(targetId)
             .getDebugLog().logMessage("KeyHook Disabled");
    }
  }

  public ApplicationFrame getWindow() 
  {
    return window;
  }

  /**
   * The window bounds are saved while the window still exists. Settings are saved after audio
   * playback stops.
   */
  public void cleanup() 
  {   
    if (window != null) 
    {
      AppContext.forTarget(targetId)
          .getSettings().setWindowBounds(window.multiViewFrame.getBounds());
    }

    product.stop();

    renderer.release();


    if (recorder != null)
      recorder.stopPlayback();
    recorder = null;

    AppContext.forTarget(targetId)
      .getSettings().save();
    CCModeStore.saveMode(OSDToolBar.sharedSettings);
    
    System.gc();
    System.runFinalization();
  }

  /**
   * Full teardown in this order: cleanup, then close the product, then unload the native
   * libraries.
   */
  public void shutdown() 
  {
    cleanup();
    if (product != null)
      product.start2();
    JniInterfaceClass.closeLibrary();
    Decode.closeLibrary();
  }
  
  public void startSession() 
  {
    product.setMousePosition((Point) null);

    // Connection type 2 gives a non-focusable window with view mode 1.
    if (connectionType == 2) {
      window.setFocusableWindowState(false);
      window.viewOnly = true;
    }

    window.onConnected();
    window.getToolbar().setPendingSyncMode(
        AppContext.forTarget(targetId)
          .getSettings().getViewOption());
  }

  int connectionType;
  AuthSession auth;

  /**
   * Returns 0 when connected. Returns -1 on failed authentication or when there is no error to
   * show. Returns -2 when an error message was shown or was already showing; a newly shown message
   * also exits the application.
   */
  public int connect(CommandChannel chan) 
  {
    auth = null;

    connectionType = chan.getConnectionType();

    // If this channel needs to be authenticated
    // validate it here
    if (chan.requiresAuth()) 
    {
      auth = new AuthSession();
      AuthParams params = new AuthParams();
      params.host = chan.getHost();
      params.user = chan.getUserName();
      params.password = chan.getPassword();

      if (!auth.authenticate(params)) 
      {
        return -1;
      }

      // Arguments from authentication replace the channel's own, split on single spaces.
      chan.setParams(auth.getArguments().split(" "));
    }

    // Create the window
    createWindow(chan);
    product.setScreenHandler(this);
    product.attachFrame(window);

    if (product.handleEvent(chan)) 
    {
      if (product.isOptionSupported(6)) {
        recorder = new AudioStreamPlayer();
        recorder.open();
        recorder.startPlayback();
        if (window != null) {
          window.listener = recorder;
          window.reapplySound();
        }
      }

      window.getToolbar().setIp(
        chan.getHost());

      ImageGeometry g = product.getSession();

      displayScaler.setResolution(g.width, g.height);
      displayScaler.setRenderer(renderer);

      updateResolutionText(g);
      window.setLockKeys(cursorVisible, fullScreen, compressed, 
               grayscale, audioEnabled);
      // The first layout goes through the same path as later resolution changes.
      setSession(0, g);
      startSession();
      return 0;
    }

    int retCode = showErrorMessage();
    if (retCode == 0) 
    {
      AppLauncher.exit(0);
      return -2;
    }
    else if (retCode == 1)
      return -2;
    return -1;
  }

  /**
   * Returns 1 while a message is already showing, 0 after showing one, and 2 when there is nothing
   * to show. Messages of 5 characters or fewer are not shown. The busy flag catches re-entry on
   * the same thread, which the monitor lets through.
   */
  final synchronized int showErrorMessage()
  {
    boolean wasBusy = busy;
    
    if (busy)
      return 1;

    if (product != null && product.getName().length() > 5)
    {
      JRootPane parent = null;
      // A window never shown (a failed connect's, which the device's reader may close
      // meanwhile) does not own the message, so the message stays until OK.
      if (window != null && window.isVisible())
        parent = window.getRootPane();

      // A visible connection frame takes precedence over the session window as the dialog parent.
      if (connectionFrame != null && connectionFrame.isVisible())
        parent = connectionFrame.getRootPane();
      
      busy = true;
      AppLauncher.showMessage(parent, product.getName(), "Message", 
            JOptionPane.INFORMATION_MESSAGE, targetId );
      busy = false;
      
      return 0;
    }

    return 2;
  }
  
  void updateResolutionText(ImageGeometry s) 
  {
    // A zero width, height or video mode (offset) shows "No Signal". A width of 1360 with feature 2020 is
    // displayed as 1366.
    if (s.width == 0 || s.height == 0 || s.offset == 0)
    {
      window.getToolbar().setStatus("No Signal");
    } 
    else if( s.width == 1360 && AppContext.forTarget(targetId)
               .getProductInfo().isSettingEnabled(2020))
    {
      window.getToolbar().setStatus(String.format("%dx%d", 1366,
          s.height));
    } 
    else 
    {
      window.getToolbar().setStatus(String.format("%dx%d", s.width, s.height));
    }
  }

  @Override
  public void setVideoMode(int reason) 
  {
    if (VMManager.getInstance().isActive()) 
    {
      // Close virtual media
      VMManager.getInstance().close();
    }

    window.close();
    closeSession();
    window = null;

    if (connectionFrame != null) 
    {
      connectionFrame.setConnected(false);
    }
  }

  ImageGeometry resolution = new ImageGeometry();

  @Override
  public void setSession(int reason, ImageGeometry geometry) 
  {

    if (window.isRemoteMode())
      return;

    int width = geometry.width;
    int height = geometry.height;
    
    // 80x24 is text mode. Cell counts are converted to pixels before the size is used.
    if (width == 80 && height == 24) {
      // Text mode: convert to pixels and show the menu layer
      width = LayerManager.getInstance(targetId).getMenuLayer().setColumnCount(width);
      height = LayerManager.getInstance(targetId).getMenuLayer().setRowCount(height);
      
      LayerManager.getInstance(targetId).showMenu();
      window.getToolbar().setVmediaDisabled(true);
      
    } else {
      // Hide the menu, if displayed
      LayerManager.getInstance(targetId).hideMenu();
    }
    
    // A zero size keeps the last known resolution. If none was ever known, 800x600 is used.
    if (width == 0 || 
        height == 0) 
    {
      width = resolution.width;
      height = resolution.height;
    } 
    else 
    {
      resolution.width = width;
      resolution.height = height;
      resolution.offset = geometry.offset;
    }

    if (width == 0)
      width = 800;
    if (height == 0)
      height = 600;

    displayScaler.setResolution(width, height);

    if (window != null) 
    {
      renderer.resetView();

      // Layout is redone only when the reported width is nonzero, even if a fallback size was
      // applied.
      if (geometry.width > 0)
        window.refreshLayout();
        window.resizeWindow();
    }

    // Uses the reported geometry, so a zero size still shows "No Signal".
    updateResolutionText(geometry);
  }

  /**
   * The last lock-key state is kept so that connect can apply it once the window exists.
   */
  boolean cursorVisible, fullScreen, compressed, grayscale, audioEnabled;

  @Override
  public void setOptions(int lockKey, boolean cursor, boolean fullscreen,
      boolean compression, boolean gray, boolean speaker) 
  {
    cursorVisible = cursor;
    fullScreen = fullscreen;
    compressed = compression;
    grayscale = gray;
    audioEnabled = speaker;

    if (window != null && window.isInitialized()) 
      window.setLockKeys(cursorVisible, fullScreen, compressed, grayscale,
          audioEnabled);
  }

  @Override
  public void setKeyState(int cmd, PacketData evt) 
  {
    window.onEvent(evt);
  }

  @Override
  public void sendRegion(int transferId, int cmd, DataFrame ds) 
  {
    switch (cmd) 
    {
      case 1:
        if (window != null) 
        {
          window.setDeviceInfo((ClipboardData) ds.payload);
        }
        break;
      case 2: // disable device
        if (window != null) 
        {
          window.getToolbar().applyMouseSyncMode(0); 
         }
        break;
      case 3:
        MacroManager.getInstance().parseImportedMacros(ds.data, ds.offset, ds.length);
      case 10:
        if (window != null && window.getMacroFrame() != null) 
        {
          window.getMacroFrame().refreshTable();
        }
        break;
      case 4: // enable device
        if (window != null) 
        {
          window.getToolbar().applyMouseSyncMode(ds.value); 
        }
        break;
      case 5:
        if (recorder != null)
          recorder.write(ds.data, ds.offset, ds.length);
        break;
      case 6:
        // For example, channel 2 with value 3 gives "C2/3". Channel -1 with value 5 gives "5".
        String counterString = ds.value + "";
        if (ds.channel != -1) 
        {
          counterString = "C" + ds.channel;
          if (ds.value > 1)
            counterString += "/" + ds.value;
        }
        window.getToolbar().setUserCount(counterString);
        break;
      case 9:
        window.getToolbar().setPendingSyncMode(ds.value);
        break;
      case 11:
        if (window != null)
          window.getToolbar().updateCat5Button(ds.value);
        break;
      case 12:
        window.getToolbar().setOutletInfo((ChannelList) ds.payload);
        break;
      case 13:
        if (ds.value != 0) 
        {
          // this should go to scaled mode
          window.setActualSize(false); 
        } 
        else 
        {
          // and this should go to full-original
          // mode
          window.setActualSize(true);
        }
        break;
      case 101:
        Command command = new Command();
        boolean flag = false;
        
        // Mode -1 is used only when the server reports multi-view and the setting allows it;
        // otherwise mode -2. The toolbar button follows the server flag alone.
        if ( ds.dirty &&
            AppContext.forTarget(targetId)
            .getSettings().isMultiViewEnabled() )
        {
          flag = true;
          command.value = -1;
        }
        else 
        {
          command.value = -2;
          window.getToolbar().disableMultiView();
        }
        
        if ( ds.dirty )
        {
          window.getToolbar().enableMultiView();
        }
        else
        {
          window.getToolbar().disableMultiView();
        }
        
        window.multiViewFrame.setVisible(flag);
        product.processCommand(101, command);
        break;
      case 102:
        PeripheralLink plink = (PeripheralLink) ds.payload;
        window.setActualSize(plink.soundEnabled);
        window.previewPanel.setGeometry(plink.x, plink.y, plink.zoom);
        break;
    }
  }

  @Override
  public void updateRegion(int transferId, int left, int top, int width, int height,
              boolean refreshEntireScreen)
  {
    window.forwardEvent(left, top, width, height, refreshEntireScreen);
  }

  @Override
  public BufferedImage captureFrame(int transferId) 
  {
    return window.captureImage();
  }

  @Override
  public void clearDisplay(int transferId) 
  {
    window.closeDialog();
  }

  @Override
  public VMDataStruct exchangeData(int transferId, int cmd, VMDataStruct ds) 
  {
    VMManager manager = VMManager.getInstance();

    if (manager.isActive()) 
    {
      // Send message to Virtual Media
      return manager.send(cmd, ds);
    }
    return null;
  }

  /**
   * With a connection frame, the session returns to it. Otherwise it shuts down and exits, unless
   * a message is already showing.
   */
  final void closeSession() 
  {
    // A standby window with pending media sends message type 105 before closing.
    if (window.isRemoteMode() && window.getToolbar().getDetailDialog().isActive()) 
    {
      Message m = new Message();
      m.type = 105;
      product.handleMessage(m);
    }

    if (window.hostContainer instanceof JApplet) 
    {
      ((JApplet) window.hostContainer).getContentPane().setSize(1, 1);
      ((JApplet) window.hostContainer).getContentPane().setVisible(false);
      ((JApplet) window.hostContainer).invalidate();
    }
    if (!window.isRemoteMode()) 
    {
      product.refresh();
    }

    if (connectionFrame != null) 
    {
      window.setVisible(false);
      connectionFrame.setVisible(true);
    } 
    else 
    {
      // For applets the message is shown later on the event thread
      if ( window.hostContainer instanceof JApplet )
      {
        shutdown();
        SwingUtilities.invokeLater(new SessionCheckTask(this));
      }
      else
      {
        // The message is read before shutdown closes the product, which clears it.
        int retCode = showErrorMessage();
        shutdown();
        if (retCode != 1)
          AppLauncher.exit(0);
      }
    }
  }

  public boolean isDetached() 
  {
    return false;
  }

  private void createWindow(CommandChannel channel) 
  {
    // Only the first call builds the window. LayerManager init runs after window.init because it
    // reads the window's renderer and layer host. The default image is taken only after the
    // renderer is attached.
    if (window == null) 
    {
      window = new ApplicationFrame(this);
      currentWindow = window;
      AppSettings.keyListener = window;
      AppSettings.component = window;

      window.init(channel, displayScaler, renderer, product, keyHook);
      SessionLoader.addOverlays(window);
      LayerManager.getInstance(targetId)
        .init(window, channel.getOptions().isSettingEnabled(2006));
      
      renderer.attach(window.getCanvas());
      LayerManager.getInstance(targetId).setDefaultImage(renderer.getImage());
      window.addWindowListener(new ClientWindowListener(this));
    }
  }

  public ApplicationFrame getCurrentWindow() 
  {
    return currentWindow;
  }
}
