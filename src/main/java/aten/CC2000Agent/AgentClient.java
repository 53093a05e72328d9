/*
 * Runs a single shared client for a CC2000 server: it opens a CC2000Connection, frames outgoing
 * commands with two-byte client and slot ids, and decodes incoming payloads into device, peer,
 * macro and slot updates. Construction parses a '#'-separated config, connects, sets up the OSD
 * and schedules a heartbeat that sends the current ppid. Each handler takes (data, start, end) and
 * moves a one-element int array as its read cursor. It returns -1 when bounds fail or the cursor
 * passes end, and otherwise 0 or a type byte. Macros are kept both in a map keyed by id and in an
 * arrival-ordered Vector, for the primary (V1) and user (V2) sets.
 */
package aten.CC2000Agent;

import aten.ByteUtil;
import aten.MessageParser;
import aten.Macro.MacroData;
import aten.Macro.MacroRecordV1;
import aten.Macro.MacroRecordV2;
import aten.Macro.MacroStep;
import aten.component.MessageOSD;
import aten.model.PeerRegistry;
import aten.utils.Data.DataConversion;

import com.jalvoro.javaclient.product.session.DebugUtil;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JFrame;

public class AgentClient {
	/**
	 * Shared instance; it stays null until the first getInstance(config) call, so the no-argument
	 * getInstance returns null before that.
	 */
	private static AgentClient instance = null;
	
	public CC2000Connection connection;
	private String serverHost;
	private String serverPort;
	private String clientIdText;
	/**
	 * Two-byte form of clientIdText written by ByteUtil.putShort; it is left all zero when the
	 * config has no third field.
	 */
	private byte[] clientIdBytes;
	private String userName;
	private String slotIdText;
	private byte[] slotIdBytes;
	/**
	 * Sixth config field; handleGeneralCmd uses its bytes as the dongle id, so it must be present
	 * before a non-zero general command arrives.
	 */
	private String extraText;
	public MessageParser sessionInfo;
	/**
	 * Device sessions taken from DeviceClientManager; currentWindowIndex walks them in order while
	 * dongle ids are requested one at a time.
	 */
	private DeviceSession2[] windows;
	private int currentWindowIndex;
	private MessageOSD osdWindow;
	private boolean paused;
	/**
	 * Both statics are filled only by handlePpid and handleSlotNumber; ppid stays null, and the
	 * heartbeat sends an empty string, until the server supplies one.
	 */
	public static String ppid = null;
	public static int slotNumber = -1;
	/**
	 * Task currently scheduled on timer; handlePpid cancels it and installs a PpidPollTask in its
	 * place.
	 */
	private TimerTask pollTask;
	private Timer timer;

	/**
	 * Only the first call builds the client; a later call with a different config returns the
	 * existing instance unchanged.
	 */
	public static AgentClient getInstance(String config) {
		if(instance == null) {
			instance = new AgentClient(config);
		}
		return instance;
	}
	
	public static AgentClient getInstance() {
		return instance;
	}
	
