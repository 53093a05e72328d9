/*
 * Plain stand-in for the KVM device (KN) that com.jalvoro.javaclient.product.session.KNProductImp
 * connects to. It speaks the frames of KNProductImp, Video, Authenticator, MessageSender,
 * FrameDecoder, BlockRenderer and MessageDispatcher: a 2-byte header (length bits 0-7; opcode in
 * bits 7-4, bit 3 = encrypted, length bits 8-10) and the payload. For each connection it
 * - reads the login request (opcode 0 type 10) and accepts any user, or only the user and password
 *   of its command line (for the agent's sessions the password is the management server's
 *   connection id); it answers status 0x0100003C, no tunnel channel, a tunnel key and the key block
 *   (iv1, keys, iv2); the client's verify frame turns on the AES and XOR mask of its key frames;
 * - sends the feature map (audio with -a), a message-board user list and the video status
 *   (800 x 600, 60 Hz, decoder 0x63; with -n NAME port 1 of the device and that name), then every
 *   200 ms a test picture: changed 16 x 16 cells go as a frame (12 34 56 78, rectangles) when more
 *   than 8, else as tiles; a corner cell blinks as a small block; pixels are R G B, or RGB565 once
 *   the client's video start asks for low colour;
 * - prints every key (USB HID usage), mouse event and command it receives, echoes chat messages
 *   back from their addressee, answers Caps/Num/Scroll Lock with the LED message and the message
 *   board's KVM/KM lock and chat on/off with their new state;
 * - with -a sends a 440 Hz tone (opcode 0 type 9) until the client mutes it (type 6 cmd 7);
 * - reads the disks the client mounts (opcode 0 type 7) and logs what it finds;
 * - takes console lines for every session: text, video (with the media state again), osd [off],
 *   overlay [TEXT], layer [off], lock [off] (the other user, kvm-1, occupies or releases the KVM),
 *   eject.
 * Start: java stubs/kndevice/KnDevice.java 9001 [user password] [-a] [-n NAME]
 */
