/*
 * Plain stand-in for the KVM device that com.jalvoro.javaclient.product.cn8000.CN8000ProductImp
 * (and its VMClient) talks to: a test picture (a gradient, a clock and a moving square) at
 * 1024x768, a user list, and each key, mouse and user command it receives logged, decoded, to
 * stdout. It listens on 127.0.0.1, port args[0]. Start it with
 *     java stubs/cn8000dev/CN8000Device.java 9000 [-u user -p password] [-k keyfile]
 * -u/-p: the only login accepted (default: any). -k: RC4 session keys in hex, one a line, read
 * at each login; a client that offers no RSA exchange (version 456, 962 or 812, i.e. the agent's
 * viewers, which dial port 9000) must use one: stubs/mgmtserver/keys.txt, the keys the management
 * server stand-in hands out.
 * Wire format (big-endian; "enc" = RC4 with the session key, one stream each way, both from the
 * key's start, continuous for the session):
 *  S "RFB 009.123\n", C "RFB 009.nnn\n". nnn 123: S s32 len + X.509 RSA key, C 128 bytes
 *  RSA/PKCS1 of the session key. S s32 52, 16-byte challenge; C u16 len user, u16 len password
 *  (enc), MD5(00 password challenge). S s32 (0 | userId << 8 | rights << 16), s32 media port,
 *  (812: s32 0), 16-byte video key (enc). C 10; S ServerInit (u16 w, h, 32 24 0 1, u16 255 x3,
 *  16 8 0, 0, u16 0, s32 len, name); S CA user list (id, flags, len, name; FF ends), CF LEDs,
 *  D6 s32 7 s32 10 device status (state, flag, media supported 1, media mounted 0/1, scale,
 *  inverted, gray, softkey, smart card, access 2), sent again with mounted 1 after user command
 *  8 (media started) and with 0 when the media connection closes. The language request (C D6
 *  channel 11, one byte) is answered with S D6 s32 12 s32 len, "text=wording" lines (UTF-8).
 *  C 03 inc x y w h -> S 00 00 u16 1, u16 0 y w h, s32 21, s32 len, data: s32 n, 4 x 00, n
 *  blocks of (col, row, 256 x Y Cb Cr); its whole 16-byte blocks after byte 8 are RC4 with the
 *  video key, restarted for each rectangle. C 05 mask x y (enc), D3 down code (enc; USB usage),
 *  D0 type lo hi, CB 000000, C9 cmd u16 len (enc) + len bytes (enc: userId, n, n ids, UTF-16LE
 *  text), D6 s32 channel s32 len data (enc if channel bit 31), 00 + 19 bytes pixel format,
 *  02 00 u16 n s32 x n, FF 000000.
 *  Chat (C9 0) comes back from user 2 as S C9 0 u16 len, id, 0, text (all enc); locks 3-6 too.
 *  Media port: S s32 0; C s32 len, file list (00 00 00 00 00 4 x 00 n, 16 bytes a disk: s32
 *  sectors, s32 sector size, s32 mode, u16 id, u16 tag); S asks sector 0 of disk 0 (s32 19,
 *  u16 0, u16 2, 00, 4 x 00, u16 disk, s32 0, s32 1); C s32 len, u16 0, u16 4, 00, 4 x 00, u16
 *  disk, data; at the end C s32 4, u16 0, u16 1.
 */