	public void setUserName(String name) {
		userName = name;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public byte[] getSlotIdBytes() {
	    return slotIdBytes;
	}
	
	public byte[] getClientIdBytes() {
	    return clientIdBytes;
    }
	
	/**
	 * Fields are reset before parseConfig, so config fields missing from the end stay null. If any
	 * step in the try throws, the remaining steps are skipped and only the status text reports it,
	 * so connection may be null and no heartbeat is scheduled. A non-numeric id makes parseConfig
	 * throw out of the constructor.
	 */
	private AgentClient(String config) {
		connection = null;
		serverHost = null;
		serverPort = null;
		clientIdText = null;
		clientIdBytes = new byte[2];
		userName = null;
		slotIdText=null;
		slotIdBytes = new byte[2];
		extraText = null;
		sessionInfo = null;
		windows = null;
		currentWindowIndex = 0;
		osdWindow = null;
		paused = false;
		this.pollTask = null;
		this.timer =  new Timer();
		usrMacroMap = null;
		macroMap = null;
		this.usrMacroList = new Vector();
		this.macroList = new Vector();
		this.started = false;
		this.parseConfig(config);
		try {
			CC2000Agent.frameManager.setStatusText("Connecting server...");
			this.connection = new CC2000Connection(serverHost, serverPort);
			this.connection.start();
			this.initOsd();
			this.pollTask = new KeepAliveTask(this);
			// First heartbeat after 5 seconds, then every 10 seconds.
			this.timer.schedule(this.pollTask, 5000L, 10000L);
			CC2000Agent.frameManager.setStatusText("Loading port info...");
		} catch (Exception ex) {
			ex.printStackTrace();
			CC2000Agent.frameManager.setStatusText("Failed to connect server.");
		}
	}

    private void parseConfig(String config) {
        int i = 0;
        String s = config;
        String[] tokens = s.split("#");
        int argCount = tokens.length;
        if(i < argCount) {
            this.serverHost = tokens[i];
        }
        if(++i < argCount) {
            this.serverPort = tokens[i];
        }
        if(++i < argCount) {
        	this.clientIdText=tokens[i];
        }
        if(++i < argCount) {
            this.userName = tokens[i];
        }
        if(++i < argCount) {
        	this.slotIdText=tokens[i];
        }
        if(++i < argCount) {
            this.extraText = tokens[i];
        }
       
        if(clientIdText!=null) {
        	ByteUtil.putShort(this.clientIdBytes, 0, (short)Integer.parseInt(this.clientIdText, 10));
        }
        if(slotIdText!=null) {
        	ByteUtil.putShort(this.slotIdBytes, 0, (short)Integer.parseInt(this.slotIdText, 10));
        }
        
    }

	/**
	 * Both timer tasks call this; its only effect is sendPpid.
	 */
	public void heartbeat() {
	    //定时的ppid发送
		this.sendPpid();
	}
	
	//定时发送
	private void sendPpid() {
		try {
			if(connection != null) {
				int len=0;
				if(ppid!=null)
					len=ppid.length();
				byte[] data = new byte[len+2];
				int[] offset = new int[1];
				offset[0]=0;
				ByteUtil.putString(data, offset, ppid);
				this.sendCommand(7,data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void sendLocalAddress() {
		// send clientId+slotId+localAddress+userName to CC2000
		byte[] localAddr = connection.socket.getLocalAddress().getHostAddress().getBytes();
		byte[] dataContent = new byte[2+2+1+userName.length()+1+localAddr.length];
		System.arraycopy(clientIdBytes, 0, dataContent, 0, 2);
		System.arraycopy(slotIdBytes, 0, dataContent, 2, 2);
		dataContent[4] = (byte) localAddr.length;
		System.arraycopy(localAddr, 0, dataContent, 5, localAddr.length);
		dataContent[5+localAddr.length]=(byte)(userName.length() & 0xFF);
		System.arraycopy( userName.getBytes(), 0, dataContent, 6+localAddr.length, userName.length());
		try {
			this.connection.sendCommand(0, 0, dataContent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A stop (subcommand 0x11) goes out first; then 20 bytes, clientId, slotId and sixteen ASCII
	 * '0' characters, are sent as command 0/1.
	 */
	public void sendRegister() {
		this.sendStop();
		// send clientId+slotId+16 '0' characters to CC2000
		byte[] dataContent = new byte[2+2+16];
		System.arraycopy(this.clientIdBytes, 0, dataContent, 0, 2);
		System.arraycopy(this.slotIdBytes, 0, dataContent, 2, 2);
		for( int i = 4; i < 2+2+16; i++ ) {
			dataContent[i] = '0';
		}
		try {
			this.connection.sendCommand(0, 1, dataContent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void sendStop(){
    	this.sendCommand(0x11, null);
	}
	
	/**
	 * Each general command is framed as clientId(2) + slotId(2) + content under command 0. Null or
	 * empty content sends only the 4-byte prefix. Send errors, including a null connection after
	 * disconnect, are printed and swallowed.
	 */
	public void sendCommand(int subcmd, byte[] content) {
		int len = 0;
		if(content != null) {
			len = content.length;
		}
		if(subcmd != 7) {
			DebugUtil.logMessage("sendGeneralCmd:" + subcmd);
		}
		byte[] dataContent = new byte[2+2+len];
		System.arraycopy(this.clientIdBytes, 0, dataContent, 0, 2);
		System.arraycopy(this.slotIdBytes, 0, dataContent, 2, 2);
		if(len > 0) {
			System.arraycopy(content, 0, dataContent, 4, len);
		}
		try {
			this.connection.sendCommand(0, subcmd, dataContent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Replaces sessionInfo with a freshly parsed MessageParser and returns the cursor after it;
	 * sendSlot reads sessionInfo.sessionId, so this must run before sendSlot.
	 */
	public int parseCommand(byte[] data, int start) {
		this.sessionInfo = new MessageParser();
		int[] offset = new int[1];
		offset[0] = start;
		this.sessionInfo.parse(data, offset);
		int pos = offset[0];
		return pos;
	}

	/**
	 * The first byte is a flag, followed by a device list parsed by DeviceClientManager. Only a
	 * non-zero flag sets up windows, and the method returns 0 whatever the parse produced. The
	 * first port's mode picks the path: mode 0 requests that dongle (subcommand 2). Mode 1
	 * launches the main window and scans forward for the next mode-0 window.
	 */
	public int handleGeneralCmd(byte[] data, int start, int end) {
		if(start < 0 || start >= end || start >= data.length) {
			return -1;
		}
		byte flag = data[start];
		int[] offset = new int[1];
		offset[0] = start + 1;
		int pos = DeviceClientManager.getInstance().parseDevice(data, offset, end);
		if(pos != 0) {
		}

		// recv general cmd from CC2000
		if(flag != 0) {
			AgentPaths.ensureInitialized();
			DeviceClientManager.getInstance().setDongleId(this.extraText.getBytes());
			this.windows = DeviceClientManager.getInstance().getDevices();
			this.currentWindowIndex = 0;
			// Hiding the OSD here also marks the client started and sends subcommand 3 the first
			// time.
			this.showWindow(false);
			if(DeviceClientManager.getInstance().getCurrentPortEntry().getPort().mode[0] == 0) {
				this.sendCommand(2, DeviceClientManager.getInstance().getCurrentDongleId());
			}
			else if(DeviceClientManager.getInstance().getCurrentPortEntry().getPort().mode[0] == 1) {
				// currentWindowIndex was reset to 0 just above, so the main window is launched on
				// this path.
				if(this.currentWindowIndex <= 0) {
					CC2000Agent.log("launchWindow");
					CC2000Agent.launchMainWindow();
					CC2000Agent.log("launchWindow return");
				}

				// Stops at the first later window whose first binding is mode 0 and requests its
				// dongle, skipping mode-1 windows. With modes [1,1,0,1] the index ends at 2 and
				// window 2's dongle is requested. The index stays on that window so that
				// handleWindowCmd reads the reply's keys into it.
				boolean done = false;
				while((this.currentWindowIndex < this.windows.length - 1) && !done) {
					++this.currentWindowIndex;
					if(((PortBinding)(this.windows[this.currentWindowIndex].getBindings().elementAt(0))).getPort().mode[0] == 0) {
						CC2000Agent.log("sendGeneralCmd ");
						this.sendCommand(2, ((PortBinding)this.windows[this.currentWindowIndex].getBindings().elementAt(0)).getPort().dongleId);
						CC2000Agent.log("sendGeneralCmd done");
						done = true;
					}
					else if(((PortBinding)(this.windows[this.currentWindowIndex].getBindings().elementAt(0))).getPort().mode[0] 
							== 1) {
						CC2000Agent.log("Don't send GeneralCmd ");
						
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Reads keys into the window whose dongle was last requested, then advances to the next mode-0
	 * window and requests its dongle. Each reply therefore drives the next request until the
	 * windows run out. Needs windows set by a non-zero handleGeneralCmd. The -1 for overrun is
	 * returned only after the next request has been sent.
	 */
	public int handleWindowCmd(byte[] data, int start, int end) {
		int pos = start;
		int[] offset = new int[1];
		offset[0] = pos;
		this.windows[this.currentWindowIndex].readKeys(data, offset);
		
		pos = offset[0];
		boolean done = false;
		
		if(this.currentWindowIndex <= 0) {
			CC2000Agent.log("launchWindow");
			CC2000Agent.launchMainWindow();
			CC2000Agent.log("launchWindow return");
		}

		while((this.currentWindowIndex < this.windows.length -1) && !done) {
			++this.currentWindowIndex;
			if(((PortBinding)(this.windows[this.currentWindowIndex].getBindings().elementAt(0))).getPort().mode[0] == 0) {
				DebugUtil.logBytes("to cc2k sendGeneralCmd dongleId:", ((PortBinding)this.windows[this.currentWindowIndex].getBindings().elementAt(0)).getPort().dongleId);
				this.sendCommand(2, ((PortBinding)this.windows[this.currentWindowIndex].getBindings().elementAt(0)).getPort().dongleId);//with dongleId
				CC2000Agent.log("sendGeneralCmd done");
				done = true;
			}
			else if(((PortBinding)(this.windows[this.currentWindowIndex].getBindings().elementAt(0))).getPort().mode[0] 
									== 1) {
					CC2000Agent.log("Don't send GeneralCmd ");
					
			}
		}
		if(pos > end) {
			return -1;
		}
		return 0;
	}

	/**
	 * Returns 0 without reading until showWindow has run. Skips one type byte and passes the rest
	 * to PeerRegistry.handleLogin.
	 */
	public int handleScreenData(byte[] data, int start, int end) {
		if(!this.isStarted()) {
			return 0;
		}
		int pos = start;
		if(pos < 0 || pos >= end || pos >= data.length) {
			return -1;
		}
		byte type = data[pos];
		++pos;
		int[] offset = new int[1];
		offset[0] = pos;
		PeerRegistry.getInstance().handleLogin(data, offset, end);
		pos = offset[0];
		if(pos > end) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * Needs both the started flag and an OSD before peer updates are forwarded.
	 */
	public int handleMouseData(byte[] data, int start, int end) {
		if(!this.isStarted()) {
			return 0;
		}
		if(this.osdWindow == null) {
			return 0;
		}
		int[] offset = new int[1];
		offset[0] = start;
		PeerRegistry.getInstance().handleUpdate(data, offset, end);
		if(offset[0] > end) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * Read under the instance lock.
	 */
	private synchronized boolean isStarted() {
		return this.started;
	}
	/**
	 * Same gating as mouse data; the payload goes to PeerRegistry.handleLogout.
	 */
	public int handleEventData(byte[] data, int start, int end) {
		if(!this.isStarted()) {
			return 0;
		}
		if(this.osdWindow == null) {
			return 0;
		}
		int[] offset = new int[1];
		offset[0] = start;
		PeerRegistry.getInstance().handleLogout(data, offset, end);
		if(offset[0] > end) {
			return -1;
		}
		return 0;
	}
	
	/**
	 * Fixed 13-byte record: uid(2) vid(2) num(1) x(2) y(2) l(2) w(2), i.e. 2+2+1+2+2+2+2 = 13.
	 */
	public int handleDeviceInfo(byte[] data, int start, int end) {
		int[] offset = new int[1];
		offset[0] = start;
		
		byte[] uid = new byte[2];
		byte[] vid = new byte[2];
		byte[] num = new byte[1];
		byte[] x = new byte[2];
		byte[] y = new byte[2];
		byte[] l = new byte[2];
		byte[] w = new byte[2];
		
		if(start < 0 || start + 13 > end || start + 13 > data.length) {
			return -1;
		}
		ByteUtil.readBytes(data, offset, uid);
		ByteUtil.readBytes(data, offset, vid);
		ByteUtil.readBytes(data, offset, num);
		ByteUtil.readBytes(data, offset, x);
		ByteUtil.readBytes(data, offset, y);
		ByteUtil.readBytes(data, offset, l);
		ByteUtil.readBytes(data, offset, w);
		if(offset[0] > end) {
			return -1;
		}
		String t = null;
		t = "UID:" + ByteUtil.readShort(uid, 0) + "\n";
		t += ("VID:" + ByteUtil.readShort(vid, 0) + "\n");
		t += ("NUM:" + num[0] + "\n");
		t += ("X:" + ByteUtil.readShort(x, 0) + "\n");
		t += ("Y:" + ByteUtil.readShort(y, 0) + "\n");
		t += ("L:" + ByteUtil.readShort(l, 0) + "\n");
		t += ("W:" + ByteUtil.readShort(w, 0) + "\n");
		// Forwarded packet is x(2) y(2) w(2) l(2): offset start+5 skips uid, vid and num, and w is
		// placed before l.
		byte[] dataContent = new byte[8];
		System.arraycopy(data, start + 5, dataContent, 0, 4);
		System.arraycopy(w, 0, dataContent, 4, 2);
		System.arraycopy(l, 0, dataContent, 6, 2);
		DeviceClientManager.getInstance().dispatchPacket(dataContent, 0);
		return 0;
	}
	
	/**
	 * Message is type(1), string, slot(1). If the string reaches end, there is no room for the
	 * slot byte and -1 is returned with ppid unchanged. The returned value is the signed type
	 * byte.
	 */
	public int handlePpid(byte[] data, int start, int end) {
		int[] offset=new int[1];
		offset[0]=start;
		
		if(start < 0 || start >= end || start >= data.length) {
			return -1;
		}
		byte strType = data[offset[0]];
		offset[0]++;
		String text = ByteUtil.readString(data, offset);
		if(offset[0] < 0 || offset[0] >= end || offset[0] >= data.length) {
			return -1;
		}
		ppid = text;
		slotNumber = data[offset[0]];
		offset[0]++;

		if(offset[0] > end)
		{
			return -1;
		}
		// The 10-second keepalive is swapped for a poll 1 second later and every 2 seconds after;
		// purge drops the cancelled task from the timer queue.
		if(ppid!=null){
			DebugUtil.logMessage("strPpid:"+ppid);
			if(this.pollTask!=null){
				this.pollTask.cancel();
			}
			this.timer.purge();
		this.pollTask=new PpidPollTask(this);
		this.timer.schedule(this.pollTask,1000,2000);
		}
		return strType;
	}
	/**
	 * A message holding only the type byte returns that type and leaves slotNumber unchanged.
	 * Otherwise the slot is stored and sent to DeviceClientManager as decimal text.
	 */
	public int handleSlotNumber(byte[] data, int start, int end) {
		int[] offset=new int[1];
		offset[0]=start;
		if(start < 0 || start >= end || start >= data.length) {
			return -1;
		}
		byte strType = data[offset[0]];
		offset[0]++;
		if(offset[0] >= end) 
		{
			return strType; 
		}
		byte slot = data[offset[0]];
		offset[0]++;
		if(offset[0] > end)
		{
			return -1;
		}
		slotNumber = slot;
		//send slotNumber to DeviceClientManager
		DeviceClientManager.getInstance().sendText("" + slotNumber);
		return strType;
	}
	/**
	 * Forwards to PeerRegistry.handleMessage; -1 only when the cursor passes end.
	 */
	public int handleDeviceData(byte[] data, int start, int end) {
		int[] offset = new int[1];
		offset[0] = start;
		PeerRegistry.getInstance().handleMessage(data, offset, end);
		if(offset[0] > end) {
			return -1;
		}
		return 0;
	}

	/**
	 * Forwards to PeerRegistry.handleBusy with the same end check.
	 */
	public int handleControlData(byte[] data, int start, int end) {
		int[] offset = new int[1];
		offset[0] = start;
		PeerRegistry.getInstance().handleBusy(data, offset, end);
		if(offset[0] > end) {
			return -1;
		}
		return 0;
	}

	/**
	 * Status byte must be 0. Both collections are cleared before reading, so the list fully
	 * replaces the old one. A record that fails to deserialize ends the loop and keeps the records
	 * read before it. Creating macroMap here is what stops getMacroList from re-requesting.
	 */
	public int handleMacroList(byte[] data, int start, int end) {
		if(start < 0 || start >= end || start >= data.length) {
			return -1;
		}
		if(data[start] != 0) {
			return -1;
		}
		if(this.macroMap == null) {
			this.macroMap = new HashMap();
		}
		this.macroMap.clear();
		this.macroList.clear();
		int[] offset = new int[1];
		offset[0] = start + 1;
		int count = ByteUtil.readCount(data, offset);
		for(int index = 0; index < count; ++index) {
			MacroRecordV1 macro = new MacroRecordV1();
			try {
				macro.deserialize(data, offset, false);
			}
			catch(Exception ex) {
				ex.printStackTrace();
				break;
			}
			this.macroMap.put(macro.getMacroId(), macro);
			this.macroList.add(macro);
		}
		return DeviceClientManager.getInstance().sendPrimaryMacro();
	}

	/**
	 * Same as handleMacroList but for user macros: V2 records, usrMacroMap/usrMacroList, and
	 * sendSecondaryMacro.
	 */
	public int handleUsrMacroList(byte[] data, int start, int end) {
		if(start < 0 || start >= end || start >= data.length) {
			return -1;
		}
		if(data[start] != 0) {
			return -1;
		}
		if(this.usrMacroMap == null) {
			this.usrMacroMap = new HashMap();
		}
		this.usrMacroMap.clear();
		this.usrMacroList.clear();
		int[] offset = new int[1];
		offset[0] = start + 1;
		int count = ByteUtil.readCount(data, offset);
		for(int index = 0; index < count; ++index) {
			MacroRecordV2 macro = new MacroRecordV2();
			try {
				macro.deserialize(data, offset, false);
			}
			catch(Exception ex) {
				ex.printStackTrace();
				break;
			}
			this.usrMacroMap.put(macro.getMacroId(), macro);
			this.usrMacroList.add(macro);
		}
		return DeviceClientManager.getInstance().sendSecondaryMacro();
	}

	/**
	 * Ignored with -1 until a full list has arrived. Bytes start..start+3 are skipped, byte
	 * start+4 is the change type, and the record starts at start+5. Type 0 adds, 1 removes by id,
	 * 2 replaces or adds. Type 0 does not look up the id, so a repeated id overwrites the map
	 * entry while the list keeps both records.
	 */
	public int handleMacroChange(byte[] data, int start, int end) {
		if(this.macroMap == null) {
			return -1;
		}
		HashMap map = this.macroMap;
		Vector list = this.macroList;
		if(start < 0 || start + 5 > end || start + 5 > data.length) {
			return -1;
		}
		byte type = data[start + 4];
		int[] offset = new int[1];
		offset[0] = start + 5;
		MacroRecordV1 macro = new MacroRecordV1();
		try {
			macro.deserialize(data, offset, true);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		if(type == 0) {
			map.put(macro.getMacroId(), macro);
			list.add(macro);
		}
		else if(type == 1) {
			// map.remove returns the stored record, or null, and that object is removed from the
			// list; an unknown id leaves both unchanged.
			list.remove(map.remove(Integer.valueOf(macro.getMacroId())));
		}
		else if(type == 2) {
			// A replaced record moves to the end of the list; a new id is simply appended.
			Object macroCurrent = map.get(macro.getMacroId());
			if(macroCurrent == null) {
				list.add(macro);
			}
			else {
				list.remove(macroCurrent);
				list.add(macro);
			}
			map.put(macro.getMacroId(), macro);
		}
		return DeviceClientManager.getInstance().sendPrimaryMacro();
	}

	/**
	 * Same change rules as handleMacroChange, applied to the user macro collections with V2
	 * records.
	 */
	public int handleUsrMacroChange(byte[] data, int start, int end) {
		CC2000Agent.log("recvUsrMacroChg");
		if(this.usrMacroMap == null) {
			return -1;
		}
		HashMap map = this.usrMacroMap;
		Vector list = this.usrMacroList;
		if(start < 0 || start + 5 > end || start + 5 > data.length) {
			return -1;
		}
		byte type = data[start + 4];
		int[] offset = new int[1];
		offset[0] = start + 5;
		MacroRecordV2 macro = new MacroRecordV2();
		try {
			macro.deserialize(data, offset, true);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		if(type == 0) {
			map.put(macro.getMacroId(), macro);
			list.add(macro);
		}
		else if(type == 1) {
			list.remove(map.remove(Integer.valueOf(macro.getMacroId())));
		}
		else if(type == 2) {
			Object macroCurrent = map.get(macro.getMacroId());
			if(macroCurrent == null) {
				list.add(macro);
			}
			else {
				list.remove(macroCurrent);
				list.add(macro);
			}
			map.put(macro.getMacroId(), macro);
		}
		CC2000Agent.log("recvUsrMacroChg-->reloadUsrMacro");
		return DeviceClientManager.getInstance().sendSecondaryMacro();
	}

	/**
	 * Needs 30 bytes: flag(1), 12 skipped, token(16), count(1). That is the 1+8+2+2 header,
	 * 16-byte data and flag byte that sendSlot writes. Count is a signed byte, so raw values 0 or
	 * 128-255 return 0 without forwarding.
	 */
	public int handleSlotInfo(byte[] data, int start, int end) {
		int pos = start;
		if(pos < 0 || pos + 30 > end || pos + 30 > data.length) {
			return -1;
		}
		byte flag = data[pos];
		++pos;
		pos += 12;
		byte[] token = new byte[16];
		System.arraycopy(data, pos, token, 0, 16);
		pos += 16;
		byte count = data[pos];
		++pos;
		if(count <= 0) {
			return 0;
		}
		MacroData macro = new MacroData();
		macro.type = flag;
		macro.data = token;
		macro.flags = (short)count;
		macro.name = null;
		CC2000Agent.log("recv slot:" + count);
		DeviceClientManager.getInstance().sendCommand(macro);
		return 0;
	}

	/**
	 * Returns early once created, so repeated calls keep one OSD registered with PeerRegistry.
	 */
	private void initOsd() {
		if(this.osdWindow != null) {
			return;
		}
		this.osdWindow = MessageOSD.getInstance();
		this.osdWindow.init();
		PeerRegistry.getInstance().setOsd(this.osdWindow);
	}
	
	/**
	 * The first call, from either handleGeneralCmd or elsewhere, marks the client started and
	 * sends subcommand 3 once. The raise sequence toggles always-on-top, bringing the frame to the
	 * front without leaving it pinned, and is run twice.
	 */
	public void showWindow(boolean show) {
		if(this.osdWindow == null) {
			this.initOsd();
		}
		if(!this.started) {
			this.started = true;
			this.sendCommand(3, null);
		}
		if(show) {
			JFrame window = this.osdWindow.getFrame();
			if(window == null) {
				return;
			}
			window.setAlwaysOnTop(true);
			window.setState(JFrame.NORMAL);
			window.toFront();
			window.setVisible(true);
			window.setAlwaysOnTop(false);		
			
			window.setAlwaysOnTop(true);
			window.setState(JFrame.NORMAL);
			window.toFront();
			window.setVisible(true);
			window.setAlwaysOnTop(false);		
		}
		else {
			this.osdWindow.setVisible(false);
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Does nothing when already disconnected. The cancelled Timer cannot take new tasks, so
	 * handlePpid after this fails to schedule. Clearing connection before close makes later sends
	 * end in sendCommand's catch.
	 */
	public void disconnect() {
		if(this.connection != null) {
			this.timer.cancel();
			CC2000Connection conn = this.connection;
			this.connection = null;
			conn.close();
		}
	}

	/**
	 * Sends the hex hardware address of the socket's local interface as subcommand 14.
	 */
	public void sendHostName() {
		this.sendCommand(14, getMacAddress(this.connection.socket).getBytes());
	}
	
	
	/**
	 * Width and height go as two shorts in 4 bytes, subcommand 16.
	 */
	public void sendScreenSize() {

		byte[] data = new byte[4];
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		ByteUtil.putShort(data, 0, (short)screenSize.width);
		ByteUtil.putShort(data, 2, (short)screenSize.height);
		this.sendCommand(16, data);
	}	
	
	public void sendGetMacro() {
		this.sendCommand(10, null);
	}

	public void sendGetUsrMacro() {
		this.sendCommand(12, null);
		CC2000Agent.log("CMD_GET_USRMCR_REQ");
	}

	/**
	 * Until a list has arrived, each call sends another request (subcommand 10) and returns the
	 * current, possibly empty, Vector, which handleMacroList fills later.
	 */
	public Vector getMacroList() {
		if(this.macroMap == null) {
			getInstance().sendGetMacro();
		}
		return this.macroList;
	}

	/**
	 * User variant: requests with subcommand 12 until usrMacroMap exists.
	 */
	public Vector getUsrMacroList() {
		if(this.usrMacroMap == null) {
			getInstance().sendGetUsrMacro();
		}
		return this.usrMacroList;
	}

	/**
	 * Ignores anything but a MacroData with positive flags. Layout is type(1) sessionId(8)
	 * clientId(2) slotId(2) data(16) flags(1) followed by the name from writeByteString. That
	 * gives 31 + name length, e.g. 35 bytes for a 4-character name. Needs sessionInfo from
	 * parseCommand and at least 16 bytes in m.data.
	 */
	public void sendSlot(Object obj) {
		if((obj == null) || !(obj instanceof MacroData)) {
			return;
		}
		MacroData m = (MacroData)obj;
		if(m.flags <= 0) {
			return;
		}
		int len = 1+8+2+2+16+1+1;
		if(m.name != null) {
			len += m.name.length();
		}
		byte[] data = new byte[len];
		int pos = 0;
		data[pos] = m.type;
		++pos;
		System.arraycopy(this.sessionInfo.sessionId, 0, data, pos, 8);
		pos += 8;
		System.arraycopy(this.clientIdBytes, 0, data, pos, 2);
		pos += 2;
		System.arraycopy(this.slotIdBytes, 0, data, pos, 2);
		pos += 2;
		System.arraycopy(m.data, 0, data, pos, 16);
		pos += 16;
		data[pos] = (byte)(m.flags & 0xFF);
		++pos;
		int[] offset = new int[1];
		offset[0] = pos;
		ByteUtil.writeByteString(data, offset, m.name);
		try {
			this.connection.sendCommand(0, 15, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Flag 0 selects primary macros (subcommand 11, V1), anything else user macros (subcommand 13,
	 * V2). For types 0-2 the payload is the type byte plus only the first chunk's serialized
	 * record. Other types send just the id prefix.
	 */
	public int sendMacro(MacroStep step) {
		int command = 0;
		byte[] data = null;
		byte type = step.type;
		if(step.flag == 0) {
			command = 11;
			if((type == 0) || (type == 1) || (type == 2)) {
				Vector vector = step.chunks;
				for(int index = 0; index < 1; ++index) {
					MacroRecordV1 macro = (MacroRecordV1)vector.get(index);
					if(data == null) {
						byte[] tmp = new byte[1];
						tmp[0] = type;
						data = ByteUtil.concat(tmp, macro.serialize());
					}
					else {
						data = ByteUtil.concat(data, macro.serialize());
					}
				}
			}
		}
		else {
			command = 13;
			if((type == 0) || (type == 1) || (type == 2)) {
				Vector vector = step.chunks;
				for(int index = 0; index < 1; ++index) {
					MacroRecordV2 macro = (MacroRecordV2)vector.get(index);
					if(data == null) {
						byte[] tmp = new byte[1];
						tmp[0] = type;
						data = ByteUtil.concat(tmp, macro.serialize());
					}
					else {
						data = ByteUtil.concat(data, macro.serialize());
					}
				}
			}
		}
		this.sendCommand(command, data);
		return 0;
	}

	/**
	 * Looks up the interface that owns the socket's local address and hex-encodes its hardware
	 * address. On any exception, such as no matching interface, or on output shorter than 12
	 * characters, it returns twelve '0' characters.
	 */
	public static String getMacAddress(Socket socket) {
		String address = "000000000000";
		try {
			byte[] mac = NetworkInterface.getByInetAddress(socket.getLocalAddress()).getHardwareAddress();
			address = DataConversion.bytesToHex( mac);
			if((address == null) || (address.length() < 12)) {
				address = "000000000000";
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return address;
	}
	
	/**
	 * Null until the first full list arrives; getters and change handlers use null as "not loaded
	 * yet".
	 */
	private HashMap usrMacroMap;
	private HashMap macroMap;
	/**
	 * Hold the same records as the maps, in arrival order; the getters hand out these Vectors
	 * themselves.
	 */
	private Vector usrMacroList;
	private Vector macroList;
	/**
	 * Set once by showWindow; screen, mouse and event handlers return 0 while it is false.
	 */
	private boolean started;
}