package kndevice;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class KnDevice implements Runnable {
	static final int W = 800, H = 600, BLINK = W / 16 - 1;
	static final byte[] LOGIN_KEY = {0x60, 0x60, 0x71, 0x71, (byte) 0x82, (byte) 0x82, (byte) 0x93, (byte) 0x93, 0x14, 0x14, 0x25, 0x25};
	static final byte[] LOGIN_VALUE = "KEY_PLACEHOLDER".getBytes(UTF_8);
	static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};
	static final Map<Integer, String> KEYS = Map.ofEntries(Map.entry(0x28, "Enter"), Map.entry(0x29, "Esc"),
		Map.entry(0x2A, "Backspace"), Map.entry(0x2B, "Tab"), Map.entry(0x2C, "Space"), Map.entry(0x39, "CapsLock"),
		Map.entry(0x47, "ScrollLock"), Map.entry(0x49, "Insert"), Map.entry(0x4A, "Home"), Map.entry(0x4B, "PageUp"),
		Map.entry(0x4C, "Delete"), Map.entry(0x4D, "End"), Map.entry(0x4E, "PageDown"), Map.entry(0x4F, "Right"), Map.entry(0x50, "Left"), Map.entry(0x51, "Down"),
		Map.entry(0x52, "Up"), Map.entry(0x53, "NumLock"), Map.entry(0xE0, "Ctrl"), Map.entry(0xE1, "Shift"),
		Map.entry(0xE2, "Alt"), Map.entry(0xE3, "Win"), Map.entry(0xE4, "RCtrl"), Map.entry(0xE5, "RShift"),
		Map.entry(0xE6, "RAlt"), Map.entry(0xE7, "RWin"));
	static final List<KnDevice> live = new CopyOnWriteArrayList<>();
	static String user;
	static String password;
	static String portName;
	static boolean audio;
	static int connections;

	final Socket socket;
	final int id;
	final byte[] block = new byte[320];
	DataInputStream in;
	OutputStream out;
	String name = "";
	boolean secure;
	int leds;
	volatile boolean paused;
	volatile boolean refresh = true;
	volatile int bpp = 3;
	volatile boolean muted;
	volatile boolean textMode;
	volatile boolean osdShown;
	final StringBuilder typed = new StringBuilder();
	int sequence;
	int diskId = -1, diskSectorSize;
	ByteArrayOutputStream sectors;
	int readSector, readCount, stage, spc, first;

	KnDevice(Socket socket, int id) {
		this.socket = socket;
		this.id = id;
	}

	public static void main(String[] args) throws IOException {
		List<String> rest = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-a")) {
				audio = true;
			} else if (args[i].equals("-n")) {
				portName = args[++i];
			} else {
				rest.add(args[i]);
			}
		}
		if (rest.size() > 2) {
			user = rest.get(1);
			password = rest.get(2);
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(rest.get(0)), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("kndevice listening on 127.0.0.1:" + rest.get(0) + (user == null ? ", any user" : ", user " + user)
			+ (portName != null ? ", port " + portName : "") + (audio ? ", audio on" : ""));
		Thread console = new Thread(KnDevice::console);
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket s = server.accept();
			KnDevice d = new KnDevice(s, ++connections);
			live.add(d);
			new Thread(d).start();
		}
	}

	static void console() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				String[] w = line.trim().split("\\s+", 2);
				for (KnDevice d : live) {
					try {
						d.command(w[0], w.length > 1 ? w[1] : "");
					} catch (Exception e) {
						d.log(w[0] + ": " + e);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("console: " + e);
		}
	}

	void log(String text) {
		System.out.println(String.format("%tT", LocalTime.now()) + " [" + id + "] " + text);
	}

	public void run() {
		try (Socket s = socket) {
			s.setTcpNoDelay(true);
			in = new DataInputStream(s.getInputStream());
			out = new BufferedOutputStream(s.getOutputStream(), 8192);
			log("connection from " + s.getRemoteSocketAddress());
			if (!login()) {
				in.transferTo(OutputStream.nullOutputStream()); // a refused client closes the connection itself
				return;
			}
			send0(4, new byte[] {0, 16, 0, 4, 6, (byte) (audio ? 1 : 0), 0, 0});
			send0(4, users());
			status(W, H);
			Thread painter = new Thread(this::paint);
			painter.setDaemon(true);
			painter.start();
			if (audio) {
				Thread tone = new Thread(this::tone);
				tone.setDaemon(true);
				tone.start();
			}
			int[] head = new int[1];
			while (true) {
				byte[] p = readFrame(head);
				handle(head[0], p);
			}
		} catch (Exception e) {
			log("closed: " + e);
		} finally {
			live.remove(this);
		}
	}

	/**
	 * Video status (opcode 6): size, 60 Hz, then the codes 0 (decoder 0x63) and, with -n, 6 (port
	 * code: port 1 of the device, station 1) and 7 (the port name).
	 */
	void status(int w, int h) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] {(byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), 0, 0, 0, 0, 60, 0, 0, 0, 0, 0, 0x63, 0});
		if (portName != null) {
			b.write(new byte[] {6, 0, 0, 0, 1, 0, (byte) 0xFF, (byte) 0xFF});
			byte[] n = portName.getBytes(UTF_8);
			b.write(new byte[] {7, 0, (byte) n.length, 0});
			b.write(n);
		}
		int len = b.size() - 10;
		send(len & 0xFF, 0x60 | len >> 8 & 3, b.toByteArray(), 0, b.size());
	}

	/** A 440 Hz tone in 22050 Hz, 16-bit, stereo, signed, big-endian PCM (opcode 0 type 9), silent while muted. */
	void tone() {
		byte[] m = new byte[4 + 510 * 4];
		m[1] = 9;
		log("audio: 440 Hz tone, 22050 Hz 16-bit stereo");
		try {
			long start = System.nanoTime();
			for (long sent = 0; !socket.isClosed(); Thread.sleep(20)) {
				long due = (System.nanoTime() - start) * 22050 / 1_000_000_000L;
				for (; sent + 510 <= due; sent += 510) {
					if (muted) {
						continue;
					}
					for (int i = 0; i < 510; i++) {
						short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (sent + i) / 22050));
						m[4 + i * 4] = m[6 + i * 4] = (byte) (v >> 8);
						m[5 + i * 4] = m[7 + i * 4] = (byte) v;
					}
					send(m.length & 0xFF, m.length >> 8 & 7, m, 0, m.length);
				}
			}
		} catch (Exception e) {
			log("audio ends: " + e);
		}
	}

	byte[] readFrame(int[] head) throws IOException {
		int b0 = in.readUnsignedByte();
		head[0] = in.readUnsignedByte();
		byte[] p = new byte[b0 | (head[0] & 7) << 8];
		in.readFully(p);
		return p;
	}

	synchronized void send(int b0, int b1, byte[] data, int off, int len) throws IOException {
		out.write(b0);
		out.write(b1);
		out.write(data, off, len);
		out.flush();
	}

	void send0(int type, byte[] data) throws IOException {
		byte[] m = new byte[data.length + 2];
		m[1] = (byte) type;
		System.arraycopy(data, 0, m, 2, data.length);
		send(m.length & 0xFF, m.length >> 8 & 7, m, 0, m.length);
	}

	boolean login() throws IOException {
		byte[] p = readFrame(new int[1]);
		byte[][] text = new byte[3][];
		int q = 3;
		for (int i = 0; i < 3; i++) {
			int n = p[q++] & 0xFF;
			text[i] = Arrays.copyOfRange(p, q, q + n);
			q += n;
		}
		for (int i = 0; i < text[1].length; i++) {
			text[1][i] ^= LOGIN_KEY[i % LOGIN_KEY.length] ^ LOGIN_VALUE[i % LOGIN_VALUE.length];
		}
		name = new String(text[0], UTF_8);
		boolean ok = user == null || user.equals(name) && password.equals(new String(text[1], UTF_8));
		log("login user " + name + ", key '" + new String(text[2], UTF_8) + "', flags " + readInt(p, q) + ", level "
			+ readInt(p, q + 4) + (ok ? ": accepted" : ": refused"));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		if (!ok) {
			d.writeInt(-1);
			d.write("Login failed.".getBytes(UTF_8));
			send0(10, b.toByteArray());
			return false;
		}
		byte[] tunnelKey = new byte[256];
		new SecureRandom().nextBytes(tunnelKey);
		new SecureRandom().nextBytes(block);
		d.writeInt(0x0100003C);
		d.write(new byte[12]);
		d.write(tunnelKey);
		d.write(block);
		send0(10, b.toByteArray());
		return true;
	}

	byte[] users() {
		byte[] own = name.getBytes(UTF_8);
		byte[] u = new byte[16 + own.length];
		u[1] = 10;
		u[3] = (byte) (u.length - 4);
		u[4] = 1;
		u[5] = 1;
		u[6] = 8;
		u[7] = (byte) own.length;
		System.arraycopy(own, 0, u, 8, own.length);
		System.arraycopy(new byte[] {2, 0, 5, 'k', 'v', 'm', '-', '1'}, 0, u, 8 + own.length, 8);
		return u;
	}

	static int readInt(byte[] p, int off) {
		return (p[off] & 0xFF) << 24 | (p[off + 1] & 0xFF) << 16 | (p[off + 2] & 0xFF) << 8 | p[off + 3] & 0xFF;
	}

	static int word(byte[] p, int off) {
		return (short) (p[off] & 0xFF | p[off + 1] << 8);
	}

	byte[] open(byte[] p, boolean verify) throws Exception {
		if (!verify && !secure) {
			return p;
		}
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(block, 52, 32, "AES"));
		p = aes.doFinal(p);
		for (int i = 0; i < p.length; i++) {
			p[i] ^= block[32 + (i & 7)] ^ block[40 + (i >> 3 & 7)] ^ block[51 - (i & 3)];
		}
		return p;
	}

	void handle(int b1, byte[] p) throws Exception {
		int op = b1 >> 4;
		if ((b1 & 8) != 0 && (op == 0 || op == 4)) {
			p = open(p, op == 0 && p.length > 0 && !secure);
		}
		switch (op) {
		case 0:
			record(p);
			break;
		case 4:
			StringBuilder keys = new StringBuilder(p[0] == (byte) 0xAC ? "macro list" : "key");
			for (int i = 4; i < 4 + word(p, 2); i++) {
				boolean up = p[i] == (byte) 0xF0;
				int c = p[up ? ++i : i] & 0xFF;
				keys.append(up ? " up " : " down ").append(keyName(c));
				if (textMode && !up && p[0] != (byte) 0xAC) {
					type(c);
				}
				int led = c == 0x39 ? 2 : c == 0x53 ? 4 : c == 0x47 ? 1 : 0;
				if (!up && led != 0 && p[0] != (byte) 0xAC) {
					leds ^= led;
					send(2, 0x70, new byte[] {(byte) 0xED, (byte) leds}, 0, 2);
				}
			}
			log(keys.toString());
			break;
		case 5:
			command(p);
			break;
		case 6:
			bpp = p[2] == 1 ? 2 : 3;
			paused = false;
			refresh = true;
			log("video start " + word(p, 8) + "x" + word(p, 4) + " at " + word(p, 10) + "," + word(p, 6) + ", quality "
				+ word(p, 12) + (bpp == 2 ? ", low colour" : ""));
			break;
		case 7:
			paused = true;
			log("video stop");
			break;
		case 2:
			log("auto sync " + word(p, 0) + "x" + word(p, 2));
			break;
		case 13:
			log("control " + HexFormat.of().formatHex(p, 2, p.length));
			break;
		case 1:
			log("osd ack of source " + p[2] + ", status " + readInt(p, 8));
			break;
		default:
			log("opcode " + op + ": " + HexFormat.of().formatHex(p));
		}
	}

	void record(byte[] p) throws Exception {
		int type = p[0] << 8 | p[1] & 0xFF;
		if (type == 10 && !secure) {
			secure = Arrays.equals(p, 2, 34, block, 0, 32) && Arrays.equals(p, 34, 66, block, 288, 320);
			log("verify: " + (secure ? "keys confirmed" : "keys differ"));
		} else if (type == 4 && p[3] == 8) {
			log("chat to " + p[6] + " from " + p[7] + ": " + new String(p, 13, p.length - 13, UTF_8));
			byte[] echo = p.clone();
			echo[6] = p[7];
			echo[7] = p[6];
			send0(4, Arrays.copyOfRange(echo, 2, echo.length));
		} else if (type == 11 && p[2] < 0) {
			handle(p[5] & 0xFF, Arrays.copyOfRange(p, 6, p.length));
		} else if (type == 4 && p[3] == 10 && p[6] >= 3 && p[6] <= 5) {
			log((p[6] == 3 ? "chat" : p[6] == 4 ? "KVM lock" : "KM lock") + " of user " + p[7] + (p[8] != 0 ? " on" : " off"));
			send0(4, new byte[] {0, 10, 0, 3, p[6], p[7], p[8]});
		} else if (type == 6 && p[3] == 7) {
			muted = p[8] != 0;
			log("sound " + (muted ? "muted" : "on"));
		} else if (type == 7 && p[2] == 8) {
			log("virtual media ready");
			send0(7, new byte[] {9, 1, 1, 0});
		} else if (type == 7) {
			media(p);
		} else {
			log("type " + type + ": " + HexFormat.of().formatHex(p, 2, p.length));
		}
	}

	/**
	 * Virtual media (opcode 0 type 7: cmd, slot, disk id, data); the state (cmd 9) says 1 = media
	 * offered, 2 = a disk is mounted (the Virtual Media button then unmounts). On a mount (cmd 2) it reads the
	 * disk: an ISO's volume descriptor (sector 16), root directory and first file, or a FAT32 boot
	 * sector, root directory and first file; read answers (cmd 1) carry s32 sector, s32 byte offset, data.
	 */
	void media(byte[] p) throws IOException {
		int id = (p[4] & 0xFF) << 8 | p[5] & 0xFF;
		if (p[2] == 0) {
			log("virtual media: the client unmounted its disks");
			diskId = -1;
			send0(7, new byte[] {9, 1, 1, 0});
		} else if (p[2] == 2) {
			diskId = id;
			diskSectorSize = readInt(p, 10);
			log("virtual media: disk " + id + " mounted, " + readInt(p, 6) + " sectors of " + diskSectorSize + " bytes, "
				+ (p[15] == 1 ? "folder" : "image") + (p[14] == 1 ? ", writable" : ", read-only"));
			stage = 0;
			send0(7, new byte[] {9, 1, 2, 0});
			read(diskSectorSize == 2048 ? 16 : 0, 1);
		} else if (p[2] == 1 && readInt(p, 10) == -1) {
			log("virtual media: disk " + id + " unknown to the client");
		} else if (p[2] == 1 && sectors != null) {
			sectors.write(p, 14, p.length - 14);
			if (sectors.size() >= readCount * diskSectorSize) {
				byte[] d = sectors.toByteArray();
				sectors = null;
				got(d);
			}
		} else {
			log("virtual media: " + HexFormat.of().formatHex(p, 2, p.length));
		}
	}

	void read(int sector, int count) throws IOException {
		readSector = sector;
		readCount = count;
		sectors = new ByteArrayOutputStream();
		byte[] m = new byte[12];
		m[0] = 1;
		m[1] = 1;
		m[2] = (byte) (diskId >> 8);
		m[3] = (byte) diskId;
		m[4] = (byte) (sector >> 24);
		m[5] = (byte) (sector >> 16);
		m[6] = (byte) (sector >> 8);
		m[7] = (byte) sector;
		m[11] = (byte) count;
		send0(7, m);
	}

	static int le(byte[] d, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = v << 8 | d[off + i] & 0xFF;
		}
		return v;
	}

	static String text(byte[] d, int off, int n) {
		StringBuilder t = new StringBuilder();
		for (int i = off; i < off + n && i < d.length; i++) {
			t.append(d[i] >= 32 && d[i] < 127 ? (char) d[i] : '.');
		}
		return t.toString();
	}

	void got(byte[] d) throws IOException {
		log("virtual media: sector " + readSector + ": " + text(d, 0, 64));
		if (stage++ == 0 && diskSectorSize == 2048) {
			log("  ISO volume descriptor " + d[0] + " '" + text(d, 1, 5) + "', volume '" + text(d, 40, 32).trim() + "', "
				+ le(d, 80, 4) + " blocks");
			read(le(d, 158, 4), 1);
		} else if (stage == 2 && diskSectorSize == 2048) {
			for (int r = 0; r < d.length && d[r] != 0; r += d[r] & 0xFF) {
				if ((d[r + 25] & 2) == 0 && d[r + 32] > 1) {
					log("  first file '" + text(d, r + 33, d[r + 32]) + "', " + le(d, r + 10, 4) + " bytes at sector " + le(d, r + 2, 4));
					read(le(d, r + 2, 4), 1);
					return;
				}
			}
		} else if (stage == 1) {
			log("  boot sector '" + text(d, 3, 8) + "', " + le(d, 11, 2) + " bytes a sector, file system '" + text(d, 82, 8) + "'");
			int data = le(d, 14, 2) + d[16] * le(d, 36, 4);
			spc = d[13];
			first = data - 2 * spc;
			read(first + le(d, 44, 4) * spc, 1);
		} else if (stage == 2) {
			for (int r = 0; r < d.length && d[r] != 0; r += 32) {
				if (d[r] != (byte) 0xE5 && d[r + 11] != 0x0F && (d[r + 11] & 0x18) == 0) {
					log("  first file '" + text(d, r, 11) + "', " + le(d, r + 28, 4) + " bytes");
					read(first + (le(d, r + 20, 2) << 16 | le(d, r + 26, 2)) * spc, 1);
					return;
				}
			}
		}
	}

	void command(byte[] p) {
		switch (p[0]) {
		case 0x42:
			int mask = p[1] != 0 ? p[2] : ~p[2] & 7;
			log("mouse " + (p[1] != 0 ? "press" : "release") + ((mask & 1) != 0 ? " left" : "")
				+ ((mask & 2) != 0 ? " right" : "") + ((mask & 4) != 0 ? " middle" : ""));
			break;
		case 0x4D:
			log("mouse move " + ((p[2] & 1) != 0 ? "by " : "to ") + word(p, 3) + "," + word(p, 5) + " (mode " + p[1] + ")");
			break;
		case 0x5A:
			log("mouse wheel " + p[1]);
			break;
		case 0x52:
			log("refresh");
			refresh = true;
			break;
		case 0x50:
			log("window " + (p[1] & 0xFF | (p[2] & 0xF) << 8) + "x" + ((p[2] & 0xFF) >> 4 | (p[3] & 0xFF) << 4));
			break;
		case 0x57:
			log("mouse sync mode " + p[1]);
			break;
		case 0x05:
			log("toolbar button " + p[1]);
			break;
		default:
			log("command " + HexFormat.of().formatHex(p));
		}
	}

	/** A console line, for every connection. */
	void command(String cmd, String arg) throws IOException {
		switch (cmd) {
		case "text":
			textMode = true;
			status(80, 24);
			for (int row = 0; row < 24; row++) {
				line(row);
			}
			break;
		case "video":
			textMode = false;
			osdShown = false;
			status(W, H);
			send0(7, new byte[] {9, 1, (byte) (diskId < 0 ? 1 : 2), 0});
			refresh = true;
			break;
		case "osd":
			osd(arg.equals("off"));
			break;
		case "overlay":
			overlay(arg);
			break;
		case "layer":
			layer(arg);
			break;
		case "lock":
			log("KVM lock of user 2 (kvm-1) " + (arg.equals("off") ? "off" : "on"));
			send0(4, new byte[] {0, 10, 0, 3, 4, 2, (byte) (arg.equals("off") ? 0 : 1)});
			break;
		case "eject":
			log("virtual media: eject disk " + diskId);
			send0(7, new byte[] {6, 1, (byte) (diskId >> 8), (byte) diskId, 1});
			send0(7, new byte[] {9, 1, 1, 0});
			diskId = -1;
			break;
		default:
			System.out.println("commands: text, video, osd [off], overlay [TEXT], layer [off], lock [off], eject");
		}
	}

	/** One line of the 80 x 24 text screen (opcode 0 type 8: u16 row, 80 characters, 80 attributes); the cursor ends the input line. */
	void line(int row) throws IOException {
		String t = row == 0 ? String.format(" kndevice #%d text console %40tT ", id, LocalTime.now())
			: row == 2 ? " Port " + (portName != null ? portName : "-") + ", user " + name
			: row >= 4 && row < 20 ? String.format(" %2d  %-30s %s", row - 3, "item " + (char) ('A' + row - 4), row % 2 == 0 ? "[on]" : "[off]")
			: row == 22 ? " > " + typed : "";
		byte[] m = new byte[4 + 160];
		m[3] = (byte) row;
		for (int i = 0; i < 80; i++) {
			m[4 + i] = (byte) (i < t.length() ? t.charAt(i) : ' ');
			m[84 + i] = (byte) (row == 0 ? 0x80 : 0);
		}
		send0(8, Arrays.copyOfRange(m, 2, m.length));
		if (row == 22) {
			send0(8, new byte[] {0x7E, 0, (byte) Math.min(79, t.length()), 22});
		}
	}

	/**
	 * On-screen display (opcode 5 stream of records `u16 size, src, cmd, channel, sub, flags, seq`,
	 * fields big-endian): colours (4: mode 0 text / 1 background, r, g, b), a filled panel (1), lines
	 * of text (22: region, u16 font size, u16 0, s32 length, text) and a 24 x 24 RGB picture (9);
	 * "osd off" closes it (2). Video pauses while it is shown.
	 */
	void osd(boolean off) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		osdShown = !off;
		if (off) {
			record(b, 2, new byte[0]);
			refresh = true;
		} else {
			record(b, 4, new byte[] {1, 0x20, 0x30, 0x60});
			record(b, 4, new byte[] {0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
			record(b, 1, fields(200, 150, 400, 260));
			String[] lines = {"kndevice OSD", "Port: " + (portName != null ? portName : "-"), "User: " + name, String.format("Time: %tT", LocalTime.now())};
			for (int i = 0; i < lines.length; i++) {
				byte[] t = lines[i].getBytes(UTF_8);
				ByteArrayOutputStream f = new ByteArrayOutputStream();
				f.write(fields(250, 170 + i * 50, 330, 40, i == 0 ? 28 : 20, 0, 0, t.length));
				f.write(t);
				record(b, 22, f.toByteArray());
			}
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.write(fields(212, 172, 24, 24, 0, 24 * 24 * 3));
			for (int i = 0; i < 24 * 24; i++) {
				f.write(new byte[] {(byte) (i % 24 * 10), (byte) (i / 24 * 10), (byte) 0xC0});
			}
			record(b, 9, f.toByteArray());
		}
		byte[] all = b.toByteArray();
		for (int at = 0; at < all.length; at += 2000) {
			int n = Math.min(2000, all.length - at);
			send(n & 0xFF, 0x50 | n >> 8 & 7, all, at, n);
		}
		log("osd " + (off ? "closed" : "shown") + ", " + sequence + " records so far");
	}

	void record(ByteArrayOutputStream b, int cmd, byte[] f) {
		int size = 6 + f.length;
		b.write(size >> 8);
		b.write(size);
		b.writeBytes(new byte[] {1, (byte) cmd, 0, 0, 0, (byte) ++sequence});
		b.writeBytes(f);
	}

	/** u16 fields, big-endian; the last two form an s32. */
	static byte[] fields(int... v) {
		byte[] f = new byte[v.length * 2];
		for (int i = 0; i < v.length; i++) {
			f[i * 2] = (byte) (v[i] >> 8);
			f[i * 2 + 1] = (byte) v[i];
		}
		return f;
	}

	/** Overlay text (opcode 0 type 1 sub 7): id, x and y in whole and hundredth percent, colours 15 on 1, attribute (2 hides), text. */
	void overlay(String text) throws IOException {
		byte[] t = text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(fields(7, 0, 5, 0, 90, 0, 15, 1, text.isEmpty() ? 2 : 0, t.length));
		b.write(t);
		send0(1, b.toByteArray());
		log("overlay text '" + text + "'");
	}

	/** Device layers (opcode 0 type 1): sub 1 creates layer 1 at 100,100 (200 x 150), sub 3 moves it, "layer off" removes it (sub 0). */
	void layer(String arg) throws IOException {
		if (arg.equals("off")) {
			send0(1, fields(0, 1));
		} else {
			send0(1, fields(1, 1, 100, 100, 200, 150));
			send0(1, fields(3, 1, 150, 120, 200, 150));
		}
		log("layer 1 " + (arg.equals("off") ? "removed" : "created and moved"));
	}

	/** A key in text mode: letters, digits and space go to the input line, Backspace takes one back, Enter clears it. */
	void type(int c) throws IOException {
		String k = keyName(c);
		if (k.length() == 1) {
			typed.append(k.toLowerCase());
		} else if (c == 0x2C) {
			typed.append(' ');
		} else if (c == 0x2A && typed.length() > 0) {
			typed.setLength(typed.length() - 1);
		} else if (c == 0x28) {
			log("text input: " + typed);
			typed.setLength(0);
		}
		line(22);
	}

	static String keyName(int c) {
		if (c >= 0x04 && c <= 0x1D) {
			return String.valueOf((char) ('A' + c - 0x04));
		} else if (c >= 0x1E && c <= 0x27) {
			return String.valueOf("1234567890".charAt(c - 0x1E));
		} else if (c >= 0x3A && c <= 0x45) {
			return "F" + (c - 0x39);
		} else if (c >= 0x68 && c <= 0x73) {
			return "F" + (c - 0x5B);
		}
		return KEYS.getOrDefault(c, String.format("0x%02X", c));
	}

	void paint() {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		int[] shown = new int[W * H];
		int[] now = new int[W * H];
		try {
			for (int tick = 0; !socket.isClosed(); tick++) {
				Thread.sleep(200);
				if (textMode && tick % 5 == 0) {
					line(0);
				}
				if (paused || textMode || osdShown) {
					continue;
				}
				draw(img, tick);
				img.getRGB(0, 0, W, H, now, 0, W);
				boolean full = refresh;
				refresh = false;
				boolean[] changed = new boolean[W / 16 * (H / 16)];
				int count = 0;
				for (int c = 0; c < changed.length; c++) {
					changed[c] = c != BLINK && (full || differs(now, shown, c % (W / 16) * 16, c / (W / 16) * 16));
					count += changed[c] ? 1 : 0;
				}
				if (count > 8) {
					sendFrame(now, changed);
				}
				for (int c = 0; c < changed.length && count <= 8; c++) {
					if (changed[c]) {
						sendTile(now, c % (W / 16), c / (W / 16));
					}
				}
				if (full || tick % 5 == 0) {
					int rgb = tick / 5 % 2 == 0 ? 0xFF0000 : 0x00FF00;
					send(4, 0x30, new byte[] {BLINK, 0, (byte) 254, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}, 0, 6);
				}
				System.arraycopy(now, 0, shown, 0, now.length);
			}
		} catch (Exception e) {
			log("video ends: " + e);
		}
	}

	static boolean differs(int[] a, int[] b, int x, int y) {
		for (int row = y; row < y + 16; row++) {
			if (!Arrays.equals(a, row * W + x, row * W + x + 16, b, row * W + x, row * W + x + 16)) {
				return true;
			}
		}
		return false;
	}

	void draw(BufferedImage img, int tick) {
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < BARS.length; i++) {
			g.setColor(new Color(BARS[i]));
			g.fillRect(i * W / BARS.length, 0, W / BARS.length, H / 2);
		}
		g.setPaint(new GradientPaint(0, 0, Color.BLACK, W, 0, Color.WHITE));
		g.fillRect(0, H / 2, W, H / 2);
		int x = tick * 8 % (2 * (W - 48));
		g.setColor(Color.ORANGE);
		g.fillRect(x < W - 48 ? x : 2 * (W - 48) - x, H * 3 / 4, 48, 48);
		g.setColor(Color.DARK_GRAY);
		g.fillRect(W / 2 - 220, H / 2 - 50, 440, 100);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
		g.drawString("kndevice #" + id + "  " + String.format("%tT", LocalTime.now()), W / 2 - 200, H / 2 - 14);
		g.drawString(name + "  " + W + "x" + H + (bpp == 2 ? "  RGB565" : "  RGB"), W / 2 - 200, H / 2 + 26);
		g.dispose();
	}

	void pixels(ByteArrayOutputStream b, int[] px, int x, int y, int w, int h) {
		for (int row = y; row < y + h; row++) {
			for (int i = row * W + x; i < row * W + x + w; i++) {
				int v = px[i];
				if (bpp == 2) {
					v = (v >> 8 & 0xF800) | (v >> 5 & 0x07E0) | (v >> 3 & 0x1F);
					b.write(v);
					b.write(v >> 8);
				} else {
					b.write(v >> 16);
					b.write(v >> 8);
					b.write(v);
				}
			}
		}
	}

	void sendFrame(int[] px, boolean[] changed) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] {0x12, 0x34, 0x56, 0x78});
		for (int c = 0; c < changed.length; c++) {
			int n = 0;
			while (c + n < changed.length && changed[c + n] && (c + n) / (W / 16) == c / (W / 16)) {
				n++;
			}
			if (n > 0) {
				int x = c % (W / 16) * 16;
				int y = c / (W / 16) * 16;
				b.write(new byte[] {(byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), (byte) (n * 16), (byte) (n * 16 >> 8), 16, 0});
				pixels(b, px, x, y, n * 16, 16);
				c += n - 1;
			}
		}
		byte[] f = b.toByteArray();
		byte[] pkt = new byte[1024];
		for (int off = 0, n = 0; ; off += n) {
			n = Math.min(1023, f.length - off);
			pkt[0] = (byte) (off == 0 ? 2 : n > 0 ? 3 : 4);
			System.arraycopy(f, off, pkt, 1, n);
			send(n & 0xFF, 0x44 | n >> 8 & 3, pkt, 0, n + 1);
			if (n == 0) {
				return;
			}
		}
	}

	void sendTile(int[] px, int cx, int cy) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(cx);
		b.write(cy);
		pixels(b, px, cx * 16, cy * 16, 16, 16);
		int n = b.size() - 2;
		send(n & 0xFF, 0x40 | n >> 8 & 3, b.toByteArray(), 0, n + 2);
	}
}
