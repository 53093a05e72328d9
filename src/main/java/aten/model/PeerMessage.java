/*
 * Extends the peer model with 2-byte group and user IDs and an 8-byte MAC, filled from a received
 * byte frame. A one-element int array serves as the read position shared by consecutive ByteUtil
 * reads. The two parse methods expect different field orders, and toKey joins the group and user
 * IDs into the 4-byte lookup key the registry uses.
 */
package aten.model;

import aten.ByteUtil;
import aten.CC2000Agent.bytes.ByteKey;

public class PeerMessage extends PeerInfo {
	
	protected byte[] groupId = new byte[2];
	protected byte[] userId = new byte[2];
	protected byte[] macAddress = new byte[8];
	
	
	/**
	 * Order: group ID, user ID, MAC, one status byte, address string, name string.
	 */
	public int parseFull(byte[] frame, int[] ptr){
		ByteUtil.readBytes(frame, ptr, groupId);
		ByteUtil.readBytes(frame, ptr, userId);			
		ByteUtil.readBytes(frame, ptr, macAddress);
		
		byte[] b = new byte[1];
		
		ByteUtil.readBytes(frame, ptr, b);
		// A clear bit 0 in the status byte marks the peer busy; 0x01 means not busy.
		setBusy(((b[0]&1) == 0));
		
		
		address = ByteUtil.readString(frame, ptr);
		name = ByteUtil.readString(frame, ptr);		
		
		return 0;
	}	
	
	/**
	 * Order differs from parseFull: group ID, user ID, address, name, then MAC, with no status
	 * byte, so the busy bit stays unchanged.
	 */
	public int parseShort(byte[] frame, int[] ptr){
		ByteUtil.readBytes(frame, ptr, groupId);
		ByteUtil.readBytes(frame, ptr, userId);		

		address = ByteUtil.readString(frame, ptr);
		
		name = ByteUtil.readString(frame, ptr);
		
		ByteUtil.readBytes(frame, ptr, macAddress);		
		
		return 0;
	}

	
	
	public byte[] getGroupId() {
		return groupId;
	}

	public byte[] getUserId() {
		return userId;
	}

	public byte[] getMacAddress() {
		return macAddress;
	}

	/**
	 * Key bytes are the group ID followed by the user ID.
	 */
	public ByteKey toKey(){
		byte[] b = ByteUtil.concat(groupId, userId);
		return new ByteKey(b);
	}
	
}
