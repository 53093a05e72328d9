/*
 * Plain stand-in for the management server the agent (aten.CC2000Agent.CC2000Agent) logs in to.
 * TLS on the loopback address, port args[0] (9443); ports file args[1] (stubs/mgmtserver/ports.txt),
 * one port a line: "device | port | dongle id (16 chars) | connect mode | key mode | host | tcp port | model",
 * and for a blade port "| slots | key sequence" (slots "1,2,3;bob=1,2": user bob gets 1,2, the others
 * 1,2,3), and last "| disabled" for a disabled port; lines with the same device name form one
 * device. The keystore is made next to the ports file.
 * Frame, both ways: 1B 24 B2 B3, u16 (payload length + 2), 8A, cmd, payload. All numbers are
 * big-endian; str and block = u16 length + bytes. Agent commands carry clientId(2) slotId(2) first
 * (ids), except 0x0F. Replies are 0x80|cmd, each packet in its own write:
 *  00 hello ids addrLen(1) addr userLen(1) user -> 80: 00, sessionId(8) scanInterval(2) 0(6), str user
 *  0E ids mac(12 hex chars) -> 8E: 00 00;  11 -> 91: 00 str ppid slot(1);  07 -> 87: 00 slot(1)
 *  01 -> one 81 a port: 00, last(1), dongleId(16), block portId (1 byte: port number in
 *        its device), connectMode(1) keyMode(1), str host, u16 port, u16 vct(0), 3 x (str host, u16 port),
 *        str portName, str deviceName, block status(8; bit 0 of the last byte: port enabled), serverStatus(1),
 *        str model, str model, u16 connectMode, 4 x str "", str slots (""), and for a blade port str key sequence
 *  02 ids dongleId(16) -> 82: 00, block connId, block RSA modulus, block private exponent (at most
 *     128 bytes: the session's RC4 key, also appended in hex to keys.txt next to the ports file for
 *     the device stand-in, stubs/cn8000dev)
 *  03 -> 83 (00 00 gid uid mac(8) status(1) str addr str user) of every started agent to it and its
 *        own to the others; when it leaves, 04 (gid uid mac) to the others
 *  04 ids mac status -> 10 to all;  05 chat -> 05 to all;  0F slot -> 0F to all
 *  0A / 0C -> 8A / 8C: 00, u16 count, records (system / user macros; each without its trailing str)
 *  0B / 0D ids kind(0 add, 1 delete, 2 modify) record -> stored (an added id 0 gets a new id), relayed to all
 * Console lines: "refresh" / "logout" push 08 / 09 to every agent; "geometry X Y WIDTH HEIGHT" pushes
 * 06 (clientId(2) slotId(2) of that agent, 0(1), u16 x y width height) to every agent, which moves and
 * resizes its active viewer.
 */
package mgmtserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ManagementServer {
	static final List<Agent> agents = new ArrayList<>();
	static final List<String[]> ports = new ArrayList<>();
	static final List<List<byte[]>> macros = List.of(new ArrayList<>(), new ArrayList<>());
	static final SecureRandom random = new SecureRandom();
	static File keysFile;

	public static void main(String[] args) throws Exception {
		int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9443;
		File portsFile = new File(args.length > 1 ? args[1] : "stubs/mgmtserver/ports.txt").getAbsoluteFile();
		keysFile = new File(portsFile.getParentFile(), "keys.txt");
		for (String line : Files.readAllLines(portsFile.toPath(), UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] f = line.split("\\|");
				for (int i = 0; i < f.length; i++)
					f[i] = f[i].trim();
				ports.add(f);
			}
		}
		var server = sslContext(portsFile.getParentFile()).getServerSocketFactory().createServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
		log("listening on " + server.getLocalSocketAddress() + ", " + ports.size() + " ports from " + portsFile);
		Thread console = new Thread(ManagementServer::console);
		console.setDaemon(true);
		console.start();
		while (true)
			new Thread(new Agent(server.accept())).start();
	}

	static SSLContext sslContext(File dir) throws Exception {
		File keys = new File(dir, "mgmtserver.p12"), trust = new File(dir, "mgmttrust.p12");
		char[] pw = "changeit".toCharArray();
		if (!keys.exists()) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "mgmt",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", keys.getPath(),
					"-storepass", "changeit").inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
			trust.delete();
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, pw);
		}
		if (!trust.exists()) {
			KeyStore ts = KeyStore.getInstance("PKCS12");
			ts.load(null, pw);
			ts.setCertificateEntry("mgmt", store.getCertificate("mgmt"));
			try (OutputStream out = new FileOutputStream(trust)) {
				ts.store(out, pw);
			}
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		log("start the agent with -Djavax.net.ssl.trustStore=" + trust + " -Djavax.net.ssl.trustStorePassword=changeit");
		return ctx;
	}

	static void console() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().equals("refresh"))
					broadcast(0x08, new byte[0]);
				else if (line.trim().equals("logout"))
					broadcast(0x09, new byte[0]);
				else if (line.trim().matches("geometry( \\d+){4}")) {
					String[] g = line.trim().split(" ");
					for (Agent a : loggedIn())
						a.send(0x06, cat(a.ids, new byte[1], u16(Integer.parseInt(g[1])), u16(Integer.parseInt(g[2])), u16(Integer.parseInt(g[3])), u16(Integer.parseInt(g[4]))));
				} else if (!line.isBlank())
					log("console commands: refresh, logout, geometry X Y WIDTH HEIGHT");
			}
		} catch (IOException e) {
			log("console: " + e);
		}
	}

	static void log(String s) {
		System.out.printf("%tT %s%n", LocalTime.now(), s);
	}

	static List<Agent> loggedIn() {
		synchronized (agents) {
			return new ArrayList<>(agents);
		}
	}

	static void broadcast(int cmd, byte[] payload) {
		for (Agent a : loggedIn())
			a.send(cmd, payload);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] b : parts)
			o.writeBytes(b);
		return o.toByteArray();
	}

	static byte[] u16(int v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	static int u16(byte[] b, int off) {
		return ((b[off] & 255) << 8) | (b[off + 1] & 255);
	}

	static byte[] block(byte[] b) {
		return cat(u16(b.length), b);
	}

	static byte[] str(String s) {
		return block(s.getBytes(UTF_8));
	}

	static byte[] portRecord(int i, String user) {
		String[] f = ports.get(i);
		byte[] host = str(f[5]), tcp = u16(Integer.parseInt(f[6])), portNo = { 1 };
		for (int j = 0; j < i; j++)
			if (ports.get(j)[0].equals(f[0]))
				portNo[0]++;
		return cat(Arrays.copyOf(f[2].getBytes(UTF_8), 16),
				block(portNo), new byte[] { (byte) Integer.parseInt(f[3]), (byte) Integer.parseInt(f[4]) },
				host, tcp, u16(0), host, tcp, host, tcp, host, tcp, str(f[1]), str(f[0]), block(new byte[] { 0, 0, 0, 0, 0, 0, 0, (byte) (f[f.length - 1].equals("disabled") ? 0 : 1) }), new byte[1],
				str(f[7]), str(f[7]), u16(Integer.parseInt(f[3])), str(""), str(""), str(""), str(""),
				f.length > 9 ? cat(str(slots(f[8], user)), str(f[9])) : str(""));
	}

	/** "1,2,3;bob=1,2": the slots before the first ';', or those after "user=" for that user. */
	static String slots(String spec, String user) {
		String[] parts = spec.split(";");
		for (String part : parts)
			if (part.startsWith(user + "="))
				return part.substring(user.length() + 1);
		return parts[0];
	}

	static void storeMacro(List<byte[]> list, byte[] p) {
		synchronized (list) {
			int nameLen = u16(p, 7);
			byte[] rec = Arrays.copyOfRange(p, 5, 5 + 2 + 2 + nameLen + 2 + u16(p, 9 + nameLen) + 1);
			if (p[4] == 0 && u16(rec, 0) == 0) {
				int id = 0;
				for (byte[] r : list)
					id = Math.max(id, u16(r, 0));
				System.arraycopy(u16(id + 1), 0, rec, 0, 2);
				System.arraycopy(rec, 0, p, 5, 2);
			}
			list.removeIf(r -> u16(r, 0) == u16(rec, 0));
			if (p[4] != 1)
				list.add(rec);
			log("macro " + (p[4] == 0 ? "added" : p[4] == 1 ? "deleted" : "changed") + ", id " + u16(rec, 0));
		}
	}

	static class Agent implements Runnable {
		final Socket socket;
		OutputStream out;
		byte[] ids = new byte[4], mac = new byte[8];
		String user = "?", address = "";
		byte status = 1;
		boolean started;

		Agent(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try (socket) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = socket.getOutputStream();
				while (true) {
					byte[] head = new byte[8];
					in.readFully(head);
					if (head[0] != 0x1B || head[1] != 0x24 || head[2] != (byte) 0xB2 || head[3] != (byte) 0xB3 || head[6] != (byte) 0x8A)
						throw new IOException("bad frame header");
					byte[] p = new byte[u16(head, 4) - 2];
					in.readFully(p);
					handle(head[7] & 255, p);
				}
			} catch (Exception e) {
				log(this + " gone: " + e);
			}
			synchronized (agents) {
				agents.remove(this);
			}
			if (started)
				broadcast(0x04, cat(ids, mac));
		}

		public String toString() {
			return user + " (client " + u16(ids, 0) + ", slot " + u16(ids, 2) + ")";
		}

		synchronized void send(int cmd, byte[] p) {
			try {
				out.write(cat(new byte[] { 0x1B, 0x24, (byte) 0xB2, (byte) 0xB3 }, u16(p.length + 2), new byte[] { (byte) 0x8A, (byte) cmd }, p));
				out.flush();
			} catch (IOException e) {
				log("send to " + this + ": " + e);
			}
		}

		byte[] peerRecord() {
			return cat(new byte[2], ids, mac, new byte[] { status }, str(address), str(user));
		}

		void handle(int cmd, byte[] p) throws Exception {
			if (cmd != 0x00 && cmd != 0x07)
				log(this + ": command 0x" + Integer.toHexString(cmd) + ", " + p.length + " bytes");
			switch (cmd) {
			case 0x00:
				System.arraycopy(p, 0, ids, 0, 4);
				address = new String(p, 5, p[4] & 255, UTF_8);
				user = new String(p, 6 + (p[4] & 255), p[5 + (p[4] & 255)] & 255, UTF_8);
				synchronized (agents) {
					agents.add(this);
				}
				log("login of " + this + " from " + address);
				byte[] block = new byte[16];
				random.nextBytes(block);
				System.arraycopy(new byte[] { 0, 5, 0, 0, 0, 0, 0, 0 }, 0, block, 8, 8);
				send(0x80, cat(new byte[1], block, str(user)));
				break;
			case 0x0E:
				try {
					System.arraycopy(HexFormat.of().parseHex(new String(p, 4, 12, UTF_8)), 0, mac, 0, 6);
				} catch (RuntimeException e) {
					log("bad MAC text: " + e);
				}
				send(0x8E, new byte[2]);
				break;
			case 0x11:
				send(0x91, cat(new byte[1], str("pp" + socket.getPort()), new byte[] { ids[3] }));
				break;
			case 0x01:
				for (int i = 0; i < ports.size(); i++)
					send(0x81, cat(new byte[] { 0, (byte) (i == ports.size() - 1 ? 1 : 0) }, portRecord(i, user)));
				break;
			case 0x02:
				String dongle = new String(p, 4, 16, UTF_8).trim(), name = "(unknown dongle)";
				for (String[] f : ports)
					if (f[2].equals(dongle))
						name = f[0] + " / " + f[1];
				log("key request for port " + name + ", dongle " + dongle + ", from " + this);
				KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
				gen.initialize(1024);
				var pair = gen.generateKeyPair();
				byte[] connId = new byte[8];
				random.nextBytes(connId);
				byte[] key = ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent().toByteArray();
				key = Arrays.copyOfRange(key, Math.max(0, key.length - 128), key.length);
				Files.writeString(keysFile.toPath(), HexFormat.of().formatHex(key) + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				send(0x82, cat(new byte[1], block(HexFormat.of().formatHex(connId).getBytes(UTF_8)),
						block(((RSAPublicKey) pair.getPublic()).getModulus().toByteArray()), block(key)));
				break;
			case 0x03:
				started = true;
				for (Agent a : loggedIn()) {
					if (a.started) {
						send(0x83, a.peerRecord());
						if (a != this)
							a.send(0x83, peerRecord());
					}
				}
				break;
			case 0x04:
				status = p[12];
				broadcast(0x10, p);
				break;
			case 0x05:
			case 0x0F:
				broadcast(cmd, p);
				break;
			case 0x07:
				send(0x87, new byte[] { 0, ids[3] });
				break;
			case 0x0A:
			case 0x0C:
				List<byte[]> list = macros.get(cmd == 0x0A ? 0 : 1);
				synchronized (list) {
					send(cmd | 0x80, cat(new byte[1], u16(list.size()), cat(list.toArray(new byte[0][]))));
				}
				break;
			case 0x0B:
			case 0x0D:
				storeMacro(macros.get(cmd == 0x0B ? 0 : 1), p);
				broadcast(cmd, p);
				break;
			}
		}
	}
}