package cn8000dev;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CN8000Device {
	static final int W = 1024, H = 768;
	static final SecureRandom random = new SecureRandom();
	static String user, password;
	static File keyFile;
	static KeyPair rsa;
	static final int[] BACKGROUND = new int[W * H];
	static final String[] LANGUAGE = { "Video Settings=Video Options", "Mouse Sync Mode=Mouse Synchronisation" };

	static {
		for (int i = 0; i < W * H; i++)
			BACKGROUND[i] = (i % W * 255 / W) << 16 | (i / W * 255 / H) << 8 | 96;
	}

	final Socket socket;
	final DataInputStream in;
	final DataOutputStream out;
	final String peer;
	Cipher inCipher, outCipher;
	byte[] videoKey = new byte[16];
	int request;
	int[] shown;
	ServerSocket media;

	public static void main(String[] args) throws Exception {
		for (int i = 1; i + 1 < args.length; i += 2) {
			if (args[i].equals("-u"))
				user = args[i + 1];
			else if (args[i].equals("-p"))
				password = args[i + 1];
			else if (args[i].equals("-k"))
				keyFile = new File(args[i + 1]);
		}
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		rsa = gen.generateKeyPair();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		log("listening on " + server.getLocalSocketAddress() + (user == null ? ", any login" : ", login " + user));
		while (true) {
			CN8000Device device = new CN8000Device(server.accept());
			new Thread(device::session).start();
		}
	}

	CN8000Device(Socket socket) throws IOException {
		this.socket = socket;
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		peer = socket.getRemoteSocketAddress().toString();
	}

	static void log(String s) {
		System.out.printf("%tT %s%n", LocalTime.now(), s);
	}

	static Cipher rc4(byte[] key, int mode) throws Exception {
		Cipher c = Cipher.getInstance("RC4");
		c.init(mode, new SecretKeySpec(key, "RC4"));
		return c;
	}

	byte[] read(int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	byte[] decrypt(int n) throws Exception {
		byte[] b = read(n);
		inCipher.update(b, 0, n, b, 0);
		return b;
	}

	synchronized void send(byte[] b) throws IOException {
		out.write(b);
		out.flush();
	}

	void session() {
		log(peer + " connected");
		try (socket) {
			if (login()) {
				new Thread(this::frames).start();
				commands();
			}
		} catch (Exception e) {
			log(peer + ": " + e);
		}
		synchronized (this) {
			request = -1;
			notifyAll();
		}
		try {
			if (media != null)
				media.close();
		} catch (IOException e) {
		}
		log(peer + " closed");
	}

	boolean login() throws Exception {
		send("RFB 009.123\n".getBytes());
		int version = Integer.parseInt(new String(read(12), 8, 3));
		List<byte[]> keys = new ArrayList<>();
		if (version == 123) {
			byte[] pub = rsa.getPublic().getEncoded();
			send(ByteBuffer.allocate(4 + pub.length).putInt(pub.length).put(pub).array());
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
			keys.add(c.doFinal(read(128)));
		} else if (keyFile != null) {
			for (String line : Files.readAllLines(keyFile.toPath()))
				if (!line.isBlank())
					keys.add(HexFormat.of().parseHex(line.trim()));
		}
		byte[] challenge = new byte[16];
		random.nextBytes(challenge);
		send(ByteBuffer.allocate(20).putInt(52).put(challenge).array());
		String name = new String(read(in.readUnsignedShort()), StandardCharsets.UTF_8);
		byte[] sealed = read(in.readUnsignedShort()), digest = read(16), pw = null, key = null;
		for (byte[] k : keys) {
			if (k.length < 5 || k.length > 128)
				continue;
			Cipher c = rc4(k, Cipher.DECRYPT_MODE);
			byte[] p = sealed.clone();
			c.update(p, 0, p.length, p, 0);
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update((byte) 0);
			md.update(p);
			if (MessageDigest.isEqual(md.digest(challenge), digest)) {
				inCipher = c;
				key = k;
				pw = p;
			}
		}
		if (key == null || user != null && !(user.equals(name) && password.equals(new String(pw)))) {
			log(peer + " version " + version + ": login refused (" + (key == null ? "no session key matches" : "user " + name) + ")");
			send(new byte[] { 0, 0, 0, 1 });
			return false;
		}
		if (name.length() > 32 || !name.matches("\\p{Print}*"))
			name = "user";
		log(peer + " version " + version + ": logged in as " + name);
		outCipher = rc4(key, Cipher.ENCRYPT_MODE);
		random.nextBytes(videoKey);
		media = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ByteBuffer b = ByteBuffer.allocate(28).putInt(0xFF0100).putInt(media.getLocalPort());
		if (version == 812)
			b.putInt(0);
		b.put(outCipher.update(videoKey));
		send(Arrays.copyOf(b.array(), b.position()));
		new Thread(this::media).start();
		if (in.read() != 0x10)
			throw new IOException("no client init");
		byte[] title = "test device".getBytes();
		b = ByteBuffer.allocate(24 + title.length).putShort((short) W).putShort((short) H).put(new byte[] { 32, 24, 0, 1 });
		b.putShort((short) 255).putShort((short) 255).putShort((short) 255).put(new byte[] { 16, 8, 0, 0, 0, 0 });
		send(b.putInt(title.length).put(title).array());
		ByteArrayOutputStream users = new ByteArrayOutputStream();
		users.write(new byte[] { (byte) 0xCA, 1, 0, (byte) name.length() });
		users.write(name.getBytes());
		users.write(new byte[] { 2, 0, 8 });
		users.write("operator".getBytes());
		users.write(new byte[] { -1, (byte) 0xCF, 2, 0, 0 });
		send(users.toByteArray());
		status(false);
		return true;
	}

	/** Device status (D6 type 7): virtual media supported, mounted or not, full access. */
	void status(boolean mounted) throws IOException {
		send(new byte[] { (byte) 0xD6, 0, 0, 0, 7, 0, 0, 0, 10, 0, 0, 1, (byte) (mounted ? 1 : 0), 0, 0, 0, 0, 0, 2 });
	}

	/** Answers the language request (D6 channel 11) with this device's wording of some viewer texts (D6 type 12). */
	void language(int code) throws IOException {
		byte[] t = String.join("\n", LANGUAGE).getBytes(StandardCharsets.UTF_8);
		log(peer + " language " + code + ": " + LANGUAGE.length + " texts sent");
		send(ByteBuffer.allocate(9 + t.length).put((byte) 0xD6).putInt(12).putInt(t.length).put(t).array());
	}

	void commands() throws Exception {
		while (true) {
			int type = in.read();
			byte[] b;
			switch (type) {
			case 0x00:
				read(19);
				log(peer + " pixel format set");
				break;
			case 0x02:
				read(1);
				b = read(in.readUnsignedShort() * 4);
				log(peer + " encodings " + HexFormat.of().formatHex(b));
				break;
			case 0x03:
				b = read(9);
				synchronized (this) {
					request = Math.max(request, b[0] == 0 ? 2 : 1);
					notifyAll();
				}
				break;
			case 0x05:
				b = decrypt(5);
				log(peer + " mouse buttons " + b[0] + " at " + ((b[1] & 255) << 8 | b[2] & 255) + "," + ((b[3] & 255) << 8 | b[4] & 255));
				break;
			case 0xD3:
				b = decrypt(3);
				int code = (b[1] & 255) << 8 | b[2] & 255;
				log(peer + (b[0] == 3 ? " all keys released" : " key " + new String[] { "up", "down", "repeat" }[b[0]] + " 0x" + Integer.toHexString(code) + " " + keyName(code)));
				break;
			case 0xD0:
				b = read(3);
				log(peer + " sync " + b[0] + " value " + ((b[2] & 255) << 8 | b[1] & 255));
				break;
			case 0xCB:
				read(3);
				log(peer + " mouse calibrate");
				break;
			case 0xC9:
				b = decrypt(3);
				userCommand(b[0], decrypt((b[1] & 255) << 8 | b[2] & 255));
				break;
			case 0xD6:
				int channel = in.readInt();
				b = read(in.readInt());
				if (channel < 0)
					inCipher.update(b, 0, b.length, b, 0);
				log(peer + " data channel " + (channel & 0x7FFFFFFF) + ": " + HexFormat.of().formatHex(b));
				if ((channel & 0x7FFFFFFF) == 11)
					language(b[0]);
				break;
			case 0xFF:
				read(3);
				log(peer + " stop");
				break;
			case -1:
				return;
			default:
				throw new IOException("unknown message " + type);
			}
		}
	}

	void userCommand(int cmd, byte[] d) throws Exception {
		if (d.length < 2) {
			log(peer + " user command " + cmd + (cmd == 8 ? " (media started)" : ""));
			if (cmd == 8)
				status(true);
			return;
		}
		int n = d[1] & 255;
		String text = new String(d, 2 + n, d.length - 2 - n, StandardCharsets.UTF_16LE);
		log(peer + " user command " + cmd + " from user " + d[0] + " to " + HexFormat.of().formatHex(d, 2, 2 + n) + (text.isEmpty() ? "" : ": " + text));
		if (cmd != 0 && (cmd < 3 || cmd > 6))
			return;
		byte[] t = cmd == 0 ? ("echo: " + text).getBytes(StandardCharsets.UTF_16LE) : new byte[0];
		byte[] e = ByteBuffer.allocate(6 + t.length).put((byte) 0xC9).put((byte) cmd).putShort((short) (2 + t.length)).put((byte) (cmd == 0 ? 2 : d[0])).put((byte) 0).put(t).array();
		synchronized (this) {
			outCipher.update(e, 1, e.length - 1, e, 1);
			send(e);
		}
	}

	static String keyName(int c) {
		if (c >= 0x04 && c <= 0x1D)
			return String.valueOf((char) ('A' + c - 4));
		if (c >= 0x1E && c <= 0x27)
			return String.valueOf((c - 0x1D) % 10);
		if (c >= 0x3A && c <= 0x45)
			return "F" + (c - 0x39);
		if (c >= 0x28 && c <= 0x2C)
			return new String[] { "Enter", "Esc", "Backspace", "Tab", "Space" }[c - 0x28];
		if (c >= 0x4F && c <= 0x52)
			return new String[] { "Right", "Left", "Down", "Up" }[c - 0x4F];
		if (c >= 0xE0 && c <= 0xE7)
			return new String[] { "LCtrl", "LShift", "LAlt", "LWin", "RCtrl", "RShift", "RAlt", "RWin" }[c - 0xE0];
		return "";
	}

	static int[] picture() {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, W, H, BACKGROUND, 0, W);
		Graphics2D g = img.createGraphics();
		long t = System.currentTimeMillis();
		g.setColor(Color.getHSBColor(t / 1000 % 12 / 12f, 1f, 1f));
		g.fillRect(352, 304, 320, 96);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 64));
		g.drawString(String.format("%tT", LocalTime.now()), 368, 376);
		g.setColor(Color.WHITE);
		g.fillRect((int) (t / 10 % (W - 64)), 560, 64, 64);
		g.dispose();
		return img.getRGB(0, 0, W, H, null, 0, W);
	}

	void frames() {
		try {
			while (true) {
				int kind;
				synchronized (this) {
					while (request == 0)
						wait();
					kind = request;
					request = 0;
				}
				if (kind < 0)
					return;
				do
					Thread.sleep(kind == 2 ? 0 : 100);
				while (!frame(picture(), kind == 2));
			}
		} catch (Exception e) {
			if (!socket.isClosed())
				log(peer + " frames: " + e);
		}
	}

	boolean frame(int[] px, boolean full) throws Exception {
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		int n = 0;
		for (int by = 0; by < H / 16; by++)
			for (int bx = 0; bx < W / 16; bx++) {
				boolean changed = full || shown == null;
				for (int i = 0; i < 256 && !changed; i++)
					changed = px[(by * 16 + i / 16) * W + bx * 16 + i % 16] != shown[(by * 16 + i / 16) * W + bx * 16 + i % 16];
				if (!changed)
					continue;
				n++;
				blocks.write(bx);
				blocks.write(by);
				for (int i = 0; i < 256; i++) {
					int p = px[(by * 16 + i / 16) * W + bx * 16 + i % 16], r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
					double y = 0.298738 * r + 0.587422 * g + 0.113841 * b;
					blocks.write((int) Math.round(y));
					blocks.write(clamp(128 + (b - y) / 2.015625));
					blocks.write(clamp(128 + (r - y) / 1.597656));
				}
			}
		if (n == 0)
			return false;
		shown = px;
		byte[] data = blocks.toByteArray();
		int len = 8 + data.length;
		ByteBuffer msg = ByteBuffer.allocate(20 + len).put(new byte[] { 0, 0, 0, 1, 0, 0, 0, 0 }).putShort((short) W).putShort((short) H);
		msg.putInt(21).putInt(len).putInt(n).putInt(0).put(data);
		byte[] a = msg.array();
		rc4(videoKey, Cipher.ENCRYPT_MODE).doFinal(a, 28, data.length & ~15, a, 28);
		send(a);
		return true;
	}

	static int clamp(double v) {
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	void media() {
		while (!media.isClosed()) {
			try (Socket s = media.accept()) {
				DataInputStream vin = new DataInputStream(s.getInputStream());
				DataOutputStream vout = new DataOutputStream(s.getOutputStream());
				vout.writeInt(0);
				byte[] p = new byte[vin.readInt()];
				vin.readFully(p);
				ByteBuffer list = ByteBuffer.wrap(p);
				int disks = p[9] & 255;
				for (int i = 0; i < disks; i++)
					log(peer + " media disk " + list.getShort(10 + 16 * i + 12) + ": " + list.getInt(10 + 16 * i) + " sectors of " + list.getInt(10 + 16 * i + 4)
							+ " bytes, mode " + list.getInt(10 + 16 * i + 8) + ", tag " + list.getShort(10 + 16 * i + 14));
				if (disks > 0)
					vout.write(ByteBuffer.allocate(23).putInt(19).putShort((short) 0).putShort((short) 2).position(13).putShort(list.getShort(22)).putInt(0).putInt(1).array());
				while (true) {
					p = new byte[vin.readInt()];
					vin.readFully(p);
					if (p[3] != 4)
						break;
					log(peer + " media sector 0 of disk " + p[10] + ": " + (p.length - 11) + " bytes, " + HexFormat.of().formatHex(p, 11, Math.min(p.length, 27)) + "...");
				}
				log(peer + " media closed");
				status(false);
			} catch (Exception e) {
				if (!media.isClosed())
					log(peer + " media: " + e);
			}
		}
	}
}
