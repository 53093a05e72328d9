/*
 * Opens an SSL socket to the server, frames outgoing commands, and runs as a thread that reads the
 * incoming bytes, splits them into packets and routes each one to AgentClient or
 * DeviceClientManager by its command byte. The constructor connects at once; start() then calls
 * pollInput in a loop. pollInput appends new bytes to any leftover partial packet, finds each
 * frame start with findSyncHeader and dispatches it through processPacket. Bytes after the last
 * complete packet stay in leftover for the next read. Any exception in the loop ends the thread
 * through handleLostConnection, which shows a message and exits the application.
 */
package aten.CC2000Agent;

import aten.ByteUtil;

import com.jalvoro.javaclient.AppLauncher;
import com.jalvoro.javaclient.ClientSession;
import com.jalvoro.javaclient.product.session.CrashHandler;
import com.jalvoro.javaclient.product.session.DebugUtil;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class CC2000Connection extends Thread {
	public Socket socket = null;
	public BufferedOutputStream outStream = null;
	public BufferedInputStream inStream = null;
	public int lastResult = 0;
	/**
	 * Unparsed tail of the previous read, put in front of the next read so a packet split across
	 * reads is rebuilt. It is null when the last read ended exactly on a packet boundary.
	 */
	private byte[] leftover = null;
	/**
	 * Offset in the combined buffer where scanning resumes. pollInput always resets it to 0 before
	 * returning, because leftover is trimmed to start at that offset.
	 */
	private int parsePos = 0;
	// marker that starts every packet
	private static byte[] SYNC_HEADER = { 0x1b, 0x24, -78, -77 };
	/**
	 * Size of one read; a packet longer than this is built up over several pollInput calls through
	 * leftover.
	 */
	private byte[] readBuffer = new byte[2048];
  
  /**
   * Static, so all connections share it and at most one lost-connection dialog flow runs at a
   * time.
   */
  public static AtomicBoolean lostConnectionShowing = new AtomicBoolean(false);
  
  AudioClip disconnectAudio = null;
  
	/**
	 * The constructor connects, so connection failures come out as constructor exceptions; the
	 * thread must still be started to receive data.
	 */
	public CC2000Connection(String host, String port) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		this.socket = this.openSslSocket(host, port);
		this.outStream = new BufferedOutputStream(this.socket.getOutputStream());
		this.inStream = new BufferedInputStream(this.socket.getInputStream());
	}

	private Socket openSslSocket(String host, String port) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		TrustManager[] tm = null;
		javax.net.ssl.SSLContext sslContext;
		sslContext = javax.net.ssl.SSLContext.getInstance("SSL");
		// Null key managers and null trust managers make the context use the platform defaults.
		sslContext.init(null, tm, new java.security.SecureRandom());
		SSLSocket ts = (SSLSocket) sslContext.getSocketFactory().createSocket(host, Integer.parseInt(port, 10));
		SSLParameters sslParams = ts.getSSLParameters();
		// The HTTPS endpoint identification algorithm makes the handshake check the host name
		// against the server certificate.
		sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		ts.setSSLParameters(sslParams);
		return ts;
	}

	public void close() {
		try {
			this.socket.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void run() {
	  Thread.currentThread().setName("cc2k");
	  DebugUtil.logMessage("registering thread on UEHandler.");
	  Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.create());
      // The loop has no normal exit; only an exception from pollInput or sleep ends it.
      boolean findInput = true;
      try {
        while (findInput) {
          // pollInput returns 0 only when the read gave no bytes; the 50 ms pause keeps the loop
          // from spinning in that case.
          if (this.pollInput() == 0) {
            Thread.sleep(50L);
          }
        }
      }
      catch (Exception ex) {
        // Every failure, including end of stream, is handled as a lost connection.
        DebugUtil.logException("exception:", ex);
        this.handleLostConnection();
      }
  }
  
  public void handleLostConnection() {
    // No dialog is shown when the user is already exiting.
    if (ClientSession.exitRequested.get())
      return;
    if (lostConnectionShowing.get()) {
      DebugUtil.logMessage("is lost connection message showing status , return");    
      return;
    }
    // The flag is set before the message and cleared after it, so another connection thread that
    // arrives meanwhile returns at the check above.
    lostConnectionShowing.set(true);
    // The alert sound starts before the message and stops once showMessage returns.
    playDisconnectAlert();
    AppLauncher.showMessage(null, "Lost Connection.", "Message", 0, 0);
    stopDisconnectAlert();
    lostConnectionShowing.set(false);
    AppLauncher.exit(0);
  }
  
  public void playDisconnectAlert() {
    URL url = null;
    try {
      url = new URL("file:C:\\CCViewerCache\\DisconnectAlert.wav");
    }
    catch (Exception ex) {
      // A malformed URL is only logged; url stays null and no sound plays.
      DebugUtil.logException("", ex);
    }
    if (url == null)
      return;
    // The clip is kept in a field so stopDisconnectAlert can stop the looping sound.
    disconnectAudio = Applet.newAudioClip(url);
    disconnectAudio.loop();
  }
  
  public void stopDisconnectAlert() {
    if (disconnectAudio != null) {
      disconnectAudio.stop();
    }
  }
  
	/**
	 * Builds one frame: the 4-byte sync header, a 2-byte big-endian length, the fixed 0x8a marker,
	 * the command byte, then params. The length counts the marker, the command byte and params, so
	 * cmd 0x10 with 3 params gives length 5 and an 11-byte frame. sno is not written. The method
	 * is synchronized so frames from different threads don't interleave on the stream, and it
	 * always returns 0.
	 */
	public synchronized int sendCommand(int sno, int cmd, byte[] params) throws IOException {
		int len = 0;
		if (params != null) {
			len = params.length;
		}
		byte[] packetBuffer = new byte[6 + 2 + len];
		System.arraycopy(SYNC_HEADER, 0, packetBuffer, 0, 4);
		packetBuffer[4] = (byte) (((len + 2) >> 8) & 0xff);
		packetBuffer[5] = (byte) ((len + 2) & 0xff);
		packetBuffer[6] = -0x76;
		packetBuffer[7] = (byte) (cmd & 0xff);
		if (len > 0) {
			System.arraycopy(params, 0, packetBuffer, 6 + 2, len);
		}
		this.writeRaw(packetBuffer);
		return 0;
	}

	/**
	 * Each frame is flushed at once so the buffered stream doesn't hold commands back.
	 */
	private void writeRaw(byte[] payload) throws IOException {
		this.outStream.write(payload);
		this.outStream.flush();
	}

	/**
	 * Scans from baseOffset for the sync header with 0x8a at byte 6, and needs 8 bytes at each
	 * candidate. It returns the match offset. Otherwise it returns -1 and sets nextIndex[0] to the
	 * first offset it could not test, so the caller keeps those trailing bytes; input under 8
	 * bytes gives 0. Example: 20 bytes with no match, scanned from 0, leave nextIndex at 13, so
	 * the last 7 bytes are kept.
	 */
	private int findSyncHeader(byte[] data, int baseOffset, int[] nextIndex) {
		int dataOffs = 0;
		if (data.length < 8) {
			nextIndex[0] = 0;
			return -1;
		}
		dataOffs = baseOffset;
		while (dataOffs <= (data.length - 8)) {
			if (!(data[dataOffs] != SYNC_HEADER[0] || (data[dataOffs + 6] & 0xff) != 0x8a || data[dataOffs + 1] != SYNC_HEADER[1]
					|| data[dataOffs + 2] != SYNC_HEADER[2] || data[dataOffs + 3] != SYNC_HEADER[3])) {
				return dataOffs;
			}
			dataOffs++;
		}
		nextIndex[0] = dataOffs;
		return -1;
	}

	// returns the offset after the packet, or -1 if the packet is not complete yet
	private int processPacket(byte[] data, int start) {
		// The length at bytes 4-5 counts the bytes after the length field, so the frame ends at
		// start+6+len; len 5 at start 0 gives endPos 11.
		int len = ByteUtil.readShort(data, 4 + start);
		// The frame is not complete yet; -1 makes pollInput keep the bytes from start for the next
		// read.
		if (len + start + 4 + 2 > data.length) {
			return -1;
		}
		int cmd;

		cmd = (data[start + 7] & 0xff);
		int endPos = len + start + 4 + 2;

		if( cmd != 0x87 )
		  CC2000Agent.log( String.format( "from cc2000, processCmd: 0x%x, len=%d", cmd, endPos ));

		switch (cmd) {
		case 0x8a:
			// Handlers get the payload start just after the command byte and the frame end.
			// Commands 0x81, 0x82 and 0x83 start one byte later and skip byte 8.
			AgentClient.getInstance().handleMacroList(data, 8 + start, endPos);
			break;
    case 0x8C:
      AgentClient.getInstance().handleUsrMacroList(data, 8 + start, endPos);
      break;
		case 0x05:
		  AgentClient.getInstance().handleDeviceData(data, 8 + start, endPos);
			break;
		case 0x80:
			// Byte 8 is a status, and non-zero means failure. On success, the data from byte 9 is
			// parsed. When more than 17 bytes follow byte 8, a UTF8 string at byte 25 is read as
			// the user name. The host name is sent last.
			if (data[start + 8] != 0) {
				CC2000Agent.frameManager.setStatusText("Failed to load port list.");
			} else {
        CC2000Agent.log( "con rep ack:" + data[start + 8] );
				AgentClient.getInstance().parseCommand(data, start + 9);
				int holdSize = 17;
				if (data.length - (start + 8) > holdSize) {
					String userName = ByteUtil.readString(data, new int[] { start + 8 + holdSize }, "UTF8");
					if (userName != null && userName.length() > 0) {
						AgentClient.getInstance().setUserName(userName);
					}
				}
        AgentClient.getInstance().sendHostName();
			}
			break;
		case 0x8e:
			// Byte 8 non-zero reports the filter failure and byte 9 non-zero the denial;
			// registration is sent only when both bytes are zero.
			if (data[start + 8] != 0) {
				CC2000Agent.frameManager.setStatusText("MAC Filter failed.");
			} else if (data[start + 9] != 0) {
				CC2000Agent.frameManager.setStatusText("Access denied.");
			} else {
				AgentClient.getInstance().sendRegister();
			}
			break;
		case 0x91:
		  AgentClient.getInstance().handlePpid(data, 8 + start, endPos);
      DebugUtil.logMessage("rece:  power_port_rep");
			break;
		case 0x0f:
		  AgentClient.getInstance().handleSlotInfo(data, 8 + start, endPos);
			break;
		case 0x0b:
		  AgentClient.getInstance().handleMacroChange(data, 8 + start, endPos);
			break;
		case 0x0d:
		  AgentClient.getInstance().handleUsrMacroChange(data, 8 + start, endPos);
			break;
		case 0x00:
		  AgentClient.getInstance().handleMouseData(data, 8 + start, endPos);
			break;
		case 0x87:
		  AgentClient.getInstance().handleSlotNumber(data, 8 + start, endPos);
			break;
		case 0x81:
			DebugUtil.logMessage("recv: + port_info_rep");
			AgentClient.getInstance().handleGeneralCmd(data, 9 + start, endPos);
			break;
		case 0x82:
			DebugUtil.logMessage("recv: + cid_key_rep");
			AgentClient.getInstance().handleWindowCmd(data, 9 + start, endPos);
			break;
		case 0x83:
			AgentClient.getInstance().handleScreenData(data, 9 + start, endPos);
			break;
		case 0x10:
			AgentClient.getInstance().handleControlData(data, 8 + start, endPos);
			break;
		case 0x04:
			AgentClient.getInstance().handleEventData(data, 8 + start, endPos);
			break;
		case 0x06:
			AgentClient.getInstance().handleDeviceInfo(data, 8 + start, endPos);
			break;
		case 0x08:
			DeviceClientManager.getInstance().refreshClientStates();
			break;
		case 0x09:
			// The agent client is paused before the device clients are shut down.
			AgentClient.getInstance().setPaused(true);
			DeviceClientManager.getInstance().shutdown();
			break;
		}

		// Commands with no case are skipped by returning the frame end all the same.
		return (endPos);
	}

	public int pollInput() throws IOException {
		int avail = 0;
		// The new bytes are placed after the leftover bytes in parseBuffer, so parsing sees one
		// continuous stream.
		int read = this.inStream.read(this.readBuffer, 0, this.readBuffer.length);
		if (read == 0) {
			return (0);
		}
		if (read < 0) {
			// End of stream ends run() through the lost-connection path.
			throw new IOException("end of stream");
		}
		if (this.leftover != null) {
			avail = this.leftover.length;
		}
		byte[] parseBuffer = new byte[read + avail];
		System.arraycopy(this.readBuffer, 0, parseBuffer, avail, read);
		for (int off = 0; off < avail; off++) {
			parseBuffer[off] = this.leftover[off];
		}

		// parsePos is 0 on entry, because every earlier call reset it, so scanning starts at the
		// first leftover byte.
		int offset = this.parsePos;
		int[] nextIndex = new int[1];
		do {
			int idx = this.findSyncHeader(parseBuffer, offset, nextIndex);
			if (idx < 0) {
				// no sync header found
				int offs = nextIndex[0];
				this.parsePos = offs;
				break;
			} else {
				// The frame start is recorded so an incomplete frame is kept from its first byte.
				this.parsePos = idx;
				offset = this.processPacket(parseBuffer, idx);
				// if parse error, waiting for more data
				if (offset < 0) {
					break;
				}
				// parse all, clean data;
				if (offset >= parseBuffer.length) {
					this.leftover = null;
					this.parsePos = 0;
					return (1);
				}
				// do continue;
				this.parsePos = offset;
			}
		} while (true);

		// Everything from parsePos on is kept: either an incomplete frame or an unscanned tail
		// shorter than 8 bytes. Bytes before parsePos are dropped.
		read = parseBuffer.length - this.parsePos;
		this.leftover = new byte[read];
		System.arraycopy(parseBuffer, this.parsePos, this.leftover, 0, this.leftover.length);
		this.parsePos = 0;
		return (1);
	}
}
