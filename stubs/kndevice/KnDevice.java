/*
 * Plain stand-in for the KVM device (KN) that com.jalvoro.javaclient.product.session.KNProductImp
 * connects to. It speaks the frames of KNProductImp, Video, Authenticator, MessageSender,
 * FrameDecoder, BlockRenderer and MessageDispatcher: a 2-byte header (length bits 0-7; opcode in
 * bits 7-4, bit 3 = encrypted, length bits 8-10) and the payload. For each connection it
 * - reads the login request (opcode 0 type 10) and accepts any user, or only the user and password
 *   of its command line (for the agent's sessions the password is the management server's
 *   connection id); it answers status 0x0100003C, no tunnel channel, a tunnel key and the key block
 *   (iv1, keys, iv2); the client's verify frame turns on the AES and XOR mask of its key frames;
 * - sends the feature map (no audio), a message-board user list and the video status (800 x 600,
 *   60 Hz, decoder 0x63), then every 200 ms a test picture: changed 16 x 16 cells go as a frame
 *   (12 34 56 78, rectangles) when more than 8, else as tiles; a corner cell blinks as a small block;
 *   pixels are R G B, or RGB565 once the client's video start asks for low colour;
 * - prints every key (USB HID usage), mouse event and command it receives, echoes chat messages
 *   back from their addressee and answers Caps/Num/Scroll Lock with the LED message.
 * Start: java stubs/kndevice/KnDevice.java 9001 [user password]
 */
package kndevice;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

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
	static String user;
	static String password;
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

	KnDevice(Socket socket, int id) {
		this.socket = socket;
		this.id = id;
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 2) {
			user = args[1];
			password = args[2];
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("kndevice listening on 127.0.0.1:" + args[0] + (user == null ? ", any user" : ", user " + user));
		while (true) {
			Socket s = server.accept();
			new Thread(new KnDevice(s, ++connections)).start();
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
			send0(4, new byte[] {0, 16, 0, 4, 6, 0, 0, 0});
			send0(4, users());
			send(6, 0x60, new byte[] {(byte) W, W >> 8, (byte) H, H >> 8, 0, 0, 0, 0, 60, 0, 0, 0, 0, 0, 0x63, 0}, 0, 16);
			Thread painter = new Thread(this::paint);
			painter.setDaemon(true);
			painter.start();
			int[] head = new int[1];
			while (true) {
				byte[] p = readFrame(head);
				handle(head[0], p);
			}
		} catch (Exception e) {
			log("closed: " + e);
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
		} else if (type == 7 && p[2] == 8) {
			log("virtual media ready");
			send0(7, new byte[] {9, 1, 0, 0});
		} else {
			log("type " + type + ": " + HexFormat.of().formatHex(p, 2, p.length));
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

	static String keyName(int c) {
		if (c >= 0x04 && c <= 0x1D) {
			return String.valueOf((char) ('A' + c - 0x04));
		} else if (c >= 0x1E && c <= 0x27) {
			return String.valueOf("1234567890".charAt(c - 0x1E));
		} else if (c >= 0x3A && c <= 0x45) {
			return "F" + (c - 0x39);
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
				if (paused) {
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
