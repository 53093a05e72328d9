/*
 * Keeps the known chat peers keyed by group and user ID, feeds login, update, logout, busy and
 * message frames into them, and mirrors each change to the attached message OSD. Outgoing messages
 * and status go through the agent client as command 5 and command 4 frames. A peer is stored only
 * while an OSD is attached, and sending reads the local MAC from the OSD's self user, so setOsd
 * must be called before peers are registered or messages sent.
 */
package aten.model;

import aten.ByteUtil;
import aten.CC2000Agent.AgentClient;
import aten.CC2000Agent.bytes.ByteKey;
import aten.component.MessageOSD;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PeerRegistry {
	
	private HashMap peers = new HashMap(); 
	
	private static PeerRegistry instance = null;
	
	private MessageOSD osd = null;
	
	public static boolean enabled = false;
	
	private PeerRegistry(){
		
	}
	
	/**
	 * Created lazily on first call; this method itself is not synchronized.
	 */
	public static PeerRegistry getInstance(){
		if (instance == null){
			instance = new PeerRegistry();
		}
		
		return instance;		
	}	
	
	/**
	 * Returns -1 for a key already present and 0 otherwise, even when no OSD is attached and the
	 * peer is therefore not stored.
	 */
	public int register(PeerMessage peer){
		ByteKey key = peer.toKey();
		if (peers.get(key)!= null)
			return -1;
			
		if (osd != null){
			peers.put(key, peer);
			
			byte[] groupID = AgentClient.getInstance().getClientIdBytes();
			byte[] userID = AgentClient.getInstance().getSlotIdBytes();
			
			byte[] gid = peer.getGroupId();
			byte[] uid = peer.getUserId();

			osd.addUser(peer);
			
			
			// The peer is the local user only when its user ID matches the slot ID bytes and its
			// group ID matches the client ID bytes.
			if ((userID[0] == uid[0])&&(userID[1] == uid[1]))
				if ((groupID[0] == gid[0])&&(groupID[1] == gid[1]))	{
					peer.setSelf(true);
					osd.updateUser(peer);
				}
		}		
		
		return 0;
	}
	
	public synchronized int handleLogin(byte[] frame, int[] off, int size){
		PeerMessage peer = new PeerMessage();
		peer.parseFull(frame, off);
		
		register(peer);
		return 0;
	}
	
	public synchronized int handleUpdate(byte[] frame, int[] off, int size){
		PeerMessage peer = new PeerMessage();
		peer.parseShort(frame, off);
		
		register(peer);
		return 0;
	}
	
	/**
	 * The MAC is read only to advance the position; removal uses the group and user IDs alone, and
	 * an unknown peer returns -1.
	 */
	public synchronized int handleLogout(byte[] frame, int[] off, int size){
		byte[] groupId = new byte[2];
		byte[] userId = new byte[2];
		byte[] macAddress = new byte[8];
		
		ByteUtil.readBytes(frame, off, groupId);
		ByteUtil.readBytes(frame, off, userId);	
		ByteUtil.readBytes(frame, off, macAddress);
		
		byte[] key = ByteUtil.concat(groupId, userId);
		ByteKey id = new ByteKey(key);
		
		Object obj = peers.get(id);
		if (obj == null)
			return -1;
		
		if (osd != null)							
			osd.removeUser(obj);	
		peers.remove(id);
		return 0;
	}
	
	public void setOsd(MessageOSD osd) {
		this.osd = osd;
	}
	
	/**
	 * A specific PeerMessage gets the message unless it is the local user; null or a plain
	 * PeerInfo, such as the all-users entry, sends to every stored peer that is not self, a group
	 * or busy.
	 */
	public void broadcast(PeerInfo peer, String msg){
		
		if (peer!= null && peer instanceof PeerMessage){
			if (!peer.isSelf())
				sendTo(peer, msg);
			return;
		}
		
		Set set = peers.entrySet();
		Iterator it = set.iterator();
		
		while (it.hasNext()){
			Map.Entry map = (Map.Entry)it.next();
			PeerInfo peerInfo = (PeerInfo)map.getValue();
			if (peerInfo.isSelf() || peerInfo.isGroup() || peerInfo.isBusy())
				continue;
			
			sendTo(peerInfo, msg);
		}		
	}
	
	private void sendTo(PeerInfo peer, String msg){
		if (peer == null)
			return;
		
		if (!(peer instanceof PeerMessage))
			return;
		
		// Frame layout: bytes 0–7 the local MAC, 8–9 target group ID, 10–11 target user ID, 12–19
		// target MAC, then the text from byte 20. A message adds its byte length plus 4 for the
		// prefix and 2 more.
		int len = 20;//8+2+2+8;
		if (msg != null)
			len += msg.getBytes().length + 4 + 2;
		
		byte[] frame = new byte[len];
		
		System.arraycopy(((PeerMessage)osd.getSelfUser()).getMacAddress(), 0, frame, 0, 8);		
		
		System.arraycopy(((PeerMessage)peer).getGroupId(), 0, frame, 8, 2);
		System.arraycopy(((PeerMessage)peer).getUserId(), 0, frame, 10, 2);
		System.arraycopy(((PeerMessage)peer).getMacAddress(), 0, frame, 12, 8);
		
		int[] offset = new int[1];
		offset[0] = 20;
		
		// The four-character prefix reserves space that is then overwritten with 0, 0, 0, 1 at
		// bytes 22–25.
		msg = "aaaa" + msg;
		ByteUtil.putString(frame, offset, msg);
		
		frame[22] = 0;
		frame[23] = 0;
		frame[24] = 0;
		frame[25] = 1;
		
		AgentClient.getInstance().sendCommand(5, frame);
	}
	
	/**
	 * Reads source ID, group ID, MAC, destination ID, command and a second MAC, 24 bytes in all,
	 * before the text.
	 */
	public void handleMessage(byte[] frame, int[] off, int len){
		byte[] src = new byte[2];
		byte[] grp = new byte[2];
		byte[] mac = new byte[8];
		byte[] dst = new byte[2];
		byte[] cmd = new byte[2];
		
		ByteUtil.readBytes(frame, off, src);
		ByteUtil.readBytes(frame, off, grp);
		ByteUtil.readBytes(frame, off, mac);
		ByteUtil.readBytes(frame, off, dst);
		ByteUtil.readBytes(frame, off, cmd);
		ByteUtil.readBytes(frame,off,mac);
		if (off[0] < 0 || off[0] + 6 > frame.length)
			return;
		// Four bytes two past the read position are forced to 'a', and the first four characters
		// of the text are then removed, mirroring the prefix that sendTo adds.
		frame[off[0] + 2] = 'a';
		frame[off[0] + 3] = 'a';
		frame[off[0] + 4] = 'a';
		frame[off[0] + 5] = 'a';
		String s = ByteUtil.readString(frame, off);
		if (s == null || s.length() < 4)
			return;
		// filter aaaa
		s = s.substring(4);
		
		// Messages are dropped while the local user is busy.
		if (osd.getSelfUser().isBusy())
			return;
		
		// The lookup key is the source bytes followed by the group bytes; an unmatched key passes
		// a null peer to showMessage.
		byte[] id = ByteUtil.concat(src, grp);		
		PeerInfo peer = (PeerInfo)peers.get(new ByteKey(id));		
		
		osd.showMessage(peer, s, 1);
	}
	
	/**
	 * Sends command 4 with the local MAC in bytes 0–7 and the status in byte 8.
	 */
	public void sendStatus(byte status){
		
		/*
		 * Protocol:
		 * 8 bytes mac
		 * 1 byte status
		 * 
		 */
		byte[] data = new byte[9];
		data[8] = status;
		System.arraycopy(((PeerMessage)osd.getSelfUser()).getMacAddress(), 0, data, 0, 8);
		
		
		
		AgentClient.getInstance().sendCommand(4, data);
	}	
	
	public void handleBusy(byte[] data, int[] offset, int len){
		
		byte[] groupId = new byte[2];
		byte[] userId = new byte[2];
		byte[] macAddress = new byte[8];
		
		byte[] statusByte = new byte[1];
		ByteUtil.readBytes(data, offset, groupId);
		ByteUtil.readBytes(data, offset, userId);	
		ByteUtil.readBytes(data, offset, macAddress);
		ByteUtil.readBytes(data, offset, statusByte);
		
		PeerInfo peer = (PeerInfo)peers.get(new ByteKey(ByteUtil.concat(groupId, userId)));
		if (peer == null)
			return;
		
		// Same rule as parseFull: bit 0 clear means busy. Unknown peers are ignored before the OSD
		// list is refreshed.
		peer.setBusy(((statusByte[0]&1) == 0));

		osd.refreshUsers(null);
	}
	
}
