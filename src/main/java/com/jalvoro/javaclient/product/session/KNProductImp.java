/*
 * Runs one remote console session over a TCP socket. handleEvent resets state, authenticates,
 * connects and starts a reader thread (run) that reads two-byte-headered frames into recvBuffer
 * and routes them by opcode and subtype to the video, layer, device-view, viewer and peripheral
 * handlers. The UI side pushes commands, mouse and key input back out through writeBytes,
 * sendRawPacket and the sender and inputHandler helpers. The login result passes from the reader
 * thread to the blocked caller through the lock/signaled latch, and m_paused marks whether
 * startViewer has brought the session up. recvBuffer, readIdx and readLength are cursor state for
 * the frame being parsed and are used by the reader thread's handlers.
 */
package com.jalvoro.javaclient.product.session;

import aten.CC2000Agent.AgentClient;
import aten.CC2000Agent.CC2000Connection;

import com.jalvoro.javaclient.ApplicationFrame;
import com.jalvoro.javaclient.ApplicationRegistry;
import com.jalvoro.javaclient.BladeServer;
import com.jalvoro.javaclient.BufferedStreamReader;
import com.jalvoro.javaclient.Callback;
import com.jalvoro.javaclient.Cipher2;
import com.jalvoro.javaclient.ChannelList;
import com.jalvoro.javaclient.ClipboardData;
import com.jalvoro.javaclient.Command;
import com.jalvoro.javaclient.CommandChannel;
import com.jalvoro.javaclient.CommandQueue;
import com.jalvoro.javaclient.DataFrame;
import com.jalvoro.javaclient.DeviceMessage;
import com.jalvoro.javaclient.LayerManager;
import com.jalvoro.javaclient.DialogUtil;
import com.jalvoro.javaclient.FrameCodec;
import com.jalvoro.javaclient.ImageGeometry;
import com.jalvoro.javaclient.InputBuffer;
import com.jalvoro.javaclient.KeyedCipher;
import com.jalvoro.javaclient.Localizer;
import com.jalvoro.javaclient.MacroManager;
import com.jalvoro.javaclient.Message;
import com.jalvoro.javaclient.Packet;
import com.jalvoro.javaclient.PacketData;
import com.jalvoro.javaclient.Product;
import com.jalvoro.javaclient.ProgressDialog;
import com.jalvoro.javaclient.ScreenHandler;
import com.jalvoro.javaclient.VMDataStruct;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Serves as the Product the host UI drives and as the Runnable body of the reader thread that
 * handleEvent starts.
 */
public class KNProductImp  implements Product, Runnable {
	
	/**
	 * Created in initialize with the configured screen limit and dropped again by start2.
	 */
	private InputBuffer inputBuf = null;
	private String statusMessage = "";
	CommandChannel loginInfo;
	private Socket socket;
	private BufferedStreamReader inStream;
	private DataOutputStream outStream;
	private boolean m_paused;
	ScreenHandler callback;
	/**
	 * Mode, scale and inversion state that the record, sector and dongle handlers update and then
	 * hand to callback.sendRegion with region 1.
	 */
	ClipboardData stateInfo = new ClipboardData();
	private CommandQueue cmdQueue = null;
	Vector inputQueue = new Vector();
	public int callbackId;

	private ImageGeometry m_videoInfo = new ImageGeometry();
	JFrame frame;
	/**
	 * Holds the payload of the frame just read; the length field is at most 11 bits, so one frame
	 * fits. parseFrame and handleControlData case 50 also write into its front as scratch space.
	 */
	private byte[] recvBuffer = new byte[10240];
	/**
	 * The two-byte frame header: the low byte of the length, then opcode, encoded flag and the
	 * high length bits.
	 */
	private byte[] header = new byte[2];
	/**
	 * Read cursor into recvBuffer; readShort and readInt advance it, and run sets it to zero for
	 * each frame.
	 */
	private int readIdx;
	private int readLength;
	VMDataStruct vmStruct = new VMDataStruct();
	int dongleId;
	DeviceView viewer = null;
	Authenticator authenticator = new Authenticator(this);
	/**
	 * Twelve key bytes derived in initialize and passed to the KeyedCipher that handleEvent builds
	 * for each login.
	 */
	byte[] buff;
	FrameCodec decryptor;
	Cipher2 padCipher;
	Video video;
	boolean videoStarted = false;
	private MessageDispatcher dispatcher;
	/**
	 * Option values keyed by number: resetState seeds them and record subtype 16 fills them;
	 * isOptionSupported consults them.
	 */
	Map settings = new LinkedHashMap();

	MessageSender sender = null;

	com.jalvoro.javaclient.product.session.CommandQueue inputHandler = new com.jalvoro.javaclient.product.session.CommandQueue(this);
	private ProgressDialog progressDlg;
	SmartViewer smartViewer;
	MultiViewer multiViewer;
	PeripheralLink peripherals;

	Message connectionStat = new Message();
	KnCommandQueue secureChannel;

	/**
	 * Returns per-connection state to its starting values. initialize, start2, handleEvent and
	 * stop all call it, so nothing here may depend on the socket still being open.
	 */
	private void resetState() {
		lastTick = -1;
		
		statusMessage = "";
		stateInfo.clear();
		inputQueue.clear();
		m_videoInfo.offset = (m_videoInfo.width = m_videoInfo.height = 0);
		cmdQueue = null;

		readLength = (readIdx = 0);
		decryptor = null;
		padCipher = null;
		authenticator.reset();
		m_vidBufSize = 0;
		m_overflowPos = (m_overflowRemain = 0);
		requireWake = false;
		settings.clear();

		// Keys 25 and 26 start at zero, so isOptionSupported reports them off until a record
		// update stores a non-zero value.
		putSetting(25, 0);
		putSetting(26, 0);
		
		Localizer.forSession(productIndex).setState(1);
		
		// The old sender is stopped and dropped; handleEvent creates a fresh MessageSender for
		// every login.
		if (sender != null)
			sender.stop();
		sender = null;
	}

	@Override
	public void initialize(int dispatcherId, int productIndex, int productId) {
		DebugUtil.logMessage( String.format("create prodct : id:%d,index:%d,productID:%d", dispatcherId, productIndex, productId ) );
		this.productId = productId;
		this.productIndex = productIndex;
		viewer = new DeviceView(productIndex);
		
		useMultiView = true;
		callbackId = dispatcherId;
		// Demo mode lifts the configured screen limit to 65535.
		int screenLimit = ApplicationRegistry.forSession(this.productIndex).getSettings().getScreenLimit();
		if(ApplicationRegistry.isDemo())
			screenLimit = 65535;
		this.inputBuf = new LimitedInputBuffer(screenLimit);
		// Paused until startViewer runs, so stop and release do nothing before a session is up.
		m_paused = true;
		final String cTable = "CLSIDACS9K#00112233445566778899aabbccddeeff";
		// pairs of hex digits from the table form the 12 key bytes
		this.buff = new byte[12];
		for (int i = 0; i < 12; ++i) {
			int ch1 = cTable.charAt(11 + i);
			int ch2 = cTable.charAt(23 + i);
			if ((ch1 >= 48) && (ch1 <= 57))
				ch1 -= 48;
			if ((ch1 >= 65) && (ch1 <= 70))
				ch1 = 10 + ch1 - 65;
			if ((ch2 >= 48) && (ch2 <= 57))
				ch2 -= 48;
			if ((ch2 >= 65) && (ch2 <= 70))
				ch2 = 10 + ch2 - 65;
			// The character at 11+i becomes the low nibble and the one at 23+i the high nibble, so
			// digits '1' and '2' would give the byte 0x21.
			buff[i] = (byte) (ch1 + (ch2 << 4));
		}

		resetState();
	}

	@Override
	public void start2() {
		this.inputBuf = null;
		resetState();
		video.frameCoder.reset();
	}

	@Override
	public String getName() {
		return statusMessage;
	}
	
	@Override
	public void setScreenHandler(ScreenHandler callback2) {
		callback = callback2;
	}
	
	@Override
	public void attachFrame(JFrame frame2) {
		frame = frame2;
	}

	@Override
	public boolean isFeatureEnabled(int opt) {
		return true;
	}

	/**
	 * Stores both key and value boxed, matching the Integer lookups in isOptionSupported.
	 */
	private void putSetting(int key, int val) {
		settings.put(new Integer(key), new Integer(val));
	}

	@Override
	public boolean isOptionSupported(int option) {
		if (option == 9) {
			return true;
		}

		if (option == 1004) {
			return true;
		}

		if (option == 1006) {
			return true;
		}

		if (option == 27) {
			return false;
		}

		// Each set bit disables one option: bit 0x1 disables 200, 0x2 disables 11, 0x4 disables
		// 16, 0x8 disables 4 and 0x10 disables 201. For example, flags 5 turn off 200 and 16.
		if (m_authFlags != 0) {
			if ((option == 200) && ((m_authFlags & 0x1) != 0)) {
				return false;
			}
			if ((option == 11) && ((m_authFlags & 0x2) != 0)) {
				return false;
			}
			if ((option == 9) && ((m_authFlags & 0x4) != 0)) {
				return false;
			}
			if ((option == 16) && ((m_authFlags & 0x4) != 0)) {
				return false;
			}
			if ((option == 4) && ((m_authFlags & 0x8) != 0)) {
				return false;
			}
			if ((option == 201) && ((m_authFlags & 0x10) != 0)) {
				return false;
			}
		}

		// Option 24 is on only when a non-zero value was stored for it; there is no default.
		if (option == 24) {
			Integer val1 = (Integer) settings.get(new Integer(option));
			if (val1 == null) {
				return false;
			}
			if (val1.intValue() == 0) {
				return false;
			}
			return true;
		}
		// A stored setting wins for any option below 1000, so a record update can switch an option
		// on or off.
		if (option < 1000) {
			Integer value = (Integer) settings.get(new Integer(option));
			if (value != null) {
				if (value.intValue() != 0) {
					return true;
				}
				
				return false;
			}
			
			if (option == 100) {
				if ((!isOptionSupported(18)) && (!isOptionSupported(19))
						&& (!isOptionSupported(20))
						&& (!isOptionSupported(21))
						&& (!isOptionSupported(22))) {
					return false;
				}
				
				return false;
			}

			// With no stored value, options 18 to 22 default to off, 48 is on only when productId
			// is 33, and all the rest default to on.
			if ((option != 18) && (option != 19) && (option != 20)
					&& (option != 21) && (option != 22)) {
				if (option == 48) {
					if (productId == 33) {
						return true;
					}
					return false;
				}
				return true;
			}
			return false;
		}

		return false;
	}

