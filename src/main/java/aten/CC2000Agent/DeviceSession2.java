/*
 * Holds the state of one device session: the connect mode, the port bindings, and the connection
 * id and key pair read from the server. Each session registers itself in a static map by session
 * id. The constructor creates a DeviceConnector, whose connect() later calls back into
 * getConnectionInfo, getKeyInfo or launchViewer, depending on the mode. readKeys must run before a
 * key-based mode connects, because both info getters return null until the id and keys are set.
 */
package aten.CC2000Agent;

import aten.AppState;
import aten.ByteUtil;
import aten.DevicePort;
import aten.ViewerHost;
import aten.client.ErrorReporter;
import aten.client.SessionLoader;
import aten.client.DevicePortLookup;
import aten.core.AppSettings;
import aten.utils.Data.DataConversion;

import com.jalvoro.javaclient.product.cn8000.CN8000ProductImp;

import de.mud.jta.Viewer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class DeviceSession2 {
	private byte[] sessionKey = null;
	private int connectMode = 0;
	/**
	 * Ordered port bindings; element 0 is the primary binding, used for the host name, the device
	 * key and readKeys.
	 */
	private Vector bindings = new Vector();
	private int sessionState = 1;
	private byte[] connectionId = null;
	private byte[] publicKey = null;
	private byte[] privateKey = null;
	private DeviceConnector connector = null;
  private int sessionId = -1;
	/**
	 * Insertion-ordered registry keyed by session id and shared by every session.
	 */
	private static Map SESSIONS = new LinkedHashMap();
	
	private Properties viewerProps = null;

	/**
	 * Synchronized on the class; returns null for an unknown id.
	 */
	public static synchronized DeviceSession2 findById(int sid) {
	  DeviceSession2 session = null;
	  if (SESSIONS.containsKey(sid))
	    session = (DeviceSession2) SESSIONS.get(sid);
	  return (session);
  }
	
	public void shutdownConnector(){
	  if (connector != null)
	    connector.closeTransport();
	}
	
	/**
	 * reserved becomes the connect mode. The connector is built before the session is registered,
	 * so DeviceConnector's constructor runs while this object is not yet in SESSIONS.
	 */
	public DeviceSession2(byte[] sessKey, int reserved, int sessId) {
		this.sessionKey = sessKey;
		this.connectMode = reserved;
		this.sessionId = sessId;
		this.connector = new DeviceConnector(this.connectMode, this, sessId);
		SESSIONS.put(sessId, this);
	}
	
	public int getSessionId() {
	  return (this.sessionId);
	}

	public void addBinding(PortBinding pb) {
		this.bindings.add(pb);
	}
	
	/**
	 * Returns null unless the connection id, both keys and the session key are set. The host,
	 * port, user and ConnID entries come from AppState, not from this session's connectionId. The
	 * mode is sent as R1Flag with mode 2 mapped to 1, and the same value sets the product type on
	 * the transport.
	 */
	public String[] getConnectionInfo() {
		if (this.connectionId == null || this.publicKey == null || this.privateKey == null || this.sessionKey == null)
			return (null);
		String[] retValue = new String[7];

		retValue[0] = "ServPt=" + String.valueOf(AppState.serverPort);
		retValue[1] = "Username=" + AppState.userName;
		retValue[2] = "Host=" + AppState.serverHost;
		retValue[3] = "ConnID=" + new String(AppState.connId);
		int R1Flag = connectMode;
		if( connectMode == 2 ) R1Flag = 1;
		retValue[4] = "R1Flag=" + String.valueOf(R1Flag);
		if (privateKey != null && publicKey != null) {
			retValue[5] = "PublicKey=" + DataConversion.bytesToHex(this.publicKey);
			retValue[6] = "PrivateKey=" + DataConversion.bytesToHex(this.privateKey);
			
			((CN8000ProductImp)connector.getTransport()).setProductType(R1Flag);
		}
		
		return (retValue);
	}
	public byte[] getPortData( byte[] key )
	{
		// Finds the port by its device id; when none matches, a stack trace is printed and null is
		// returned.
		DevicePort dp = DevicePortLookup.findByDid( key );
		if( dp == null ) {
			Exception e = new Exception( "No port from DID." );
			e.printStackTrace();
			return( null );
		}

		return( dp.portId );
	}

	/**
	 * Builds viewer properties from AppState: the server address, the user and password, the
	 * protocol taken from deviceType (0x65 Telnet, 0x66 SSH1, otherwise SSH) and the proxy
	 * settings. It then copies in the mode settings, initializes the shared viewer and sets its
	 * key and cookie bytes. Any exception is printed and ignored, and the result is always null.
	 */
	public String[] launchViewer() {
		try {
			JFrame frame = new JFrame("title");
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.pack();
			AppSettings.viewerListener = ErrorReporter.getInstance();
			DeviceSession.getSession(this.sessionId).getServerAddress().split("-");
			SessionLoader.getMenu();
			Properties p = new Properties();
			p.put("Applet.detach.title", DeviceSession.getSession(this.sessionId).getTitleText());
			p.put("Applet.detach.visible", "false");
			p.put("Socket.host", AppState.serverHost);
			p.put("Socket.port", String.valueOf(AppState.serverPort));
			
			byte[] bytes = new byte[1];
			bytes[0] = 0x7F;
			String delimiter = new String(bytes);
			
			if (AppState.userName != null) {
				// The user and password are each split on a 0x7F byte into a main value and a
				// pre-login value; "a" + 0x7F + "b" gives user "a" and preuser "b", and without
				// the delimiter only the main value is set.
				String[] userInfo = AppState.userName.split(delimiter);
				if (userInfo.length >= 1)
					p.put("Socket.user", userInfo[0]);
				if (userInfo.length >= 2)
					p.put("Socket.preuser", userInfo[1]);
			}
			if (AppState.password != null) {
				String[] passwordInfo = AppState.password.split(delimiter);
				if (passwordInfo.length >= 1)
					p.put("Socket.password", passwordInfo[0]);
				if (passwordInfo.length >= 2)
					p.put("Socket.prepassword", passwordInfo[1]);
			}
			p.put("Socket.protocol", (AppState.deviceType == 0x65 ? "Telnet" : (AppState.deviceType == 0x66 ? "SSH1" :"SSH")));
			boolean useProxy = AppState.isProxyEnabled();
			p.put("Socket.proxytype", (useProxy ? "1" : "0"));
			p.put("Socket.proxyString", (useProxy ? AppState.proxy.proxyString : ""));
			p.put("Applet.detach.menuBar", "false");

			Viewer viewer = ViewerHost.viewer;
			if (viewer == null) {
				viewer = new Viewer();
			}
			ViewerHost.viewer = viewer;
			// The mode settings are copied after the built entries, so a key present in both ends
			// up with the mode setting's value.
			copyProperties(p, AppSettings.modeSettings.properties);
			viewer.initialize((ViewerHost) ViewerHost.getInstance(), p);
			this.viewerProps = p;
			((ViewerHost) ViewerHost.getInstance()).setMode(this.sessionId);
			ViewerHost.viewer = viewer;
			((ViewerHost) ViewerHost.getInstance()).keyBytes = DataConversion.hexToBytes(AppState.currentDongleId);
			byte[] data = getPortData(((ViewerHost) ViewerHost.getInstance()).keyBytes);
			// The cookie is at least 8 bytes, and shorter port data is zero-padded at the end; 5
			// bytes of port id give an 8-byte cookie with 3 trailing zeros.
			int cookieLen = 8;
			if (data.length > 8) {
				cookieLen = data.length;
			}
			((ViewerHost) ViewerHost.getInstance()).cookieBytes = new byte[cookieLen];
			System.arraycopy(data, 0, ((ViewerHost) ViewerHost.getInstance()).cookieBytes, 0, data.length);
			
			p.put("JSch.StrictHostKeyChecking", "no");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (null);
	}

	private void copyProperties( Properties toP, Properties fromP )
	{
		// Only string-named keys of fromP are copied, and a key already in toP is overwritten.
		Object[] fromKeys = fromP.stringPropertyNames().toArray();
		for( int i=0; i<fromKeys.length; i++ ) {
			toP.put( fromKeys[i], fromP.get( fromKeys[i]));
		}
	}

	/**
	 * Follows the same null rule as getConnectionInfo. Keys shorter than 256 bytes are zero-padded
	 * to 256 before hex encoding, so a 140-byte private key becomes 256 bytes with 116 trailing
	 * zeros. Longer keys are used unchanged.
	 */
	public String[] getKeyInfo() {
		if (this.connectionId == null || this.publicKey == null || this.privateKey == null || this.sessionKey == null)
			return (null);
		String[] retValue = new String[6];

		retValue[0] = "ConnID=" + new String(AppState.connId);
		retValue[1] = "ServPt=" + String.valueOf(AppState.serverPort);
		retValue[2] = "Username=" + AppState.userName;
		retValue[3] = "Host=" + AppState.serverHost;

		byte[] newPK = null;
		byte[] newPubK = null;
		if (privateKey.length < 256) {
			newPK = new byte[256];
			System.arraycopy(privateKey, 0, newPK, 0, privateKey.length);
			for (int i = privateKey.length; i < 256; i++)
				newPK[i] = 0;
		} else
			newPK = privateKey;
		if (publicKey.length < 256) {
			newPubK = new byte[256];
			System.arraycopy(publicKey, 0, newPubK, 0, publicKey.length);
			for (int i = publicKey.length; i < 256; i++)
				newPubK[i] = 0;
		} else
			newPubK = publicKey;

		if (newPK != null && newPubK != null) {
			retValue[4] = "PrivateKey=" + DataConversion.bytesToHex(newPK);
			retValue[5] = "PublicKey=" + DataConversion.bytesToHex(newPubK);
		} else
			return (null);
		return (retValue);
	}

	/**
	 * Reads the connection id, then the public key, then the private key from payload, with pos
	 * shared across the three reads.
	 */
	public void readKeys(byte[] payload, int[] pos) {
		this.connectionId = ByteUtil.readBytes(payload, pos);
		this.publicKey = ByteUtil.readBytes(payload, pos);
		this.privateKey = ByteUtil.readBytes(payload, pos);
		CC2000Agent.log( "connid:" + new String( connectionId ) + ",pubkey:" + new String( publicKey ));
		if (this.bindings.size() > 0) {
			PortBinding primaryPb = (PortBinding) this.bindings.get(0);			
			// This step applies only in modes 100 and 101, when the primary port's optional text
			// contains either model string. The connection id then gets ':' plus the last byte of
			// the binding's port data appended, so id "abc" with port data ending in '3' becomes
			// "abc:3".
			if ((primaryPb.getPort().optionalText.indexOf("KN1000") >= 0 || primaryPb.getPort().optionalText.indexOf("CN8000") >= 0)) {
				if (this.connectMode == 100 || this.connectMode == 101) {
					byte[] newId = new byte[this.connectionId.length + 2];
					System.arraycopy(this.connectionId, 0, newId, 0, this.connectionId.length);
					newId[newId.length - 2] = ':';
					byte[] portData = primaryPb.getPortData();
					newId[newId.length - 1] = portData[portData.length - 1];
					this.connectionId = new byte[newId.length];
					System.arraycopy(newId, 0, this.connectionId, 0, this.connectionId.length);
					CC2000Agent.log( "connid:" + new String( connectionId ) + ",pubkey:" + new String( publicKey ));
				}
			}
		}
	}

	public byte[] getConnectionId() {
		return this.connectionId;
	}

	public byte[] getPrivateKey() {
		return this.privateKey;
	}

	public byte[] getPublicKey() {
		return this.publicKey;
	}

	public int getConnectMode() {
		return (this.connectMode);
	}
	
	public boolean usesSecureMode() {
		return(isSecureMode(this.connectMode));
	}
	
	/**
	 * Only modes 100 and 101 count as secure.
	 */
	public static boolean isSecureMode(int connectMode) {
		boolean result = true;
		switch (connectMode) {
			case 100:
			case 101:
				break;
			default:
				result = false;
				break;
		}
		return(result);
	}

	public String getModeName() {
		// Maps the mode to an entry of AgentPaths.clientMainClasses: index 1 for modes 100 and
		// 101, index 2 for modes 2, 4, 6 and 7, index 3 for mode 3, and index 0 for every other
		// mode, including unlisted ones.
		String s = AgentPaths.clientMainClasses[0];
		switch (this.connectMode) {
			case 100:
			case 101:
				s = AgentPaths.clientMainClasses[1];
				break;
			case 2:
			case 4:
			case 6:
			case 7:
				s = AgentPaths.clientMainClasses[2];
				break;
			case 3:
				s = AgentPaths.clientMainClasses[3];
				break;
			case 1:
			case 8:
			case 9:
			case 10:
			case 8600:
				s = AgentPaths.clientMainClasses[0];
				break;
		}

		return (s);
	}

  public String getHostName() {
    String hostName = null;
    // Uses the first binding; elementAt throws when there are no bindings.
    PortBinding pb = (PortBinding) this.bindings.elementAt(0);
    hostName = pb.getPort().hostName;
    return (hostName);
  }

	public byte[] getDeviceKey() {
		byte[] b = null;
		PortBinding pb = (PortBinding) this.bindings.elementAt(0);
		b = pb.getPort().deviceId;
		return (b);
	}

	public Vector getBindings() {
		return (this.bindings);
	}

	public int getSessionState() {
		return (this.sessionState);
	}

	/**
	 * Returns the binding after pb, or null when pb is last or is not in this session.
	 */
	public PortBinding getNextBinding(PortBinding pb) {
		int index = this.bindings.indexOf(pb);
		if (index < 0)
			return (null);
		index++;
		if (index < this.bindings.size()) {
			pb = (PortBinding) this.bindings.elementAt(index);
			return (pb);
		}
		return (null);
	}

	public DeviceConnector getConnector() {
		return (this.connector);

	}

}
