package com.jalvoro.javaclient.product.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aten.utils.Data.DataConversion;
import com.jalvoro.javaclient.AppContext;
import com.jalvoro.javaclient.Command;
import com.jalvoro.javaclient.CommandChannel;
import com.jalvoro.javaclient.PacketData;
import com.jalvoro.javaclient.Product;
import com.jalvoro.javaclient.ServerInfo;
import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;
import com.jalvoro.javaclient.product.cn8000.RecordingScreen;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.JPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KNProductImpTest {

	ServerSocket server;
	Socket dev;
	DataInputStream in;
	OutputStream out;
	RecordingScreen screen = new RecordingScreen(32, 16);
	Product product;

	/** Agent login (connect mode 3): the login request, then the device's accepting status. */
	@BeforeEach
	void login() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		AppContext ctx = AppContext.forTarget(802);
		product = ctx.createProductInfo(5).createProduct(802);
		product.setScreenHandler(screen);
		ctx.getProductInfo().putSetting(2009, 1);
		CommandChannel chan = ctx.getCommandChannel();
		String key = DataConversion.bytesToHex(new byte[256]);
		chan.setParams(new String[] {"ConnID=c0nn", "ServPt=" + server.getLocalPort(), "Username=u", "Host=127.0.0.1",
			"PrivateKey=" + key, "PublicKey=" + key});
		CompletableFuture<Boolean> login = CompletableFuture.supplyAsync(() -> product.handleEvent(chan));
		dev = server.accept();
		dev.setSoTimeout(5000);
		in = new DataInputStream(dev.getInputStream());
		out = dev.getOutputStream();
		byte[] request = read(21);
		assertArrayEquals(new byte[] {19, 0, 0, 10, 3, 1, 'u', 4}, Arrays.copyOf(request, 8));
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, -1, -1, -1, -1}, Arrays.copyOfRange(request, 12, 21));
		byte[] status = new byte[276];
		status[0] = 18;
		status[1] = 1;
		status[3] = 10;
		status[4] = 1;
		status[7] = 0x3C;
		out.write(status);
		assertTrue(login.get(5, TimeUnit.SECONDS));
		assertArrayEquals(new byte[] {6, 0, 0, 7, 8, 0, 0, 0}, read(8), "virtual media ready");
	}

	@AfterEach
	void stop() throws Exception {
		product.stop();
		assertEquals("closed", screen.await("closed"));
		dev.close();
		server.close();
	}

	/** Video status, a frame split over two packets, a small block, a key press and release, a mouse button. */
	@Test
	void drawsVideoAndSendsInput() throws Exception {
		out.write(new byte[] {2, 0x60, 32, 0, 16, 0, 0, 0, 0, 0, 60, 0, 0, 0});
		assertEquals("session 32x16", screen.await("session"));
		out.write(new byte[] {15, 0x44, 2, 0x12, 0x34, 0x56, 0x78, 0, 0, 0, 0, 2, 0, 1, 0, 0x11, 0x22, 0x33});
		out.write(new byte[] {3, 0x44, 4, 0x44, 0x55, 0x66});
		assertEquals("update 0,0,32,16", screen.await("update"));
		assertEquals(0x112233, screen.rgb(0, 0));
		assertEquals(0x445566, screen.rgb(1, 0));
		out.write(new byte[] {4, 0x30, 1, 0, (byte) 254, 0x77, 0x10, 0x20});
		assertEquals("update 16,0,16,16", screen.await("update"));
		assertEquals(0x771020, screen.rgb(31, 15));
		assertEquals(0, screen.rgb(15, 15));

		product.handleRequest(401, KeyEvent.VK_A);
		product.handleRequest(402, KeyEvent.VK_A);
		product.handleRequest(401, KeyEvent.VK_WINDOWS);
		product.handleRequest(402, KeyEvent.VK_WINDOWS);
		product.handleRequest(401, KeyEvent.VK_F13);
		product.handleRequest(402, KeyEvent.VK_F13);
		product.release();
		assertArrayEquals(new byte[] {5, 0x48, -86, 85, 1, 0, 4, 6, 0x48, -86, 85, 2, 0, -16, 4,
			5, 0x48, -86, 85, 1, 0, -29, 6, 0x48, -86, 85, 2, 0, -16, -29,
			5, 0x48, -86, 85, 1, 0, 0x68, 6, 0x48, -86, 85, 2, 0, -16, 0x68}, read(45));
		JPanel panel = new JPanel();
		product.handleMouse(new MouseEvent(panel, 501, 0, InputEvent.BUTTON1_DOWN_MASK, 3, 4, 1, false, 1), 0, 3, 4);
		product.handleMouse(new MouseEvent(panel, 502, 0, 0, 3, 4, 1, false, 1), 0, 3, 4);
		assertArrayEquals(new byte[] {3, 0x50, 0x42, 1, 1, 3, 0x50, 0x42, 0, -2}, read(10));
	}

	/** The user list, a chat line in two parts and a KVM lock from the device, and a chat line to one user. */
	@Test
	void messageBoardListsUsersAndCarriesChat() throws Exception {
		out.write(new byte[] {18, 0, 0, 4, 0, 10, 0, 12, 1, 7, 8, 2, 'm', 'e', 3, 2, 3, 'b', 'o', 'b'});
		PacketData list = screen.awaitEvent();
		assertEquals(2, list.items.size());
		ServerInfo bob = (ServerInfo) list.items.get(1);
		assertTrue(bob.isSelected() && ((ServerInfo) list.items.get(0)).isType4());
		out.write(new byte[] {14, 0, 0, 4, 0, 8, 0, 8, 7, 3, 0, 0, 0, 0, 0, 'h'});
		out.write(new byte[] {14, 0, 0, 4, 0, 8, 0, 8, 7, 3, 0, 0, 0, 0, 1, 'i'});
		assertEquals("bob:\r\nhi", screen.awaitEvent().name);
		out.write(new byte[] {9, 0, 0, 4, 0, 10, 0, 3, 4, 7, 1});
		PacketData lock = screen.awaitEvent();
		assertTrue(lock.type == 4 && lock.rows == 7 && lock.server.isSelected());

		PacketData say = new PacketData();
		say.type = 2;
		say.rows = 7;
		say.args = new Object[] {bob};
		say.name = "yo";
		product.handleKey(say);
		byte[] sent = read(17);
		assertArrayEquals(new byte[] {15, 0, 0, 4, 0, 8, 0, 9, 3, 7}, Arrays.copyOf(sent, 10));
		assertArrayEquals(new byte[] {1, 'y', 'o'}, Arrays.copyOfRange(sent, 14, 17));
	}

	/** The video status names the port (code 7, after the port code of code 6), which the snapshot is named after; audio goes to the player. */
	@Test
	void statusNamesThePortAndAudioReachesThePlayer() throws Exception {
		product.attachFrame(new JFrame("KN"));
		out.write(new byte[] {12, 0x60, 32, 0, 16, 0, 0, 0, 0, 0, 60, 0, 0, 0, 7, 0, 6, 0, 'w', 'e', 'b', '-', '0', '1'});
		out.write(new byte[] {8, 0, 0, 9, 0, 0, 0x12, 0x34, 0x12, 0x34});
		assertEquals("region 5 0", screen.await("region 5"));
		Command name = new Command();
		product.processCommand(11, name);
		assertEquals("[01-01-01-01] web-01", name.text);
	}

	/** Virtual media over the session: the client mounts an image, the device reads a sector of it, the client unmounts. */
	@Test
	void virtualMediaServesSectorsOverTheSession(@TempDir File dir) throws Exception {
		File image = new File(dir, "disk.img");
		byte[] content = new byte[1024];
		Arrays.fill(content, 512, 1024, (byte) 0x5A);
		Files.write(image.toPath(), content);
		VMData disk = new VMData();
		disk.path = image.getPath();
		VMDataStruct list = new VMDataStruct();
		list.vmlist = Arrays.asList(disk);
		product.handleData(1, list);
		assertArrayEquals(new byte[] {16, 0, 0, 7, 2, 0, 0, 0, 0, 0, 0, 2, 0, 0, 2, 0, 0, 0}, read(18));
		out.write(new byte[] {14, 0, 0, 7, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1});
		byte[] reply = read(2 + 14 + 512);
		assertArrayEquals(new byte[] {14, 2, 0, 7, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0}, Arrays.copyOf(reply, 16));
		assertArrayEquals(Arrays.copyOfRange(content, 512, 1024), Arrays.copyOfRange(reply, 16, 528));
		product.handleData(2, null);
		assertArrayEquals(new byte[] {6, 0, 0, 7, 0, 0, 0, 0}, read(8));
	}

	byte[] read(int len) throws Exception {
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}
}
