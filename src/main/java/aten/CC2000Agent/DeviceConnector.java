/*
 * Builds the client-library objects for one device session and starts its connection. The
 * constructor maps the numeric connect mode to a product id, then creates a ProductInfo, a
 * Product, a CommandChannel and a ClientSession in an AppContext for the device id, and points the
 * channel at the context's command handler. connect() then gives the channel parameters from the
 * owning DeviceSession2, either its connection info or its key info depending on the mode, and
 * runs the session's connect. Modes with no product instead prepare and restart the shared
 * terminal viewer.
 */
package aten.CC2000Agent;

import aten.ViewerHost;

import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.AppLauncher;
import com.jalvoro.javaclient.ClientSession;
import com.jalvoro.javaclient.CommandChannel;
import com.jalvoro.javaclient.Product;
import com.jalvoro.javaclient.ProductInfo;

public class DeviceConnector
{
	private ProductInfo deviceConn = null;

	private Product transport = null;

	private CommandChannel channel = null;

	private ClientSession session = null;

	private DeviceSession2 owner = null;
	
	private int deviceId = -1;

	public DeviceSession2 getOwner()
	{
		return this.owner;
	}

	public DeviceConnector( int mode, DeviceSession2 session, int devid )
	{
		this.owner = session;
		this.deviceId = devid;
		this.initDevice( mode );
	}

  public ClientSession getSession() {
    return( this.session );
  }
  
	public int connect()
	{
    AppLauncher.init();
		// Modes 2, 4, 6 and 7 take the seven-entry connection info, and modes 1, 3, 8, 9, 10 and
		// 8600 take the key info; modes 100 and 101 build viewer properties through launchViewer.
		// Both getters return null while the owner lacks its id or keys.
		if (this.getOwner().getConnectMode() == 2
					|| this.getOwner().getConnectMode() == 4
					|| this.getOwner().getConnectMode() == 6
					|| this.getOwner().getConnectMode() == 7)
		{
			this.channel.setParams( this.owner.getConnectionInfo() );
		}
		else if (this.getOwner().getConnectMode() == 10
			|| this.getOwner().getConnectMode() == 1
			|| this.getOwner().getConnectMode() == 3
			|| this.getOwner().getConnectMode() == 8
			|| this.getOwner().getConnectMode() == 9
			|| this.getOwner().getConnectMode() == 8600)
		{
			this.channel.setParams( this.owner.getKeyInfo() );
		}
		else
		 if (this.getOwner().getConnectMode() == 100 || this.getOwner().getConnectMode() == 101 ) {
		   this.owner.launchViewer();
		}
		int grcode = -1;

		// The session is null for modes that initDevice has no case for, such as 100 and 101.
		// Those modes restart the shared viewer, stopping it first when a root frame exists, and
		// return -1.
		if (this.session != null) {
      int rc = this.session.connect(this.channel);
      // Only -1 shows a message and exits the application; other negative codes go back to the
      // caller.
      if (rc < 0) {//login failed
        if (rc == -1) {
          AppLauncher.showMessage(null, "Login failed.", "Message", 0, this.session.getTargetId());
          AppLauncher.exit(0);
        }
      }
      return( rc );
		}
		else {
			
			if(((ViewerHost) ViewerHost.getInstance()).getRootFrame() != null) {
				ViewerHost.viewer.stop();
			}
			ViewerHost.viewer.start();
		}
		return( grcode );
	}

	public Product getTransport()
	{
		return (this.transport);
	}

	public CommandChannel getChannel()
	{
		return (this.channel);
	}

	/**
	 * Every mapped mode uses the same product id for the info and the context type, except mode 4,
	 * which creates product info 203 but sets context type 201.
	 */
	private void initDevice( int mode )
	{
    AppLauncher.init();
		AppContext ctx = AppContext.forTarget( this.deviceId );
		int productId = -1;
		switch (mode)
		{
		case 1:
			this.deviceConn = ctx.createProductInfo( 12 );
			productId = 12;
			break;
		case 2:
			this.deviceConn = ctx.createProductInfo( 201 );
			productId = 201;
			break;
		case 3:
			this.deviceConn = ctx.createProductInfo( 5 );
			productId = 5;
			break;
		case 4:
			this.deviceConn = ctx.createProductInfo( 203 );
			productId = 201;
			break;
		case 6:
			this.deviceConn = ctx.createProductInfo( 201 );
			productId = 201;
			break;
		case 7:
			this.deviceConn = ctx.createProductInfo( 201 );
			productId = 201;
			break;
		case 8:
			this.deviceConn = ctx.createProductInfo( 25 );
			productId = 25;
			break;
		case 9:
			this.deviceConn = ctx.createProductInfo( 23 );
			productId = 23;
			break;
		case 10:
			this.deviceConn = ctx.createProductInfo( 33 );
			productId = 33;
			break;
		case 8600:
			this.deviceConn = ctx.createProductInfo( 33 );
			productId = 33;
			break;
		}
    
    // For unmapped modes, transport, channel and session all stay null.
    if (this.deviceConn == null)
    	return;
		ctx.setContextType( productId );
		this.channel = ctx.getCommandChannel();
    this.transport = deviceConn.createProduct( deviceId );
		ctx.register( this.transport );
		// The ClientSession wraps the product for this device id and is the object connect() later
		// drives.
		this.session = new ClientSession(this.transport, null, deviceId );
		ctx.attachSession( this.session );
		this.channel.setHandler( ctx.getCommandHandler() );
	}

	public void closeTransport()
	{
		// Does nothing when initDevice created no transport.
		if ( this.transport != null )
		{
			this.transport.refresh();
		}
	}
}
