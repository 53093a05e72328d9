/*
 * A single-threaded NIO server that admits clients presenting a known session id and buffers what
 * they send. run waits on the selector. Each accept triggers a blocking handshake: it reads a
 * 4-byte magic and a 32-byte session id, finds the matching AuthParams in clientRoot.clients, and
 * replies with a length-prefixed text block. Only then is the channel registered for reads, whose
 * bytes feed a per-client MessageBuffer. Clients idle for over ten seconds are dropped when a
 * select returns nothing. selector, clientRoot and running must be set before run starts.
 */
package com.jalvoro.javaclient;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiClientServer implements Runnable {
	ServerSocket serverSocket=null;
	Selector selector = null;
	boolean running;
	/**
	 * Its clients list holds the entries that may connect. handshake matches against it, and
	 * removeClient and checkTimeouts remove from it.
	 */
	AuthParams clientRoot;
	
	public final boolean verbose = true;
	/**
	 * Maps each registered SocketChannel to its AuthParams and holds only clients that passed the
	 * handshake.
	 */
	LinkedHashMap channelClients =  new LinkedHashMap();
	/**
	 * One 64 KiB buffer and one byte array serve every client, since all reads happen one at a
	 * time on the run thread.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocateDirect(65536);
	private byte[] readBytes = new byte[65536];
	
	public static int headerMagic = -6;
	public static int protocolVersion = 1;
	
	void acceptClient(SelectionKey key) {
		try 
 		{			
			SocketChannel client = ((ServerSocketChannel) key.channel()).accept();
			
			System.out.println("New client connected.");
			
			// An accepted channel starts in blocking mode, so the handshake holds up the select
			// loop until 36 bytes or end-of-stream arrive.
			AuthParams destination = handshake(client);
			if (null != destination) {
				// Non-blocking mode must be set before register, which otherwise throws
				// IllegalBlockingModeException.
				client.configureBlocking(false);			
				client.register(selector, SelectionKey.OP_READ);
				destination.channel = client;
				destination.buffer = new MessageBuffer(destination.channel);
				channelClients.put(client,destination);
			}
		} catch (IOException ex) {
			Logger.getLogger(MultiClientServer.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	private void readFromClient(SelectionKey key) {
		SocketChannel client = (SocketChannel)key.channel();
		AuthParams destination = (AuthParams)channelClients.get(client);
		try {
			readBuffer.clear();
			int amountRead = client.read(readBuffer);
			if (destination != null) {
				readBuffer.flip();
				readBuffer.get(readBytes,0,amountRead);
				destination.buffer.append(readBytes,amountRead);
			}
			// checkTimeouts compares this timestamp against its ten-second limit.
			destination.lastActive = System.currentTimeMillis();
		} catch (IOException e) {			
			removeClient(destination);
			key.cancel();
		}		
	}
	
	/**
	 * Removal from clientRoot.clients is by identity rather than equals, and the channel is closed
	 * last.
	 */
	void removeClient(AuthParams client) {
		channelClients.remove(client.channel);
		System.out.println("Client logouted");		
		for (int i=0; i < clientRoot.clients.size(); i++) {
			AuthParams as = (AuthParams)clientRoot.clients.get(i);
			if (as == client) {
				clientRoot.clients.remove(as);
				break;
			}
		}		
		try {
			client.channel.close();
		} catch (IOException ex) {
			Logger.getLogger(MultiClientServer.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Runs only after a select that returns no keys, and removes at most one client per call. The
	 * break stops iteration over a list that has just shrunk. An entry whose lastActive is still 0
	 * is never timed out.
	 */
	void checkTimeouts() {
		for (int i=0; i < clientRoot.clients.size(); i++) {
			AuthParams as = (AuthParams)clientRoot.clients.get(i);
			if ((as.lastActive > 0) && (System.currentTimeMillis() - as.lastActive > 10000)) {
				System.out.println("client timeout.");
				removeClient(as);				
				break;
			}
		}		
	}
	
	public void run()
	{
		while (running)
		{
			int keysAdded = 0;
			try
			{
				// Waits at most 1000 ms, so while the server is idle, timeouts are checked about
				// once a second.
				keysAdded = selector.select(1000); // blocking I/O
			}
			catch (IOException ex)
			{
				continue;
			}
			if (keysAdded == 0)
			{
				checkTimeouts();								
				continue;
			}
			
			Set<SelectionKey> keys = selector.selectedKeys();
			Iterator i = keys.iterator();
			while (i.hasNext())
			{
				SelectionKey key = (SelectionKey) i.next();	
				// Removing the key from the selected set stops it being handled again after the
				// next select.
				i.remove();
				if (!key.isValid())
				{
					key.cancel();
					continue;
				}
				try
				{
					if (key.isAcceptable())
					{
						acceptClient(key);
					}
					if (key.isReadable())
					{
						readFromClient(key);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// An exception abandons the rest of this batch, which keys.clear then
					// discards. Those keys come back only if they are still ready at the next
					// select.
					break;
				}
			}
			keys.clear();
		}
	}
	
	private AuthParams handshake (SocketChannel client) throws IOException
	{
		ByteBuffer buf = ByteBuffer.allocateDirect(1024);
		// read magic(4)+sid(32)
		int count = 0;
		// Reads accumulate in buf until 36 bytes are in; end-of-stream stops the loop early.
		while (count < 36)
		{
			int res = client.read(buf);
			if (res < 0)
			{
				break;
			}
			count = count + res;
		}
		byte[] righeader = new byte[36];
		buf.flip();
		buf.get(righeader,0,36);
		int po = 0;
		int magic = DialogUtil.readInt(righeader,po);
		po = po + 4;
		// A wrong magic, or a session id that no entry equals, returns null without writing a
		// reply.
		if (magic != headerMagic)
		{
			return null;
		}
		String sid = DialogUtil.readString(righeader,po,32);
		AuthParams ret = null;
		for (int i=0; i < clientRoot.clients.size(); i++)
		{
			AuthParams as = (AuthParams)clientRoot.clients.get(i);
			if (as.sessionId.equals(sid))
			{
				ret = as;
				break;
			}
		}
		if (ret == null)
		{
			return null;
		}
		// length-prefixed fixed reply sent to the authenticated client
				String auth = "result=1"+'\n'+
							 "Host=10.0.90.230 ServPt=9000 Username=administrator Password=password"+'\n';
				byte[] data = auth.getBytes();
				// The 4-byte length and the text together must fit in 256 bytes.
				byte[] refData = new byte[256];
				po = 0;
				DialogUtil.putInt(refData,po,data.length);
				po = po + 4;
				System.arraycopy(data,0,refData,po,data.length);
				po = po + data.length;
				buf.clear();
				buf.put(refData,0,po);
				buf.flip();
				client.write(buf);

		// Setting lastActive here starts the ten-second idle clock at the handshake.
		ret.lastActive = System.currentTimeMillis();		
		return ret;
	}	
	/**
	 * Builds a root whose client list holds one entry with a random 32-character session id.
	 */
	public static void main(String[] args) {
		MultiClientServer server = new MultiClientServer();
		AuthParams props = new AuthParams();
		props.clients = new ArrayList();
		AuthParams prop = new AuthParams();
		prop.sessionId = DialogUtil.randomString(32);
		props.clients.add(prop);
	}
}
