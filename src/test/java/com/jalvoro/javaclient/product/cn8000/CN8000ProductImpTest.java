package com.jalvoro.javaclient.product.cn8000;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aten.Macro.MacroRecord;
import aten.Macro.MacroRecordV2;
import aten.utils.Data.DataConversion;
import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.CommandChannel;
import com.jalvoro.javaclient.KeyEventRecord;
import com.jalvoro.javaclient.Localizer;
import com.jalvoro.javaclient.PacketData;
import com.jalvoro.javaclient.Product;
import com.jalvoro.javaclient.ServerInfo;
import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CN8000ProductImpTest {

	static final byte[] KEY = "session-rc4-key!".getBytes();
	static final byte[] VIDEO_KEY = "video-rc4-key-16".getBytes();

	ServerSocket server;
	Socket dev;
	DataInputStream in;
	DataOutputStream out;
	Cipher fromClient, toClient;
	RecordingScreen screen = new RecordingScreen(32, 16);
	Product product;

	/**
	 * Agent login (connect mode 2, user id 7), as far as handleEvent's yes; authParam is the media port,
	 * or -1 for a device that asks no authentication (auth type 1) and so gives no video key.
	 */
	void login(int authParam) throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		AppContext ctx = AppContext.forTarget(801);
		product = ctx.createProductInfo(201).createProduct(801);
		((CN8000ProductImp) product).setProductType(1);
		product.setScreenHandler(screen);
		CommandChannel chan = ctx.getCommandChannel();
		chan.setParams(new String[] {"ServPt=" + server.getLocalPort(), "Username=u", "Host=127.0.0.1", "ConnID=c0nn",
			"R1Flag=1", "PublicKey=" + DataConversion.bytesToHex("admin".getBytes()), "PrivateKey=" + DataConversion.bytesToHex(KEY)});
		CompletableFuture<Boolean> login = CompletableFuture.supplyAsync(() -> product.handleEvent(chan));
		dev = server.accept();
		dev.setSoTimeout(5000);
		in = new DataInputStream(dev.getInputStream());
		out = new DataOutputStream(dev.getOutputStream());
		fromClient = rc4(Cipher.DECRYPT_MODE, KEY);
		toClient = rc4(Cipher.ENCRYPT_MODE, KEY);
		out.write("RFB 009.456\n".getBytes());
		assertEquals("RFB 009.456\n", new String(read(12)));
		if (authParam < 0) {
			out.writeInt(1);
		} else {
			byte[] challenge = "0123456789abcdef".getBytes();
			out.writeInt(52);
			out.write(challenge);
			assertEquals("admin", new String(read(in.readUnsignedShort())));
			byte[] password = fromClient.update(read(in.readUnsignedShort()));
			assertEquals("c0nn", new String(password));
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update((byte) 0);
			md5.update(password);
			assertArrayEquals(md5.digest(challenge), read(16));
			out.writeInt(0x80 << 16 | 7 << 8);
			out.writeInt(authParam);
			out.write(toClient.update(VIDEO_KEY));
		}
		assertEquals(0x10, in.read());
		out.write(new byte[] {0, 32, 0, 16, 32, 24, 0, 1, 0, -1, 0, -1, 0, -1, 16, 8, 0, 60, 0, 0, 0, 0, 0, 0});
		assertArrayEquals(new byte[] {2, 0, 0, 1, 0, 0, 0, 21}, read(8));
		read(20);
		assertArrayEquals(new byte[] {(byte) 0xD6, 0, 0, 0, 11, 0, 0, 0, 1, 0}, read(10));
		assertTrue(login.get(5, TimeUnit.SECONDS));
	}

	@AfterEach
	void stop() throws Exception {
		product.stop();
		assertEquals("closed", screen.await("closed"));
		dev.close();
		server.close();
	}

	/** Video start, a 16x16 block drawn from an encoding-21 rectangle, a key, and the mouse with its wheel. */
	@Test
	void drawsARectangleAndSendsInput() throws Exception {
		login(0);
		drawBlock(true);
		assertEquals(0x252525, screen.rgb(21, 2));
		assertEquals(0, screen.rgb(15, 15));

		product.handleRequest(401, KeyEvent.VK_A);
		assertArrayEquals(new byte[] {(byte) 0xD3, 1, 0, 4}, decrypt(4));
		JPanel panel = new JPanel();
		product.handleMouse(new MouseEvent(panel, 501, 0, MouseEvent.BUTTON1_MASK, 300, 2, 1, false), 0, 0, 0);
		assertArrayEquals(new byte[] {5, 1, 1, 44, 0, 2}, decrypt(6));
		product.handleMouse(new MouseWheelEvent(panel, 507, 0, 0, 3, 4, 0, false, 0, 1, 1), 0, 0, 0);
		assertArrayEquals(new byte[] {5, 16, 0, 3, 0, 4}, decrypt(6));
		product.handleMouse(new MouseEvent(panel, 503, 0, 0, 5, 6, 0, false), 0, 0, 0);
		assertArrayEquals(new byte[] {5, 0, 0, 5, 0, 6}, decrypt(6));
	}

	/** A device that asks no authentication has no video key: its rectangles come plain and are drawn. */
	@Test
	void drawsPlainRectanglesAfterALoginWithoutAuthentication() throws Exception {
		login(-1);
		drawBlock(false);
	}

	/** Starts the video and sends one encoding-21 rectangle with a 16x16 block at x 16, RC4 with the video key if encrypted. */
	void drawBlock(boolean encrypted) throws Exception {
		product.setMousePosition(null);
		assertArrayEquals(new byte[] {3, 0, 0, 0, 0, 0, 0, 32, 0, 16}, read(10));
		read(8);
		byte[] rect = new byte[8 + 2 + 768];
		rect[3] = 1;
		rect[8] = 1;
		for (int i = 0; i < 256; i++) {
			rect[10 + i * 3] = (byte) i;
			rect[11 + i * 3] = rect[12 + i * 3] = (byte) 128;
		}
		rect[11] = 0;
		rect[12] = (byte) 255;
		if (encrypted) {
			rc4(Cipher.ENCRYPT_MODE, VIDEO_KEY).doFinal(rect, 8, 768, rect, 8);
		}
		out.write(new byte[] {0, 0, 0, 1, 0, 60, 0, 0, 0, 32, 0, 16, 0, 0, 0, 21, 0, 0, 3, 10});
		out.write(rect);
		assertArrayEquals(new byte[] {3, 0, 0, 0, 0, 0, 0, 32, 0, 16}, read(10));
		assertEquals("update 0,0,32,16", screen.await("update"));
		assertEquals(0xCB0000, screen.rgb(16, 0));
	}

	/** The user list, a chat line and a KVM lock from the device, and a chat line to one user. */
	@Test
	void messageBoardListsUsersAndCarriesChat() throws Exception {
		login(0);
		out.write(new byte[] {(byte) 0xCA, 7, 0, 2, 'm', 'e', 3, 2, 3, 'b', 'o', 'b', -1});
		PacketData list = screen.awaitEvent();
		assertEquals(1, list.type);
		assertEquals(3, list.items.size());
		ServerInfo bob = (ServerInfo) list.items.get(2);
		assertTrue(bob.isSelected() && ((ServerInfo) list.items.get(1)).isType4());
		assertEquals("region 6 2", screen.await("region 6"));
		out.write(0xC9);
		out.write(toClient.update(new byte[] {0, 0, 6, 3, 0, 'h', 0, 'i', 0}));
		PacketData chat = screen.awaitEvent();
		assertEquals("bob:\r\nhi", chat.name);
		out.write(0xC9);
		out.write(toClient.update(new byte[] {3, 0, 2, 7, 0}));
		PacketData lock = screen.awaitEvent();
		assertTrue(lock.type == 4 && lock.rows == 7 && lock.server.isSelected());

		PacketData say = new PacketData();
		say.type = 2;
		say.rows = 7;
		say.args = new Object[] {bob};
		say.name = "yo";
		product.handleKey(say);
		assertArrayEquals(new byte[] {(byte) 0xC9, 0, 0, 7, 7, 1, 3, 'y', 0, 'o', 0}, decrypt(11));
	}

	/** A session's macro record for the server carries its keys, and they read back. */
	@Test
	void macroKeysReachTheServerRecord() throws Exception {
		login(0);
		MacroRecord macro = new MacroRecord("m");
		KeyEventRecord key = new KeyEventRecord();
		key.keyCode = KeyEvent.VK_F5;
		key.keyLocation = KeyEvent.KEY_LOCATION_STANDARD;
		key.kind = 32769;
		macro.getData().add(key);
		MacroRecordV2 sent = new MacroRecordV2();
		sent.setMacro(macro);
		MacroRecordV2 back = new MacroRecordV2();
		back.deserialize(sent.serialize(), new int[1], false);
		assertEquals("F5", back.getMacro().getDataString());
	}

	/** The language table the device sends (type 12) gives the session's viewer texts their wording there. */
	@Test
	void languageTableWordsTheSessionsTexts() throws Exception {
		login(0);
		byte[] table = "Auto Hide=Hide by itself\nManual=By hand".getBytes("UTF-8");
		out.write(ByteBuffer.allocate(9 + table.length).put((byte) 0xD6).putInt(12).putInt(table.length).put(table).array());
		out.write(new byte[] {(byte) 0xD6, 0, 0, 0, 4, 0, 0, 0, 1, 0});
		screen.await("region 4");
		assertEquals("Hide by itself", Localizer.forSession(801).translate("Auto Hide"));
		assertEquals("Automatic", Localizer.forSession(801).translate("Automatic"));
	}

	/** Virtual media on the port from the login reply: the disk list, then one sector read served from the image. */
	@Test
	void virtualMediaServesSectorsOfAnImage(@TempDir File dir) throws Exception {
		try (ServerSocket media = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			media.setSoTimeout(5000);
			login(media.getLocalPort());
			File image = new File(dir, "disk.img");
			byte[] content = new byte[1024];
			Arrays.fill(content, 512, 1024, (byte) 0x5A);
			Files.write(image.toPath(), content);
			VMData disk = new VMData();
			disk.path = image.getPath();
			disk.mode = 1;
			VMDataStruct start = new VMDataStruct();
			start.vmlist = Arrays.asList(disk);
			CompletableFuture<Integer> started = CompletableFuture.supplyAsync(() -> product.handleData(1, start));
			try (Socket vm = media.accept()) {
				vm.setSoTimeout(5000);
				DataInputStream vin = new DataInputStream(vm.getInputStream());
				DataOutputStream vout = new DataOutputStream(vm.getOutputStream());
				vout.writeInt(0);
				assertArrayEquals(new byte[] {(byte) 0xC9, 8, 0, 0}, decrypt(4));
				byte[] list = new byte[30];
				vin.readFully(list);
				assertArrayEquals(new byte[] {0, 0, 0, 26, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 0, 16}, list);
				assertEquals(0, started.get(5, TimeUnit.SECONDS));
				vout.writeInt(19);
				vout.write(new byte[] {0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1});
				assertEquals(11 + 512, vin.readInt());
				byte[] reply = new byte[11 + 512];
				vin.readFully(reply);
				assertArrayEquals(new byte[] {0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(reply, 11));
				assertArrayEquals(Arrays.copyOfRange(content, 512, 1024), Arrays.copyOfRange(reply, 11, 523));
				product.handleData(2, null);
				assertArrayEquals(new byte[] {0, 0, 0, 9, 0, 0, 0, 1, 0, 0, 0, 0, 0}, Arrays.copyOf(vin.readAllBytes(), 13));
			}
		}
	}

	byte[] decrypt(int len) throws Exception {
		byte[] b = read(len);
		System.arraycopy(fromClient.update(b, 1, len - 1), 0, b, 1, len - 1);
		return b;
	}

	byte[] read(int len) throws Exception {
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	static Cipher rc4(int mode, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("RC4");
		c.init(mode, new SecretKeySpec(key, "RC4"));
		return c;
	}
}
