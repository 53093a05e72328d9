/*
 * Describes a chat peer whose state is packed into one int: bit 15 marks a group entry, bit 14 the
 * local user, and the low byte is a status with bit 7 as busy and bits 0–6 as a base type. The
 * setters set or clear single bits, and the predicates test them, so flags 0x8085 reads as group,
 * busy and type five. toString and getLabel turn name, address and these bits into display text.
 */
package aten.model;

public class PeerInfo {
	
	protected String name;
	protected String address;
	protected int port;
	protected int flags;
	protected int hops = 0;
	
	
	public static PeerInfo create(String name, String address, int port, int flags){
		PeerInfo i = new PeerInfo();
		i.name = name;
		i.address = address;
		i.port = port;
		i.flags = flags;
		
		return i;
	}
	
	public static PeerInfo createAllUsers(){
		PeerInfo role = new PeerInfo();
		role = new PeerInfo();
		role.setName("All Users");
		role.setAddress("0.0.0.0");
		role.setPort(0);
		
		role.setGroup(true);
		
		return role;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setPort(int port) {
		this.port = port;
	}	
	public int getPort(){
		return port;
	}
	
	/**
	 * Clearing XORs the bit with all ones to build a mask of every other bit, here 0xFFFF7FFF.
	 */
	public void setGroup(boolean flag){
		if (flag)
			flags |= 1 << 15;
		else
			flags &= ((1<<15) ^ 0xFFFFFFFF);
	}
	
	public void setSelf(boolean flag){
		if (flag)
			flags |= 1 << 14;
		else
			flags &= ((1<<14) ^ 0xFFFFFFFF);
	}
	
	public boolean isSelfFlag(){
		if ((flags & (1 << 14)) != 0)
			return true;
		else
			return false;		
	}
	
	public int getHops(){
		return this.hops;
	}
	
	public String getDisplayName(){
		if (getStatus()!= 0x8000)
			return toString();
		else
			return "System broadcast";
	}
	
	@Override
	public String toString(){
		if (address.equals("0.0.0.0"))
			return name;
		else
			return name + "@" + address;
	}
	
	/**
	 * Self and busy suffixes are appended in that order, but a group entry replaces the whole
	 * label with "Group user".
	 */
	public String getLabel(){
		
		String s = toString();
		if (isSelf())
			s += "(Self)";
		if (isBusy())
			s += "(Busy)";
		
		if (isGroup())
			s = "Group user";
		return s;
	}
	
	/**
	 * Group entries are left unchanged. Otherwise bits 8–15 are kept and the whole low byte is
	 * replaced, including the busy bit 7.
	 */
	public void setStatus(int status){
		if (this.isGroup())
			return;
		this.flags = (flags & (0xFF<<8)) | ((status & 0xFF));
	}	
	
	public int getStatus(){
		return flags & 0xFF;
	}
	
	/**
	 * Drops the busy bit, so status 0x85 gives base type 5.
	 */
	protected int getBaseStatus(){
		return getStatus()&0x7F;
	}
	
	public void setBusy(boolean busy){		
		if (busy)
			flags |= 1 << 7;
		else
			flags &= ((1<<7) ^ 0xFFFFFFFF);
	}	
	
	public boolean isSelf(){
		return isSelfFlag();
	}
	public boolean isBusy(){
		if ((getStatus() & (1 << 7)) != 0)
			return true;
		else
			return false;		
	}	
	
	public boolean isTypeFive(){
		if (getBaseStatus() == 5)
			return true;
		else
			return false;		
	}
	
	public boolean isTypeOne(){
		if (getBaseStatus() == 1)
			return true;
		else
			return false;		
	}	
	
	public boolean isTypeThree(){
		if (getBaseStatus() == 3)
			return true;
		else
			return false;		
	}
	
	public boolean isTypeTwo(){
		if (getBaseStatus() == 2)
			return true;
		else
			return false;		
	}

	public boolean isTypeFour(){
		if (getBaseStatus() == 4)
			return true;
		else
			return false;		
	}
	
	public boolean isGroup(){
		if ((flags & (1 << 15)) != 0)
			return true;
		else
			return false;		
	}
	
}