	final Object lock = new Object();
	private boolean signaled = false;

	/**
	 * Sets the flag before notifying, so a waiter that has not reached wait yet still sees the
	 * signal and does not block.
	 */
	public void wakeWaiter() {
		synchronized (lock) {
			signaled = true;
			lock.notify();
		}
	}

	/**
	 * Blocks until wakeWaiter has run, then clears the flag so the next call waits again. An
	 * interrupt prints the trace and returns as though signalled.
	 */
	public void awaitSignal() {
		synchronized (lock) {
			try {
				while (!signaled)
					lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			signaled = false;
		}
	}

	/**
	 * Parsed from the login flags string; isOptionSupported reads it. resetState leaves it alone,
	 * so only handleEvent updates it.
	 */
	int m_authFlags = 0;
	/**
	 * Access level converted from the one-based login value to zero-based, or -1 when none was
	 * given.
	 */
	int m_accessLevel = -1;
	
	@Override
	public boolean handleEvent(CommandChannel loginInfo) {
		try {
			resetState();
			
			if (loginInfo.getOptions().isSettingEnabled(2014)) {
				BladeServer.getInstance().setTarget(this);
			}

			m_loginOk = false;
			// A signal left over from an earlier session is cleared here, so awaitSignal cannot
			// return before this login is decided.
			synchronized (lock) { signaled = false; }
			// Stays as the reported name when any step below returns false; it is cleared once the
			// session is initialised.
			statusMessage = "Login failed.";
			this.loginInfo = loginInfo;
			String host = loginInfo.getHost();
			loginInfo.getPort();
			int port = Integer.parseInt(loginInfo.getPort());
			String userName = loginInfo.getUserName();
			String password = loginInfo.getPassword();
			String mkey = loginInfo.getKey();
			String sflags = loginInfo.getFlags();
			m_authFlags = 0;
			if ((sflags != null) && (sflags.length() > 0)) {
				m_authFlags = Integer.parseInt(sflags);
			}

			m_accessLevel = -1;
			String sLevel = loginInfo.getAccessLevel();
			if ((sLevel != null) && (sLevel.length() > 0)) {
				// A level string of "3" gives 2.
				m_accessLevel = Integer.parseInt(sLevel) - 1;
			}
			
			boolean skipped = false;
			final String cValue = "KEY_PLACEHOLDER";
			KeyedCipher keyCipher = new KeyedCipher(buff, cValue.getBytes(), (byte) 3);
			this.sender = new MessageSender(this, loginInfo.getOptions().isSettingEnabled(2004));
			// With no encoded key and setting 2000 on, credentials are first checked over the
			// authenticator's own channel, which is closed before the main socket is opened.
			// skipped then stops a second login on the main socket.
			if ((loginInfo.getEncodedKey() == null)
					&& (loginInfo.getOptions().isSettingEnabled(2000))) {
				if (authenticator.authenticate(host, port) < 0) {
					return false;
				}

				if (!authenticator.login(keyCipher, userName, password, mkey, m_authFlags, m_accessLevel)) {
					authenticator.channel.close();
					return false;
				}
				
				authenticator.channel.close();
				skipped = true;
			}

			InetSocketAddress sockAddr = new InetSocketAddress(host, port);
			socket = new Socket();
			// Waits at most 20 seconds for the connection. TCP_NODELAY keeps the small input
			// packets from being held back.
			socket.connect(sockAddr, 20000);
			socket.setTcpNoDelay(true);
			inStream = new BufferedStreamReader(new DataInputStream(socket.getInputStream()));
			outStream = new DataOutputStream(socket.getOutputStream());

			// An encoded key replaces the user name and password login on the main stream.
			if (loginInfo.getEncodedKey() != null) {
				if (!authenticator.loginWithChannel(keyCipher, loginInfo))
					return false;
			} else if ((!skipped) && (!authenticator.login(keyCipher, userName, password, mkey, m_authFlags, m_accessLevel))) {
				return false;
			}
			
			// initSession must run before the reader thread starts, because run dereferences
			// video, cmdQueue and the dispatcher it creates.
			boolean delayStart = initSession();
			statusMessage = "";
			Thread reader = new Thread(this);

			// On a single-processor machine the socket receive buffer shrinks and the reader
			// thread runs one priority step lower, leaving time for the UI thread.
			procCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
			if (procCount == 1) {
				socket.setReceiveBufferSize(2048);
				reader.setPriority(reader.getPriority() - 1);
			}
			reader.start();

			// initSession reports a delayed start for the encoded-key and no-authentication paths,
			// and the viewer is then started here after the reader thread is running.
			if (delayStart) {
				DialogUtil.sleep(1L);
				startViewer();
			}

			if (loginInfo.getEncodedKey() == null) {
				awaitSignal();
			}

			// After the wait, the half-second sleep lets the reader thread act on the login reply
			// before m_loginOk is read.
			DialogUtil.sleep(500L);
			return m_loginOk;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Closes the output stream and then the socket, and nulls all three references, so writeBytes
	 * afterwards returns -1 rather than writing.
	 */
	private void closeSocket() {
		try {
			DebugUtil.logMessage(String.format("viewer closing socket ip:%s", socket.getInetAddress().getHostAddress()));
			if (outStream != null)
				outStream.close();
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		    DebugUtil.logException("",e);
		}

		inStream = null;
		outStream = null;
		socket = null;
	}

	@Override
	public void stop() {
		if (m_paused) {
			return;
		}

		// Set first so that a second call arriving during teardown returns immediately.
		m_paused = true;
		inputHandler.resendActive();

		if ((useMultiView) && (multiViewer != null)) {
			multiViewer.close();
		} else if (smartViewer != null) {
			smartViewer.close();
		}

		closeSocket();

		DialogUtil.sleep(100L);
		callback.setVideoMode(callbackId);
		resetState();
	}

	boolean isVideoStarted() {
		DebugUtil.logMessage("check isVideoStart :" + videoStarted);
		return videoStarted;
	}
	
	
	@Override
	public void setMousePosition(Point ptMouse) {
		videoStarted = true;
		DebugUtil.logMessage("start video m_videostarted:" + videoStarted);
		video.setMousePosition(ptMouse);
	}

	@Override
	public void refresh() {
		videoStarted = false;
		DebugUtil.logMessage("stop video m_videostarted:" + videoStarted);
		video.hideCursor();
	}

	@Override
	public ImageGeometry getSession() {
		return m_videoInfo;
	}

	@Override
	public boolean isConnected() {
		byte[] data = new byte[4];
		data[0] = ((byte) (m_videoInfo.width & 0xFF));
		data[1] = ((byte) (m_videoInfo.width >>> 8 & 0xFF));
		data[2] = ((byte) (m_videoInfo.height & 0xFF));
		data[3] = ((byte) (m_videoInfo.height >>> 8 & 0xFF));
		video.sendPacket(data, 4, (byte) 32);
		return true;
	}

	@Override
	public int processCommand(int commandId, Command commandObj) {
		try {
			if (commandId != 17) {
				DebugUtil.logMessage(DebugUtil.describeCommand("to kn:", commandId));
			}
			switch (commandId) {
			case 15:
				inputHandler.sendRecords(commandObj.macros);

				break;
			case 2:
				inputHandler.resendActive();

				break;
			case 1:
				// Builds [length 4, 80, 87, mode, 0, 0]; the two-byte prefix is built but the send
				// starts at index 2, so only the four body bytes go out.
				int extra = video.normalizeMode(commandObj.value);
				byte[] buffer = new byte[50];
				int index = 2;
				buffer[(index++)] = 87;
				buffer[(index++)] = ((byte) extra);
				buffer[(index++)] = 0;
				buffer[(index++)] = 0;
				buffer[0] = ((byte) (index - 2 & 0xFF));
				
				buffer[1] = 80;
				sender.send(buffer, 2, index - 2);
				break;
			case 17:
				return getVideoStatus();
			case 9:
				return 1296122703;
			case 7:
				if (isVideoStarted()) {
					video.sendScreenSize(true);
				}
				break;
			case 16:
				if (commandObj.value == 1)
					video.hideCursor = true;
				else {
					video.hideCursor = false;
				}
				break;
			case 13:
			case 14:
				// A mode that differs from video.modeIndex refreshes the application frame and
				// pauses video; a matching mode resumes it. Either way the raw data is forwarded
				// and the display status is set to 3.
				int macMode = DialogUtil.extractBits(commandObj.arg1, 4);
				if (video.modeIndex != macMode)
				{
					ApplicationFrame aFrame = ApplicationFrame.findInstance(productIndex);
					aFrame.refreshView();
					video.pause();
				}
				else
				{
					video.resume();
				}
				writeBytes(commandObj.data, commandObj.offset, commandObj.length);
				video.displayStatus = 3;
				break;
			case 3:
				viewer.selectItem(2);

				break;
			case 6:
				int source = commandObj.value;
				// Eleven-byte message whose last byte is the selected source; bytes 7 to 9 stay
				// zero. The same source is then stored in the registry and given to the
				// multi-viewer.
				byte[] v4FileBuffer = new byte[11];
				
				v4FileBuffer[0] = 9;
				v4FileBuffer[1] = 0;
				v4FileBuffer[2] = 0;
				v4FileBuffer[3] = 6;
				v4FileBuffer[4] = 0;
				v4FileBuffer[5] = 7;
				v4FileBuffer[6] = 7;
				v4FileBuffer[10] = ((byte) source);
				writeBytes(v4FileBuffer, 0, v4FileBuffer.length);
				
				ApplicationRegistry.forSession(productIndex).setSourceIndex(source);
				if (multiViewer != null) {
					multiViewer.selectSlot((byte) source);
				}
				break;
			case 4:
				viewer.selectItem(commandObj.param);

				break;
			case 5:
				sender.requestRefresh();

				break;
			case 18:
				if (video.protocolVersion != 99)
					return 1;
				break;
			case 101:
				peripherals.setPeripheral(commandObj.value);

				break;
			case 102:
				peripherals.setPeripheral(commandObj.value, commandObj.arg3);

				break;
			case 8:
				handleToolbarButton(commandObj.text);

				break;
			case 11:
				commandObj.text = video.getCursorText();

				break;
			case 12:
				ChannelList channelList = (ChannelList) commandObj.extra;
				int count = 1;
				// An argument of 255 selects every channel in the list; otherwise only the entry
				// at index arg3 is sent.
				if (commandObj.arg3 == 255) {
					count = channelList.count;
				}

				byte[] reloadRecordsBuffer = new byte[256];
				reloadRecordsBuffer[0] = 0;
				reloadRecordsBuffer[1] = 0;
				reloadRecordsBuffer[2] = 0;
				reloadRecordsBuffer[3] = 17;
				reloadRecordsBuffer[4] = ((byte) count);
				int j1 = 5;

				for (int z = 0; z < count; ++z) {
					int number = commandObj.arg3;
					if (count > 1) {
						number = z;
					}
					reloadRecordsBuffer[(j1++)] = ((byte) channelList.numbers[number]);
					reloadRecordsBuffer[(j1++)] = ((byte) channelList.subNumbers[number]);
					reloadRecordsBuffer[(j1++)] = ((byte) commandObj.value);
				}

				// Each entry adds three bytes after a five-byte head, so one channel gives j1 = 8
				// and a length byte of 6.
				reloadRecordsBuffer[0] = ((byte) (j1 - 2));
				writeBytes(reloadRecordsBuffer, 0, j1);
			}

		} catch (Exception ex) {
		    DebugUtil.logException("",ex);
		}
		return 0;
	}
	@Override
	public int handleRequest(int reqType, int mode) {
		if ((loginInfo.getOptions().isSettingEnabled(2014))
				&& (BladeServer.getInstance().matchSequence(reqType, mode))) {
			return 0;
		}
		switch (reqType) {
		case 401:
			reqType = 0;
			break;
		case 402:
			reqType = 1;
		}

		inputHandler.queueCommand(reqType, mode);
		return 0;
	}
	
	@Override
	public int handleMouse(MouseEvent ev, int type, int x, int y) {
		if (LayerManager.getInstance(productIndex).getNosdLayer() != null && LayerManager.getInstance(productIndex).getNosdLayer().isLocked() && 
				ev.getID() != 503 && ev.getID() != 506)
			return 0;
		
		int modifiers = ev.getModifiersEx();
		// On a press the held-button mask is rebuilt from getModifiersEx: button 1 sets bit 1,
		// button 2 sets bit 4 and button 3 sets bit 2.
		if (ev.getID() == 501) {
			int button = 0;
			if ((modifiers & 0x400) != 0)
				button |= 1;
			if ((modifiers & 0x800) != 0)
				button |= 4;
			if ((modifiers & 0x1000) != 0) {
				button |= 2;
			}
			sender.sendMouseButton(1, button);
		} else if (ev.getID() == 502) {
			// A release starts from all bits set and clears the bit of the released button, so
			// releasing button 3 sends 253.
			int btn = ev.getButton();
			int button = 255;
			if (btn == 1)
				button &= -2;
			else if (btn == 2)
				button &= -5;
			else if (btn == 3)
				button &= -3;
			sender.sendMouseButton(0, button);
		} else if ((ev.getID() == 503) || (ev.getID() == 506)) {
			SwingUtilities.convertPoint(ev.getComponent(), ev.getPoint(), frame.getContentPane());
			sender.sendMouseMove(type, ev.getX(), ev.getY(), x, y);
		} else if (ev instanceof MouseWheelEvent) {
			// Reached only for events that are not press, release, move or drag; wheel rotation is
			// sent as its signed notch count.
			sender.sendWheel(((MouseWheelEvent) ev).getWheelRotation());
		}
		return 0;
	}
	@Override
	public int handleKey(PacketData ev) {
		return dispatcher.dispatch(ev);
	}
	
	@Override
	public int handleData(int dataType, VMDataStruct data) {
		int result = 0;
		switch (dataType) {
		case 1:
			if (!useMultiView) {
				smartViewer.loadList(data.vmlist, data.disableHighSpeed);
			} else {
				multiViewer.loadList(data.vmlist, data.disableHighSpeed);
			}
			break;
		case 2:
			if (!useMultiView) {
				smartViewer.refreshList();
			} else if (!m_paused) {
				multiViewer.refreshList();
			}

			break;
		case 6:
			data.devices = multiViewer.devices;
		}return result;
	}
	@Override
	public int handleMessage(Message message) {
	    // Hands the message to the KnCommandQueue that startViewer creates, so calls before
	    // startViewer has run fail on a null queue.
	    return secureChannel.enqueue(message);
	}
	
	@Override
	public void release() {
		if (m_paused) {
			return;
		}
		sender.flush();
		inputHandler.pump();
		secureChannel.poll();
		if (peripherals != null) {
			peripherals.stop();
		}
		if (multiViewer != null)
			multiViewer.stop();
	}
	
	static int count = 0;
	@Override
    public void run() {
	    Thread.currentThread().setName("kn" + count);
	    count++;
	    DebugUtil.logMessage("registering thread on UEHandler.");
	    Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.create());
		int seconds = 0;
		try {
			boolean looping = true;
			int chk = 0;
			int level = 0;
			while (looping) {
				// Once the video handler reports work (chk > 0) on a single processor, the loop
				// yields each frame and sleeps 1 ms every 51 yields.
				if ((procCount == 1) && (chk > 0)) {
					Thread.yield();
					level++;
					if (level > 50) {
						DialogUtil.sleep(1L);
						level = 0;
					}
				}

				boolean encodedFlag = false;
				if (readBytes(header, 2) < 0) {
					DebugUtil.logMessage("read byte error");
					break;
				}
				
				// the width of the length field depends on the opcode
				int opcode = (header[1] & 0xF0) >>> 4;
				// Opcodes 1 and 4 take two high length bits and the rest take three. Header bytes
				// 0x10, 0x02 give opcode 0 and length (2 << 8) | 0x10 = 528.
				if ((opcode == 4) || (opcode == 1))
					readLength = ((header[1] & 0x3) << 8 & 0xFFFF | header[0] & 0xFF);
				else
					readLength = ((header[1] & 0x7) << 8 & 0xFFFF | header[0] & 0xFF);
				if ((header[1] & 0x8) != 0)
					encodedFlag = true;
				

				if (readBytes(recvBuffer, readLength) < 0) {
					DebugUtil.logMessage("read data size error");
					break;
				}
				

				// The padded ciphertext is first decrypted into tmp, then the decryptor decodes it
				// back into recvBuffer; readLength becomes the decrypted size.
				if (encodedFlag) {
					byte[] tmp = new byte[readLength];
					int outLen = padCipher.decryptPadded(recvBuffer, readLength, tmp);
					if (outLen < 0) {
						DebugUtil.logMessage("pad decrypt error");
						break;
					}
					decryptor.decode(recvBuffer, tmp, 0, outLen);
					readLength = outLen;
				}
				
				readIdx = 0;

				int temp = 0;
				switch (opcode) {
				case 0:
					temp = readShort();
					switch (temp) {
					case 5:
						break;
					case 6:
						handleSectorCommand();

						break;
					case 7:
						handleDongleCommand();

						break;
					case 1:
						handleControl();

						break;
					case 2:
						handleTvWallCommand();

						break;
					case 4:
						handleRecordCommand();

						break;
					case 9: {
						DataFrame frameData = new DataFrame();
						frameData.data = recvBuffer;
						frameData.offset = readIdx;
						frameData.length = readLength - readIdx;
						System.currentTimeMillis();
						// swap the bytes of every 16-bit sample
						if (isOptionSupported(48)) {
							for (int k = 0; k < frameData.length; k += 2) {
								int swapped = frameData.data[frameData.offset + k] & 0xFF;
								frameData.data[frameData.offset + k] = frameData.data[frameData.offset + k + 1];
								frameData.data[frameData.offset + k + 1] = (byte) swapped;
							}
						}
						// Frame data is handed over as region type 5 without copying, so the
						// callback sees recvBuffer contents that the next frame overwrites.
						callback.sendRegion(callbackId, 5, frameData);
						break;
					}
					case 11:
						temp = readShort();
						Packet pkt = new Packet();
						pkt.id = temp;
						// Size and count are the frame length less the four bytes of subtype and
						// id.
						pkt.size = (pkt.count = readLength - 4);
						pkt.buffer = recvBuffer;
						pkt.offset = readIdx;
						cmdQueue.enqueue(pkt);
						inStream.append(pkt.data, 0, pkt.length);
						break;
					case 16: {
						int hasList = readShort();
						ChannelList channels = new ChannelList();
						if (hasList == 0) {
							channels.allocate(0);
						} else {
							int total = readShort();
							channels.allocate(total);
							// Each channel entry takes 68 bytes: number, sub-number, a 32-byte
							// name, a 32-byte label, attributes and state. The 33-byte copies keep
							// a trailing zero after the 32 copied bytes.
							for (int n = 0; n < total; n++) {
								channels.numbers[n] = recvBuffer[readIdx++];
								channels.subNumbers[n] = recvBuffer[readIdx++];
								byte[] nameBuf = new byte[33];
								System.arraycopy(recvBuffer, readIdx, nameBuf, 0, 32);
								readIdx += 32;
								channels.names[n] = DialogUtil.readString(nameBuf, 0, 32);
								byte[] labelBuf = new byte[33];
								System.arraycopy(recvBuffer, readIdx, labelBuf, 0, 32);
								readIdx += 32;
								channels.labels[n] = DialogUtil.readString(labelBuf, 0, 32);
								channels.attributes[n] = recvBuffer[readIdx++];
								channels.states[n] = recvBuffer[readIdx++];
							}
						}
						DataFrame listFrame = new DataFrame();
						listFrame.payload = channels;
						callback.sendRegion(callbackId, 12, listFrame);
						break;
					}
					case 17:
						readShort();
						video.endFrame();
						break;
					case 8:
						LayerManager.getInstance(productIndex).getMenuLayer()
								.onData(recvBuffer, readIdx, readLength - readIdx);
						break;
					case 10:
						// A negative status fails the login and its text becomes the name; only -1
						// also ends the reader loop.
						int status = readInt();
						if (status < 0) {
							video.displayStatus = 4;
							statusMessage = DialogUtil.readString(recvBuffer, readIdx, readLength);
							if (status == -1) {
								looping = false;
								m_loginOk = false;
							}
						} else if (status == 16777276 || status == 16777277) {
							m_loginOk = true;
							int id = readInt();
							int size = readInt();
							int count = readInt();

							cmdQueue.setup(size, id, count);
							byte[] keyBuf = new byte[256];
							System.arraycopy(recvBuffer, readIdx, keyBuf, 0, 256);
							readIdx += 256;
							cmdQueue.setKey(keyBuf);
							
							if (authenticator.isSecure()) {
								byte[] iv1 = new byte[32];
								byte[] keyBuf2 = new byte[256];
								byte[] iv2 = new byte[32];
								
								System.arraycopy(recvBuffer, readIdx, iv1,
										0, iv1.length);
								readIdx += iv1.length;
								System.arraycopy(recvBuffer, readIdx, keyBuf2,
										0, keyBuf2.length);
								readIdx += keyBuf2.length;
								System.arraycopy(recvBuffer, readIdx, iv2, 0,
										iv2.length);
								readIdx += iv2.length;

								byte[] keyA = new byte[8];
								byte[] keyB = new byte[8];
								byte[] seed = new byte[4];
								// Key layout in keyBuf2: bytes 0-7 keyA, 8-15 keyB, 16-19 the seed
								// in reverse order, and 32 bytes from offset 20 (256 - 224) for
								// the pad cipher.
								byte[] padKey = new byte[keyBuf2.length - 224];
								System.arraycopy(keyBuf2, 0, keyA, 0, 8);
								System.arraycopy(keyBuf2, 8, keyB, 0, 8);
								seed[0] = keyBuf2[19];
								seed[1] = keyBuf2[18];
								seed[2] = keyBuf2[17];
								seed[3] = keyBuf2[16];
								
								System.arraycopy(keyBuf2, 20, padKey, 0,
										padKey.length);
								// decryptor and padCipher must already have been set through
								// setCrypto, since they are used here and not created.
								decryptor.setKeys(keyA, keyB, seed);
								padCipher.init(1, padKey, 2, null);
								authenticator.verify(iv1, iv2, m_authFlags, m_accessLevel);
								// Starting the viewer clears m_paused and wakes handleEvent, which
								// then returns true.
								startViewer();
							}
							cmdQueue.setCipher(padCipher);
						}
						break;
					case 12289:
						peripherals.handleData(recvBuffer, readIdx, readLength - readIdx);
						break;
					default:
						DebugUtil.logMessage("unknow raw data protocol: " + temp);
					}

					break;
				case 13:
					handleControlData();
					break;
				case 5:
					bufferStreamData();
					break;
				default:
					// Every opcode other than 0, 5 and 13 goes to the video handler, whose result
					// drives the yielding at the top of the loop.
					chk = video.handlePacket(header, recvBuffer);
				}
			}
			DebugUtil.logMessage("KNProductImp loop  and thread will end.");
		} catch (Exception e) {
			statusMessage = "";
			DebugUtil.logException("exception:", e);
		}
		// While the lost-connection message is showing the thread returns without waking the
		// waiter or calling stop.
		if (CC2000Connection.lostConnectionShowing.get()){
		    DebugUtil.logMessage("is lost connection message showing status , return");
		    return;
		}
		// Releases handleEvent if it is still blocked; m_loginOk stays false unless a success
		// status arrived.
		wakeWaiter();
		if (seconds != 0) {
			DialogUtil.sleep(seconds);
		}
		stop();
	}

	/**
	 * Sends a toolbar action as [length 4, 80, 5, code, 0, 0] through both the command queue (id
	 * 32896) and sendRawPacket. An unknown name sends code 0.
	 */
	private void handleToolbarButton(String buttonName) {
		int param = 0;

		if (buttonName.equalsIgnoreCase("TB_First")) {
			param = 2;
		} else if (buttonName.equalsIgnoreCase("TB_Previous")) {
			param = 3;
		} else if (buttonName.equalsIgnoreCase("TB_Next")) {
			param = 5;
		} else if (buttonName.equalsIgnoreCase("TB_Last")) {
			param = 6;
		} else if (buttonName.equalsIgnoreCase("TB_Scan")) {
			param = 4;
		} else if (buttonName.equalsIgnoreCase("TB_Array")) {
			param = 10;
		} else if (buttonName.equalsIgnoreCase("TB_Cat5")) {
			param = 12;
		} else if (buttonName.equalsIgnoreCase("TB_OSD")) {
			param = 7;
		}

		byte[] buffer = new byte[64];
		int idx = 2;

		buffer[(idx++)] = 5;
		buffer[(idx++)] = ((byte) param);
		buffer[(idx++)] = 0;
		buffer[(idx++)] = 0;
		buffer[0] = ((byte) (idx - 2 & 0xFF));
		buffer[1] = 80;
		
		Packet pkt = new Packet();
		pkt.buffer = buffer;
		pkt.count = idx;
		pkt.offset = 0;
		cmdQueue.send(32896, pkt);
		sendRawPacket(pkt);
	}

	
	boolean m_loginOk;

	
	CommandQueue getCommandQueue() {
		return cmdQueue;
	}

	
	/**
	 * Reads at readIdx in recvBuffer and moves the cursor past the four bytes.
	 */
	int readInt() {
		int value = DialogUtil.readInt(recvBuffer, readIdx);
		readIdx += 4;
		return value;
	}

	
	int readShort() {
		int value = DialogUtil.readShort(recvBuffer, readIdx);
		readIdx += 2;
		return value;
	}

	/**
	 * Wraps a packet in a six-byte header: total length (payload + 4) as a low byte and high
	 * nibble, 0, then type 11, then the id high and low. A six-byte payload gives 10, 0, 0, 11. It
	 * holds the same monitor as writeBytes, so header and body go out as one write.
	 */
	synchronized int sendRawPacket(Packet pkt) {
		int offset = 0;
		byte[] buffer = new byte[10 + pkt.length];
		int size = pkt.length;
		buffer[(offset++)] = ((byte) (4 + size & 0xFF));
		buffer[(offset++)] = ((byte) (4 + size >> 8 & 0xF));
		buffer[(offset++)] = 0;
		buffer[(offset++)] = 11;
		buffer[(offset++)] = ((byte) (pkt.id >> 8));
		buffer[(offset++)] = ((byte) (pkt.id & 0xFF));
		System.arraycopy(pkt.data, 0, buffer, offset, pkt.length);
		int sent = writeBytes(buffer, 0, offset + pkt.length);
		return sent;
	}

	/**
	 * Synchronized, so writes from the UI and reader threads never interleave on the stream.
	 * Returns -1 once the stream is closed; an IOException also triggers the agent's
	 * lost-connection handling.
	 */
	synchronized int writeBytes(byte[] data, int offset, int len) {
	    try {
			if (outStream == null) {
				return -1;
			}
			outStream.write(data, offset, len);
			outStream.flush();
			return len;
		} catch (IOException e) {
			DebugUtil.logException("exception:", e);
			AgentClient.getInstance().connection.handleLostConnection();
		}
		return -1;
	}

	
	int readBytes(byte[] buffer, int count) {
		return readStream(buffer, 0, count);
	}

	/**
	 * Reads exactly size bytes or returns -1 after reporting the lost connection, which run treats
	 * as the end of the loop.
	 */
	int readStream(byte[] buffer, int offset, int size) {
		try {
			inStream.readFullyRange(buffer, offset, size);
			return size;
		} catch (IOException e) {
			DebugUtil.logException("exception:", e);
			AgentClient.getInstance().connection.handleLostConnection();
		}
		return -1;
	}

	/**
	 * Returns the socket's local address bytes. When the peer is IPv6, the local host address from
	 * getLocalHost is used instead, and null if it cannot be resolved.
	 */
	byte[] getLocalAddress() {
		InetAddress localIp;
        InetAddress remoteIp;
        localIp = socket.getLocalAddress();
        InetSocketAddress remote = (InetSocketAddress)socket.getRemoteSocketAddress();
        remoteIp = remote.getAddress();
		if (remoteIp instanceof Inet6Address) {
			try {
				localIp = Inet4Address.getLocalHost();
				return localIp.getAddress();
			} catch (UnknownHostException e) {
				return null;
			}
		}
		return localIp.getAddress();
	}

	
	byte[] getEncodedAddress() {
		return DialogUtil.encodeAddress(getLocalAddress());
	}

	
	/**
	 * Installs the frame decoder and pad cipher used for flagged frames and passes them to the
	 * input handler. This must happen before any encoded frame or success status arrives, because
	 * run uses them without checks.
	 */
	void setCrypto(FrameCodec decryptor2, Cipher2 padCipher2) {
		decryptor = decryptor2;
		padCipher = padCipher2;
		inputHandler.init(decryptor2, padCipher2);
	}

	
	/**
	 * Brings the session up after login. Settings choose what starts: 2013 starts the device view,
	 * 2009 picks multi-view, 2006 binds the nosd layer and 2012 creates the single viewer when
	 * multi-view is off. Peripherals and the secure channel are created fresh each time.
	 */
	void startViewer() {
		if(loginInfo.getOptions().isSettingEnabled(2013))
		{
			viewer.start();
		}
		
		if (loginInfo.getOptions().isSettingEnabled(2009)) {
			useMultiView = true;
		} else {
			useMultiView = false;
		}
		peripherals = new PeripheralLink();
		peripherals.attach(this);
		secureChannel = new KnCommandQueue(this);
		if (loginInfo.getOptions().isSettingEnabled(2006)) {
		    if(LayerManager.getInstance(productIndex) == null )
                System.out.println("Error1");
            if(LayerManager.getInstance(productIndex).getNosdLayer() == null)
                System.out.println("Error2");
			LayerManager.getInstance(productIndex).getNosdLayer().bind(viewer);
		}

		if (useMultiView) {
			multiViewer = new MultiViewer();
			multiViewer.init(this, frame, viewer.getFileSystem());
			multiViewer.start();
		} else if (loginInfo.getOptions().isSettingEnabled(2012)) {
			smartViewer = new SmartViewer();
			smartViewer.init(this, frame, viewer.getFileSystem());
		}

		// Clearing the pause flag comes last, so stop and release only act on fully built viewers;
		// the wake then releases handleEvent.
		m_paused = false;
		wakeWaiter();
	}

	/**
	 * Creates the per-session queue, video and dispatcher and picks the login path. It returns
	 * true when startViewer is still to be called by handleEvent after the reader thread starts.
	 */
	private boolean initSession() {
		boolean delayed = false;

		cmdQueue = null;
		cmdQueue = new CommandQueue(2);

		viewer.init(this, frame);
		video = new Video(this, productIndex);
		dispatcher = new MessageDispatcher(this);

		// Without authentication (setting 2000 off) or with an encoded key, login counts as done
		// at once. The key path loads the hex key into the queue, and the other path starts the
		// viewer right away.
		if ((!loginInfo.getOptions().isSettingEnabled(2000))
				|| (loginInfo.getEncodedKey() != null)) {
			if (loginInfo.getEncodedKey() != null) {
				cmdQueue.setup(0, 0, 0);
				byte[] key = aten.utils.Data.DataConversion.hexToBytes(loginInfo.getEncodedKey());
				cmdQueue.setKey(key);
				cmdQueue.setCipher(padCipher);
				m_loginOk = true;
			} else {
				startViewer();
			}
			delayed = true;
			m_loginOk = true;
		} else {
			// Otherwise the authenticator reads the stream, and login completes later when the
			// reader thread sees a success status.
			authenticator.start(inStream);
		}

		MacroManager.configure(false, inputHandler.encoder);
		return delayed;
	}

	/**
	 * Handles record subtypes. Subtype 8 reassembles fragmented messages for the dispatcher, 16
	 * loads option settings, 17 applies default display settings and 18 reconfigures the command
	 * queue. The return value is always true.
	 */
	private boolean handleRecordCommand() {
		int subType = readShort();
		int length = readShort();
		int subLen = 0;
		switch (subType) {
		case 8: {
			byte channel = recvBuffer[(readIdx++)];
			byte sourceId = recvBuffer[(readIdx++)];
			subLen += 2;

			int timestamp = readInt();
			subLen += 4;

			byte flags = recvBuffer[(readIdx++)];
			subLen++;

			// The fragment body is the announced length less the seven header bytes; a length of
			// 107 appends 100 bytes to rxBuffer.
			int slot = length - subLen;

			if (slot < 0) {
				break;
			}

			if (rxBuffer == null) {
				rxBuffer = new byte[slot];
				System.arraycopy(recvBuffer, readIdx, rxBuffer, 0, slot);
			} else {
				byte[] old = rxBuffer;
				rxBuffer = new byte[old.length + slot];
				System.arraycopy(old, 0, rxBuffer, 0, old.length);

				System.arraycopy(recvBuffer, readIdx, rxBuffer, old.length,
						slot);
			}

			readIdx = (readLength - 1);
			// A flag value of 1 marks the last fragment: the whole message goes to the dispatcher
			// and the buffer starts over.
			if (flags == 1) {
				if (dispatcher != null)
					dispatcher.handleMessage(channel, sourceId, timestamp,
							rxBuffer);
				rxBuffer = null;
			}

			break;
		}
		case 9: {
			byte channel = recvBuffer[(readIdx++)];
			int slot = readLength - readIdx;
			break;
		}
		case 10: {
			byte channel = recvBuffer[(readIdx++)];
			int slot = readLength - readIdx;
			if (dispatcher != null)
				dispatcher.handleData(channel, recvBuffer, readIdx, slot);
			break;
		}
		case 11: {
			byte channel = recvBuffer[(readIdx++)];
			byte sourceId = recvBuffer[(readIdx++)];
			byte devType = recvBuffer[(readIdx++)];
			byte slot = recvBuffer[(readIdx++)];
			readInt();
			break;
		}
		case 12: {
			byte channel = recvBuffer[(readIdx++)];
			subLen += 8;

			byte sourceId = recvBuffer[(readIdx++)];
			byte devType = recvBuffer[(readIdx++)];
			byte slot = recvBuffer[(readIdx++)];
			readInt();
			break;
		}
		case 15: {
			byte channel = recvBuffer[(readIdx++)];
			readShort();
			byte slot = recvBuffer[(readIdx++)];
			byte subIdx = recvBuffer[(readIdx++)];
			int remaining = readLength - readIdx;
			break;
		}
		case 16:
			stateInfo.inverted = false;

			// Reads (key, value) byte pairs into settings until a key of 0, which sends stateInfo
			// to the callback. The list must end with a zero key for the loop to stop. Key 23 with
			// value 1 marks the display inverted.
			while (true) {
				int channel = recvBuffer[(readIdx++)] & 0xFF;
				int sourceId = recvBuffer[(readIdx++)] & 0xFF;
				subLen += 2;
				if (channel == 0) {
					DataFrame notify = new DataFrame();
					notify.payload = stateInfo;
					callback.sendRegion(callbackId, 1, notify);
					return true;
				}
				if (channel == 15) {
					putSetting(channel, sourceId);
					continue;
				}

				putSetting(channel, sourceId);
				if ((channel == 23) && (sourceId == 1)) {
					stateInfo.inverted = true;
				}
			}
		// Resets the registry's speed, depth, offset and enabled values for this product and
		// reports stateInfo.
		case 17: {
			stateInfo.flag = 1;
			ApplicationRegistry.forSession(productIndex).setSpeed(20);
			ApplicationRegistry.forSession(productIndex).setDepth(32);
			ApplicationRegistry.forSession(productIndex).setOffset(0);
			ApplicationRegistry.forSession(productIndex).setEnabled(true);
			DataFrame notify = new DataFrame();
			notify.payload = stateInfo;
			callback.sendRegion(callbackId, 1, notify);
			break;
		}
		case 18: {
			int id = readInt();
			int size = readInt();
			int count = readInt();
			cmdQueue.setup(size, id, count);
			break;
		}
		}

		return true;
	}

	/**
	 * Fragments of a record message gathered until its last fragment; null between messages.
	 */
	byte[] rxBuffer;

	/**
	 * Parses one device-control message. The message starts with a two-byte big-endian length and
	 * a command byte, and may span several frames; partial data is kept in m_overflowBuffer until
	 * complete. Commands other than -96 are dropped while viewer.isBusy() is false.
	 */
	void handleControlData() {
		int size = 0;
		byte[] buffer = null;
		int bufSize = readLength - readIdx;
		int available;
		// Copies as much of the missing remainder as this frame holds and returns until nothing is
		// left.
		if (m_overflowRemain > 0) {
			size = m_overflowRemain > bufSize ? bufSize : m_overflowRemain;
			System.arraycopy(recvBuffer, readIdx, m_overflowBuffer,
					m_overflowPos, size);
			readIdx += size;
			m_overflowPos += size;
			m_overflowRemain -= size;

			buffer = m_overflowBuffer;
			available = m_overflowPos;
			if (m_overflowRemain > 0) {
				return;
			}
		} else {
			buffer = recvBuffer;
			available = bufSize;
		}

		int rxSize = (buffer[(readIdx + 0)] & 0xFF) << 8 | buffer[(readIdx + 1)] & 0xFF;

		byte cmd = buffer[(readIdx + 2)];

		// keep the partial message until the rest arrives
		if (available - 2 < rxSize) {
			if ((m_overflowBuffer == null)
					|| (m_overflowBuffer.length < rxSize + 2)) {
				m_overflowBuffer = new byte[rxSize + 100];
			}
			System.arraycopy(recvBuffer, readIdx, m_overflowBuffer, 0, bufSize);
			m_overflowPos = bufSize;
			// A 500-byte message with 200 bytes in this frame leaves 302 bytes outstanding, since
			// the two length bytes count too.
			m_overflowRemain = (rxSize - bufSize + 2);
			return;
		}

		int offset2 = 3;

		byte[] devNum = new byte[2];
		byte[] key = new byte[32];
		
		if (cmd != -96 && !this.viewer.isBusy()) {
			return;
		}
		// bufSize now counts payload bytes after the length and command, and each case subtracts
		// what it reads.
		bufSize -= 3;
		switch (cmd) {
		case 33:
			
			break; 
		case 48:
			System.arraycopy(buffer, offset2, devNum, 0, devNum.length);
			offset2 += devNum.length;
			bufSize -= devNum.length;
			byte index = buffer[(offset2++)];
			bufSize--;
			bufSize -= 4;
			int value = DialogUtil.readInt(buffer, offset2);
			offset2 += 4;
			viewer.handleValue(devNum, index, value);
			break;
		case 45:
			System.arraycopy(buffer, offset2, devNum, 0, devNum.length);
			offset2 += devNum.length;
			bufSize -= devNum.length;
			viewer.handleRaw(buffer, offset2, bufSize);

			break;
		case 53:
			System.arraycopy(buffer, offset2, devNum, 0, devNum.length);
			offset2 += devNum.length;
			bufSize -= devNum.length;
			int flags = DialogUtil.readShort(buffer, offset2);
			offset2 += 2;
			bufSize -= 2;
			int x = DialogUtil.readInt(buffer, offset2);
			offset2 += 4;
			bufSize -= 4;
			int y = DialogUtil.readInt(buffer, offset2);
			offset2 += 4;
			viewer.handlePosition(devNum, flags, x, y);
			break;
		case 49:
		case 56:
			System.arraycopy(buffer, offset2, devNum, 0, devNum.length);
			offset2 += devNum.length;
			bufSize -= devNum.length;
			bufSize -= 4;
			int vendor = DialogUtil.readInt(buffer, offset2);
			offset2 += 4;
			String vdr = DialogUtil.readString(buffer, offset2, bufSize);
			offset2 += 0;
			if (cmd == 49) {
				viewer.handleName(devNum, vendor, vdr);
			} else {
				if (cmd != 56)
					break;
				viewer.updateName(devNum, vendor, vdr);
			}

			break;
		case 41:
			System.arraycopy(buffer, offset2, devNum, 0, devNum.length);
			offset2 += devNum.length;
			bufSize -= devNum.length;
			byte type = buffer[(offset2++)];
			bufSize--;
			int nameLength = 0;
			// The name field is 64 bytes wide and ends at the first zero, and the bytes after the
			// field go to handleText as data.
			for (int n = 0; n < 64; ++n) {
				if (buffer[(offset2 + n)] == 0) {
					nameLength = n;
					break;
				}
			}
			String name = new String(buffer, offset2, nameLength);
			offset2 += 64;
			bufSize -= 64;
			viewer.handleText(devNum, type, name, buffer, offset2, bufSize);
			offset2 += bufSize;
			bufSize -= 0;
			break;
		case 36:
			DialogUtil.readInt(buffer, offset2);
			offset2 += 4;
			bufSize -= 4;
			DialogUtil.readInt(buffer, offset2);
			offset2 += 4;
			bufSize -= 4;
			System.arraycopy(buffer, offset2, key, 0, key.length);
			offset2 += key.length;
			bufSize -= key.length;
			byte[] list = new byte[20];
			System.arraycopy(buffer, offset2, list, 0, list.length);
			offset2 += list.length;
			bufSize -= list.length;
			byte[] rest = new byte[32];
			System.arraycopy(buffer, offset2, rest, 0, rest.length);
			offset2 += rest.length;
			bufSize -= rest.length;
			rest = new byte[32];
			System.arraycopy(buffer, offset2, rest, 0, rest.length);
			offset2 += rest.length;
			bufSize -= rest.length;
			break;
		case 35:
			byte count = buffer[(offset2++)];
			System.arraycopy(buffer, offset2, key, 0, key.length);
			offset2 += key.length;
			bufSize -= key.length;
			break;
		case -94:
			System.arraycopy(buffer, offset2, devNum, 0, devNum.length);
			offset2 += devNum.length;
			bufSize -= devNum.length;
			byte status = buffer[(offset2++)];
			break;
		default:
			break;
		case 55:
			System.arraycopy(buffer, offset2, devNum, 0, devNum.length);
			offset2 += devNum.length;
			bufSize -= devNum.length;
			viewer.removeItem(devNum);

			break;
		case 54:
			System.arraycopy(buffer, offset2, devNum, 0, devNum.length);
			offset2 += devNum.length;
			bufSize -= devNum.length;
			viewer.clearItem(devNum);
			break;
		case 37:

			System.arraycopy(buffer, offset2, key, 0, key.length);
			offset2 += key.length;
			bufSize -= key.length;
			break;
		case 50:
			System.arraycopy(buffer, offset2, devNum, 0, devNum.length);
			offset2 += devNum.length;
			bufSize -= devNum.length;
			byte mode = buffer[(offset2++)];
			bufSize--;

			// The payload is moved to the start of recvBuffer before the call, which overwrites
			// the frame data there.
			System.arraycopy(buffer, offset2, recvBuffer, 0, bufSize);
			viewer.handleData(devNum, mode, recvBuffer, bufSize);
			offset2 += 0;
			bufSize -= 0;
			break;
		case -89:
			System.arraycopy(buffer, offset2, devNum, 0, devNum.length);
			offset2 += devNum.length;
			bufSize -= devNum.length;
			int line = DialogUtil.readShort(buffer, offset2);
			offset2 += 2;
			bufSize--;
			byte state = buffer[(offset2++)];
			bufSize--;
			viewer.handleSelect(devNum, line, state);
			break;
		case -96:
			byte code = buffer[(offset2++)];
			bufSize--;
			byte data = -1;
			// The data byte is optional and defaults to -1 when the message ends after the code.
			if (bufSize > 0) {
				data = buffer[(offset2++)];
				--bufSize;
			}
			viewer.handleCode(code, data);
			break;
		case 57:
			int step = DialogUtil.readShort(buffer, offset2);
			offset2 += 2;
			// Step 0 creates the progress dialog and step 100 closes it; other steps update it, so
			// step 0 must come first. The dialog is shown only while the frame is visible.
			switch (step) {
			case 0:
				progressDlg = new ProgressDialog(frame);
				if (frame.isVisible())
					progressDlg.setVisible(true);
				else
					progressDlg.setVisible(false);
				break;
			case 100:
				progressDlg.setProgress(100);
				progressDlg.dispose();
				progressDlg = null;
				break;
			default:
				if ((frame.isVisible()) && (!progressDlg.isVisible())) {
					progressDlg.setVisible(true);
				}
				progressDlg.setProgress(step);
			}
			break;
		case 58:
		case 59:
			// Both read a length-prefixed string; 58 goes to the authenticator and 59 is shown as
			// a message.
			int len = DialogUtil.readShort(buffer, offset2);
			offset2 += 2;
			String message = DialogUtil.readString(buffer, offset2, len);
			if (cmd == 58)
				authenticator.postMessage(message);
			else if (cmd == 59)
				DialogUtil.showMessage(message);
			break;
		}

	}

	/**
	 * Holds a control message that spans frames: pos is how many bytes are held and remain how
	 * many are still owed.
	 */
	byte[] m_overflowBuffer;
	int m_overflowPos = 0;
	int m_overflowRemain = 0;

	/**
	 * Collects stream data across frames so parseFrame always works on whole messages; leftover
	 * partial bytes stay at the front.
	 */
	byte[] m_vidBuffer = new byte[512000];
	int m_vidBufSize = 0;
	int m_waitState = 0;

	/**
	 * Appends the frame's stream payload to m_vidBuffer, then parses whole messages from the front
	 * until one is incomplete. It shifts the unparsed tail down to index 0. The first call on this
	 * object sleeps one second first, and resetState does not clear m_waitState.
	 */
	public void bufferStreamData() {
		int size = readLength - readIdx;
		if (m_waitState == 0) {
			m_waitState = 1;

			DialogUtil.sleep(1000L);
		}

		System.arraycopy(recvBuffer, readIdx, m_vidBuffer, m_vidBufSize, size);
		m_vidBufSize += size;

		int offset = 0; int bytesConsumed = 0;
		// Stops when fewer than three bytes remain or parseFrame returns 0, meaning the next
		// message has not fully arrived.
		while ((m_vidBufSize - offset > 2)
				&& ((bytesConsumed = parseFrame(m_vidBuffer, offset,
						m_vidBufSize - offset)) > 0)) {
			offset += bytesConsumed;
		}

		m_vidBufSize -= offset;
		System.arraycopy(m_vidBuffer, offset, m_vidBuffer, 0, m_vidBufSize);
	}

	private int productIndex = -1;
	private int productId = -1;

	/**
	 * Decodes one length-prefixed device message from src and returns the bytes it used, or 0 when
	 * more data is needed. The message body begins with six header bytes and may be encrypted.
	 * After decoding the message goes to the layer manager; a non-negative sink id is answered
	 * with a 14-byte reply.
	 */
	public int parseFrame(byte[] src, int offset, int length) {
		int bytesConsumed = 0;
		DeviceMessage dev = new DeviceMessage();

		if (length < 2) {
			return 0;
		}

		// Big-endian 16-bit size that excludes the two size bytes; a size of 0 consumes just those
		// two bytes.
		int msgSize = src[offset] << 8 & 0xFF00 | src[(offset + 1)] & 0xFF;
		bytesConsumed += 2;
		if (msgSize + 2 > length) {
			return 0;
		}
		if (msgSize == 0) {
			return bytesConsumed;
		}

		// The six header bytes are staged in recvBuffer, which overwrites the front of the current
		// frame's payload.
		System.arraycopy(src, offset + bytesConsumed, recvBuffer, 0, 6);
		bytesConsumed += 6;

		dev.sourceId = (recvBuffer[0] & 0xFF);
		dev.command = (recvBuffer[1] & 0xFF);
		dev.channel = (recvBuffer[2] & 0xFF);
		dev.subChannel = (recvBuffer[3] & 0xFF);
		dev.flags = (recvBuffer[4] & 0xFF);
		dev.sequence = (recvBuffer[5] & 0xFF);

		dev.data = null;

		// encrypted payload: decrypt it in place behind the header
		if ((dev.flags & 0x80) != 0) {
			byte[] tmp1 = new byte[msgSize];
			byte[] tmp2 = new byte[msgSize];

			// The plaintext is written so that it ends where the message ends, and the cursor
			// moves to its start. With msgSize 70, 64 encrypted bytes that decrypt to 50 move
			// bytesConsumed from 8 to 22.
			int length2 = msgSize - 6;

			System.arraycopy(src, bytesConsumed + offset, tmp1, 0, length2);

			int outLen = padCipher.decryptPadded(tmp1, length2, tmp2);
			if (outLen < 0) {
				return msgSize + 2;
			}

			bytesConsumed += length2 - outLen;

			System.arraycopy(tmp2, 0, src, offset + bytesConsumed, outLen);
		}

		switch (dev.command) {
		case 1:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.width = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.height = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			break;
		case 18:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.width = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.height = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;

			System.arraycopy(src, offset + bytesConsumed, recvBuffer, 0, 4);
			bytesConsumed += 4;

			dev.mode = (recvBuffer[0] & 0xFF);
			dev.subMode = (recvBuffer[1] & 0xFF);
			dev.value1 = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;
			dev.value2 = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;
			dev.offset = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;
			dev.dataLength = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;

			// The announced data length must fit in what is left of the message, so a bad length
			// skips the whole message instead of reading past it.
			if (!fitsInMessage(dev.dataLength, bytesConsumed, msgSize)) {
				return msgSize + 2;
			}
			dev.data = new byte[dev.dataLength];
			System.arraycopy(src, offset + bytesConsumed, dev.data, 0, dev.dataLength);
			bytesConsumed += dev.dataLength;
			break;
		case 19:
			break;
		case 21:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			break;
		case 20:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			break;
		case 22:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.width = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.height = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.mode = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.subMode = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.dataLength = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;

			if (!fitsInMessage(dev.dataLength, bytesConsumed, msgSize)) {
				return msgSize + 2;
			}
			dev.data = new byte[dev.dataLength];
			System.arraycopy(src, offset + bytesConsumed, dev.data, 0, dev.dataLength);
			bytesConsumed += dev.dataLength;
			break;
		case 3:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.width = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.height = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.x2 = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y2 = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			break;
		case 10:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.width = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.height = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.x2 = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y2 = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.offset = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;

			System.arraycopy(src, offset + bytesConsumed, recvBuffer, 0, 4);
			bytesConsumed += 4;

			dev.mode2 = (recvBuffer[0] & 0xFF);
			dev.param1 = (recvBuffer[1] & 0xFF);
			dev.param2 = (recvBuffer[2] & 0xFF);
			dev.param3 = (recvBuffer[3] & 0xFF);
			break;
		case 2:
			break;
		case 16:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.dataLength = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.mode = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			break;
		case 13:
			System.arraycopy(src, offset + bytesConsumed, recvBuffer, 0, 1);
			bytesConsumed += 1;

			dev.mode = (recvBuffer[0] & 0xFF);
			break;
		case 5:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.width = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.height = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			break;
		case 23:
			break;
		case 4:
			System.arraycopy(src, offset + bytesConsumed, recvBuffer, 0, 4);
			bytesConsumed += 4;

			dev.mode = (recvBuffer[0] & 0xFF);
			dev.param1 = (recvBuffer[1] & 0xFF);
			dev.param2 = (recvBuffer[2] & 0xFF);
			dev.param3 = (recvBuffer[3] & 0xFF);
			break;
		case 25:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.width = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.height = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.mode = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;
			dev.subMode = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;
			dev.dataLength = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;

			if (!fitsInMessage(dev.dataLength, bytesConsumed, msgSize)) {
				return msgSize + 2;
			}
			dev.data = new byte[dev.dataLength];
			System.arraycopy(src, offset + bytesConsumed, dev.data, 0, dev.dataLength);
			bytesConsumed += dev.dataLength;
			break;
		case 17:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.width = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.height = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;

			System.arraycopy(src, offset + bytesConsumed, recvBuffer, 0, 2);
			bytesConsumed += 2;

			dev.mode = (recvBuffer[0] & 0xFF);
			dev.subMode = (recvBuffer[1] & 0xFF);
			dev.value1 = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.value2 = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.extra = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.extra = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 4;
			break;
		case 6:
			dev.offset = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;
			dev.dataLength = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;
			if (!fitsInMessage(dev.dataLength, bytesConsumed, msgSize)) {
				return msgSize + 2;
			}
			// Also returns 0, to wait for more data, when the buffered bytes do not yet cover the
			// data block.
			if (length - bytesConsumed >= dev.dataLength) {
				dev.data = new byte[dev.dataLength];
				System.arraycopy(src, offset + bytesConsumed, dev.data, 0, dev.dataLength);
				bytesConsumed += dev.dataLength;
				break;
			}
			return 0;
		case 7:
		case 8:
		case 14:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.width = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.height = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			break;
		case 9:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.width = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.height = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.dataLength = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;

			if (!fitsInMessage(dev.dataLength, bytesConsumed, msgSize)) {
				return msgSize + 2;
			}
			dev.data = new byte[dev.dataLength];
			System.arraycopy(src, offset + bytesConsumed, dev.data, 0, dev.dataLength);
			bytesConsumed += dev.dataLength;
			break;
		case 11:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			break;
		case 15:
			dev.x = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.y = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.width = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;
			dev.height = DialogUtil.readShort(src, offset + bytesConsumed);
			bytesConsumed += 2;

			System.arraycopy(src, offset + bytesConsumed, recvBuffer, 0, 4);
			bytesConsumed += 4;

			dev.mode = (recvBuffer[0] & 0xFF);
			dev.subMode = (recvBuffer[1] & 0xFF);
			dev.extra = DialogUtil.readShort(recvBuffer, 2);
			dev.value1 = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;
			dev.value2 = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;
			dev.dataLength = DialogUtil.readInt(src, offset + bytesConsumed);
			bytesConsumed += 4;

			if (!fitsInMessage(dev.dataLength, bytesConsumed, msgSize)) {
				return msgSize + 2;
			}
			dev.data = new byte[dev.dataLength];
			System.arraycopy(src, offset + bytesConsumed, dev.data, 0, dev.dataLength);
			bytesConsumed += dev.dataLength;
			break;
		case 24:
			break;
		default:
			// Unknown commands skip the whole message.
			bytesConsumed = msgSize + 2;
		}

		int sinkId = 0;
		try {
			// If the layer manager throws, sinkId stays 0 and a reply is still sent.
			sinkId = LayerManager.getInstance(productIndex).handleRequest(dev);
		} catch (Exception e) {
			ApplicationRegistry.getLogger().log(e.getMessage());
		}

		if (sinkId >= 0) {
			byte[] buffer = new byte[20];
			int idx = 0;
			int length1 = 10;
			// Reply layout: 12, 16, 0, 10, source id, 12, the sink id's low 16 bits big-endian,
			// two zeros, then the full sink id big-endian.
			buffer[(idx++)] = ((byte) (length1 + 2 & 0xFF));
			buffer[(idx++)] = 16;
			buffer[(idx++)] = 0;
			buffer[(idx++)] = ((byte) length1);
			buffer[(idx++)] = ((byte) dev.sourceId);
			buffer[(idx++)] = 12;
			buffer[(idx++)] = ((byte) (sinkId >> 8 & 0xFF));
			buffer[(idx++)] = ((byte) (sinkId & 0xFF));
			buffer[(idx++)] = 0;
			buffer[(idx++)] = 0;
			buffer[(idx++)] = ((byte) (sinkId >> 24 & 0xFF));
			buffer[(idx++)] = ((byte) (sinkId >> 16 & 0xFF));
			buffer[(idx++)] = ((byte) (sinkId >> 8 & 0xFF));
			buffer[(idx++)] = ((byte) (sinkId & 0xFF));
			writeBytes(buffer, 0, idx);
		}

		return bytesConsumed;
	}

	/**
	 * True when dataLength is non-negative and fits in the rest of the message. For msgSize 100
	 * with 30 bytes consumed, at most 72 bytes are allowed.
	 */
	private static boolean fitsInMessage(int dataLength, int consumed, int msgSize) {
		return dataLength >= 0 && dataLength <= msgSize + 2 - consumed;
	}

	/**
	 * Applies layer control messages. Subtype 0 closes a layer, 2 activates, 5 resets, 1 creates,
	 * 3 moves or resizes and 7 shows overlay text. Layer ids from the stream go through
	 * reverseIndex first.
	 */
	private boolean handleControl() {
		int subType = readShort();

		switch (subType) {
		case 0:
		case 2:
		case 5:
			int id = readShort();
			if (id < 0) {
				break;
			}
			int rlayer = LayerManager.getInstance(productIndex).reverseIndex(id);
			if (subType == 0) {
				// Three reserved low 16-bit ids are not layers: 65534 sends value 10 and 65533
				// sends value 0 to the callback, and 65532 stops the session.
				if ((rlayer & 0xFFFF) == 65534) {
					DataFrame lui = new DataFrame();
					lui.value = 10;
					callback.sendRegion(rlayer, 4, lui);
				}

				else if ((rlayer & 0xFFFF) == 65533) {
					DataFrame lui = new DataFrame();
					lui.value = 0;
					callback.sendRegion(rlayer, 4, lui);
				}

				else if ((rlayer & 0xFFFF) == 65532) {
					stop();
				} else {
					LayerManager.getInstance(productIndex).removeLayer(rlayer);
				}

			}

			if (subType == 2) {
				LayerManager.getInstance(productIndex).setActiveLayer(rlayer);
			}

			if (subType != 5)
				break;
			LayerManager.getInstance(productIndex).resetLayer(rlayer);

			break;
		case 1:
		case 3:
			id = readShort();
			int x = readShort();
			int y = readShort();
			int width = readShort();
			int height = readShort();

			// Any negative id or geometry value ignores the message.
			if ((id < 0) || (x < 0) || (y < 0) || (width < 0) || (height < 0)) {
				break;
			}

			rlayer = LayerManager.getInstance(productIndex).reverseIndex(id);
			if (subType == 1) {
				LayerManager.getInstance(productIndex).createLayer(rlayer, x, y, width, height);
			}

			if (subType != 3)
				break;
			LayerManager.getInstance(productIndex).setLayerBounds(rlayer, x, y, width, height);

			break;
		case 4:
			id = readShort();

			rlayer = LayerManager.getInstance(productIndex).reverseIndex(id);

			break;
		case 7:
			id = readShort();

			rlayer = LayerManager.getInstance(productIndex).reverseIndex(id);

			// sizes are sent as whole and hundredth parts of a percentage
			int majorW = readShort();
			int minorW = readShort();
			// A major part of 50 with a minor part of 25 gives 50.25 percent, passed on as 0.5025.
			float w = (float) (majorW + minorW * 0.01D) / 100.0F;
			int majorH = readShort();
			int minorH = readShort();
			float h = (float) (majorH + minorH * 0.01D) / 100.0F;
			int left = readShort();
			int top = readShort();
			int attr = readShort();
			int len = readShort();
			String text = null;
			try {
				text = new String(recvBuffer, readIdx, len,
						"ISO-8859-1");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			LayerManager.getInstance(productIndex).showOverlayText(w, h, left, top, attr, text);
		}

		return true;
	}

	/**
	 * Unpacks a six-byte sector header into vmStruct and passes the rest of the payload to the
	 * single viewer by command. smartViewer exists only when multi-view is off and setting 2012 is
	 * on, so these commands assume that mode.
	 */
	private void handleSectorCommand() {
		byte[] buffer = recvBuffer;
		int size = readLength - readIdx;
		int offset = readIdx;

		vmStruct.dongle = buffer[(offset++)];
		vmStruct.cmd = buffer[(offset++)];
		size -= 2;

		vmStruct.sdata1 = buffer[(offset++)];
		vmStruct.sdata2 = buffer[(offset++)];
		size -= 2;

		vmStruct.cdata1 = buffer[(offset++)];
		vmStruct.cdata2 = buffer[(offset++)];
		size -= 2;

		vmStruct.buf = buffer;
		vmStruct.startpos = offset;
		vmStruct.len = size;

		vmStruct.netfilesys2 = viewer.getFileSystem();

		switch (vmStruct.cmd) {
		case 4:
			smartViewer.sectorInfo(vmStruct);

			break;
		case 5:
			// The byte seven past the payload start selects the mode: 0 off, 1 mode 1, 2 mode 1
			// with sub-mode 1; other values leave stateInfo as it was.
			switch (buffer[(offset + 7)]) {
			case 0:
				stateInfo.mode = 0;
				stateInfo.subMode = 0;

				break;
			case 1:
				stateInfo.mode = 1;
				stateInfo.subMode = 0;

				break;
			case 2:
				stateInfo.mode = 1;
				stateInfo.subMode = 1;
			}

			DataFrame lui = new DataFrame();
			lui.payload = stateInfo;
			callback.sendRegion(callbackId, 1, lui);
			break;
		case 1:
			int start = DialogUtil.readInt(buffer, offset);
			offset += 4;
			size -= 4;

			int status = DialogUtil.readInt(buffer, offset);
			offset += 4;
			size -= 4;

			vmStruct.sector_id = start;
			vmStruct.trace();

			smartViewer.readSector(vmStruct);
			break;
		case 3:
			start = DialogUtil.readInt(buffer, offset);
			offset += 4;
			size -= 4;

			int numSectors = DialogUtil.readInt(buffer, offset);
			offset += 4;
			size -= 4;

			vmStruct.sector_id = start;
			vmStruct.sector_count = numSectors;

			smartViewer.writeSector(vmStruct);
			break;
		case 6:
			byte flag = buffer[(offset++)];
			size--;

			smartViewer.setSectorFlag(vmStruct, flag);
		}
	}

	/**
	 * Handles dongle messages after a four-byte head of command and three params. Command 9 is a
	 * status update that refreshes stateInfo and the multi-viewer device flags; any other command
	 * goes to multiViewer.handleVmData. Both paths use multiViewer, and when it is still null the
	 * thread sleeps one second first.
	 */
	private void handleDongleCommand() {
		byte[] buffer = recvBuffer;
		int size = readLength - readIdx;
		int offset = readIdx;
		if (multiViewer == null)
			DialogUtil.sleep(1000L);
		vmStruct.cmd = buffer[(offset++)];
		size--;

		vmStruct.param1 = buffer[(offset++)];
		vmStruct.param2 = buffer[(offset++)];
		vmStruct.param3 = buffer[(offset++)];
		size -= 3;

		if (vmStruct.cmd == 9) {
			vmStruct.dongle = vmStruct.param1;
			dongleId = vmStruct.param1;

			// For param2 0x29: bits 0-1 give 1, so mode 1 with sub-mode 0; bit 3 turns on write
			// protect; the high nibble 2 sets scale 1; and bits 4-5 give cdMode 2.
			int hasOSD = vmStruct.param2 & 0xFFFFFFF3;
			hasOSD &= 15;
			switch (hasOSD) {
			case 0:
				stateInfo.mode = 0;
				stateInfo.subMode = 0;

				break;
			case 1:
				stateInfo.mode = 1;
				stateInfo.subMode = 0;

				break;
			case 2:
				stateInfo.mode = 1;
				stateInfo.subMode = 1;
			}

			if ((vmStruct.param2 & 0x4) != 0) {
				stateInfo.mode = 2;
			}

			if ((vmStruct.param2 & 0x8) != 0)
				multiViewer.devices.writeProtect = true;
			else {
				multiViewer.devices.writeProtect = false;
			}

			if ((vmStruct.param2 >> 4 & 0xF) == 2)
				stateInfo.scale = 1;
			else {
				stateInfo.scale = 0;
			}

			multiViewer.devices.cdMode = (vmStruct.param2 >> 4 & 0x3);

			DataFrame lui = new DataFrame();
			lui.payload = stateInfo;
			callback.sendRegion(callbackId, 1, lui);
			return;
		}
		vmStruct.buf = buffer;
		vmStruct.startpos = offset;
		vmStruct.len = size;

		vmStruct.netfilesys2 = viewer.getFileSystem();
		multiViewer.handleVmData(vmStruct);
	}

	/**
	 * Skips TV-wall messages by the fixed size of each subtype and only logs them; unknown
	 * subtypes skip nothing.
	 */
	private boolean handleTvWallCommand() {
		int subType = readShort();

		int readLen = 0;
		switch (subType) {
		case 4:
			readLen = 10;
			break;
		case 7:
			readLen = 8;
			break;
		case 8:
			readLen = 10;
			break;
		case 6:
			readLen = 8;
			break;
		case 3:
			readLen = 26;
			break;
		case 5:
		default:
			DebugUtil.logMessage("Unknow tvwall command:" + subType);
		}

		readIdx += readLen;
		DebugUtil.logMessage(String.format("Tvwall:%d, readLen: %d", subType, readLen));
		
		return true;
	}

	public void submitBatch(Callback cb) {
		this.inputHandler.submitBatch(cb);
	}


	int procCount = 1;
	boolean useMultiView;
	boolean busy = false;
	byte[] wordBuf = new byte[4];

	/**
	 * Reports requireWake, which resetState clears.
	 */
	public boolean isBusy() {
		return requireWake;
	}

	/**
	 * With protocol 99 the display status is returned as is; otherwise 3 is reported until the
	 * video tiles are ready.
	 */
	public int getVideoStatus() {
		if(video.protocolVersion == 99)
			return video.displayStatus;
		else if(!video.tileReady)
			return 3;
		return video.displayStatus;
	}
	
	public boolean isVideoReady(){
		return video.tileReady;
	}

	long lastTick = -1;

	boolean requireWake = false;

}
