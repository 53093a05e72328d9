package aten.CC2000Agent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import aten.AppState;
import aten.ByteUtil;
import aten.ViewerHost;
import aten.component.FrameManager;
import com.jalvoro.javaclient.ClientSession;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

public class AgentConnectionTest {

	@BeforeAll
	static void statusWindow() {
		CC2000Agent.frameManager = new FrameManager(0);
	}

	@AfterAll
	static void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** A TLS server context with a new key in dir, which the agent's connection trusts. */
	public static SSLContext serverTls(Path dir) throws Exception {
		Path keys = dir.resolve("server.p12");
		char[] pw = "changeit".toCharArray();
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
				"-alias", "s", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", keys.toString(),
				"-storepass", "changeit").start().waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(Files.newInputStream(keys), pw);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pw);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		System.setProperty("javax.net.ssl.trustStore", keys.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		return tls;
	}

	@Test
	@Timeout(30)
	void logsInListsDevicesAndPortsAndRequestsKeysForTheCurrentPort(@TempDir Path dir) throws Exception {
		SSLContext tls = serverTls(dir);
		Vector devices = DeviceClientManager.getInstance().getDeviceList();
		int before = devices.size();
		ClientSession.exitRequested.set(true);
		try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			AgentClient agent = AgentClient.getInstance("127.0.0.1#" + server.getLocalPort() + "#1#alice#2#0000000000000B01");
			try (SSLSocket s = (SSLSocket) server.accept()) {
				s.setSoTimeout(5000);
				s.startHandshake();
				agent.sendLocalAddress();
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				assertEquals("\0\1\0\2\t127.0.0.1\5alice", new String(next(in, 0), UTF_8));
				out.write(frame(0x80, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 5, 0, 0, 0, 0, 0, 0 }, str("bob")));
				next(in, 0x0E);
				out.write(frame(0x8E, new byte[2]));
				next(in, 0x11);
				assertEquals("\0\1\0\2" + "0".repeat(16), new String(next(in, 1), UTF_8));
				String[][] ports = { { "Rack-A", "web-01", "A01" }, { "Rack-A", "web-02", "A02" }, { "Rack-B", "db-01", "B01" } };
				for (int i = 0; i < 3; i++) {
					out.write(frame(0x81, new byte[] { 0, (byte) (i / 2) }, record(ports[i][0], ports[i][1], "0000000000000" + ports[i][2], 0)));
				}
				next(in, 3);
				assertEquals("\0\1\0\2" + "0000000000000B01", new String(next(in, 2), UTF_8));
			}
			assertEquals("bob", agent.getUserName());
			assertEquals(5, agent.sessionInfo.scanInterval.get());
			assertEquals(before + 2, devices.size());
			assertEquals("web-01 web-02", names(devices.get(before)));
			assertEquals("db-01", names(devices.get(before + 1)));
			// the host a KN device's port code is looked up on (findDongleIdByIp)
			assertEquals("127.0.0.1", ((DeviceSession2) devices.get(before)).getHostName());
			assertSame(devices.get(before + 1), DeviceClientManager.getInstance().getCurrentDevice());
			assertEquals("Loading port info...", status());
		} finally {
			CC2000Connection conn = AgentClient.getInstance().connection;
			AgentClient.getInstance().disconnect();
			conn.join(5000);
			ClientSession.exitRequested.set(false);
			DeviceClientManager.getInstance().cancel();
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	void portRecordFillsTheFieldsTheAgentReadsAndSlotsAreOptional() {
		byte[] rec = record("Rack-A", "web-01", "0000000000000A01", 2);
		AgentDevicePort port = new AgentDevicePort();
		int[] off = { 0 };
		port.parse(rec, off, rec.length);
		assertEquals(rec.length, off[0]);
		assertEquals("0000000000000A01", new String(port.dongleId, UTF_8));
		assertArrayEquals(port.dongleId, port.toDevicePort().dongleId);
		assertArrayEquals(new byte[] { 3, 1, 0, 0, 0, 0, 0, 0 }, port.portId);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, new byte[] { port.typeCode[0], port.mode[0], port.subType[0], port.status[0] });
		assertEquals("127.0.0.1:9001 127.0.0.1:9002 127.0.0.1:9003 localhost:9004",
				port.ipText + ":" + ByteUtil.readShort(port.flags, 0) + " " + port.deviceIp + ":" + ByteUtil.readShort(port.rawLength, 0)
						+ " " + port.maskText + ":" + ByteUtil.readShort(port.reserved, 0) + " " + port.reservedText + ":" + ByteUtil.readShort(port.trailer, 0));
		assertEquals("web-01|Rack-A|KVM-16|info|extra|1,3|151,111|127.0.0.1",
				String.join("|", port.portName, port.deviceName, port.optionalText, port.infoText, port.extraText, port.slotText, port.bladeId, port.hostName));
		assertArrayEquals(new byte[] { 3, 2, 1, 0, 0, 0, 0, 0 }, port.statusBytes);
		assertEquals(7, port.deviceType);

		AgentDevicePort noSlots = new AgentDevicePort();
		off[0] = 0;
		noSlots.parse(rec, off, rec.length - 14);
		assertEquals(rec.length - 14, off[0]);
		assertEquals("null null", noSlots.slotText + " " + noSlots.bladeId);
	}

	/**
	 * A serial port opens with the state its record's status gives (bit 0), carried by the launch
	 * file, and with the port label as the launch file has it (hidden), so it covers no toolbar button.
	 */
	@Test
	@Timeout(20)
	void serialPortOpensWithTheStateFromItsRecord() throws Exception {
		byte[] rec = record("Rack-S", "tty-01", "0000000000000S01", 1);
		rec[20] = 101;
		DeviceClientManager.getInstance().parseDevice(rec, new int[1], rec.length);
		AgentPaths.ensureInitialized();
		try {
			assertEquals(0, DeviceClientManager.getInstance().connectByDongleId("0000000000000S01".getBytes(UTF_8), null));
			assertEquals(1, AppState.portState);
			assertFalse(AppState.portLabel.isVisible());
		} finally {
			ViewerHost.viewer.stop();
			AppState.portState = 0;
			DeviceClientManager.getInstance().cancel();
		}
	}

	@Test
	void framingSkipsGarbageJoinsSplitPacketsAndEndOfStreamIsLost() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CC2000Connection conn = new CC2000Connection("127.0.0.1", "" + peer.getLocalPort());
			byte[] macFailed = frame(0x8E, new byte[] { 1, 0 }), denied = frame(0x8E, new byte[] { 0, 1 });
			byte[] badMarker = { 0x1b, 0x24, (byte) 0xb2, (byte) 0xb3, 0, 4, 0 };
			Queue<byte[]> reads = new ArrayDeque<>(List.of(cat(badMarker, macFailed, Arrays.copyOf(denied, 9)),
					Arrays.copyOfRange(denied, 9, denied.length)));
			conn.inStream = new BufferedInputStream(new InputStream() {
				public int read() {
					return -1;
				}

				public int read(byte[] b, int off, int len) {
					byte[] r = reads.poll();
					if (r == null) {
						return -1;
					}
					System.arraycopy(r, 0, b, off, r.length);
					return r.length;
				}
			});
			conn.pollInput();
			assertEquals("MAC Filter failed.", status());
			conn.pollInput();
			assertEquals("Access denied.", status());
			assertThrows(IOException.class, conn::pollInput);
			conn.close();
		}
	}

	private static String status() {
		return ((JLabel) CC2000Agent.frameManager.getMainFrame().getContentPane().getComponent(0)).getText();
	}

	private static String names(Object device) {
		return (String) ((DeviceSession2) device).getBindings().stream()
				.map(b -> ((PortBinding) b).getPort().portName).collect(Collectors.joining(" "));
	}

	/** Reads the agent's next frame, skipping keep-alives, and returns its payload. */
	private static byte[] next(DataInputStream in, int cmd) throws IOException {
		byte[] head = new byte[8];
		do {
			in.readFully(head);
			assertEquals("1b24b2b38a", String.format("%02x%02x%02x%02x%02x", head[0], head[1], head[2], head[3], head[6]));
			head = Arrays.copyOf(head, 8 + ByteUtil.readShort(head, 4) - 2);
			in.readFully(head, 8, head.length - 8);
		} while (head[7] == 7);
		assertEquals(cmd, head[7]);
		return Arrays.copyOfRange(head, 8, head.length);
	}

	private static byte[] frame(int cmd, byte[]... parts) {
		byte[] p = cat(parts);
		return cat(new byte[] { 0x1b, 0x24, (byte) 0xb2, (byte) 0xb3, (byte) ((p.length + 2) >> 8), (byte) (p.length + 2), (byte) 0x8a, (byte) cmd }, p);
	}

	/** A port record as the server sends it in 0x81; mode = key mode (0: ask for keys). */
	private static byte[] record(String device, String port, String dongle, int mode) {
		return cat(dongle.getBytes(UTF_8), new byte[] { 0, 2, 3, 1, 1, (byte) mode },
				str("127.0.0.1"), new byte[] { 0x23, 0x29, 0, 3 }, str("127.0.0.1"), new byte[] { 0x23, 0x2a },
				str("127.0.0.1"), new byte[] { 0x23, 0x2b }, str("localhost"), new byte[] { 0x23, 0x2c },
				str(port), str(device), new byte[] { 0, 3, 1, 2, 3, 4 }, str("KVM-16"), str("KVM"), new byte[] { 0, 7 },
				str(""), str("info"), str("extra"), str(""), str("1,3"), str("151,111"));
	}

	private static byte[] str(String s) {
		byte[] b = s.getBytes(UTF_8);
		return cat(new byte[] { (byte) (b.length >> 8), (byte) b.length }, b);
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] b : parts) {
			o.writeBytes(b);
		}
		return o.toByteArray();
	}
}
