package aten;

import java.io.Serializable;
import java.util.Arrays;

import aten.CC2000Agent.DeviceSession2;
import aten.utils.Data.DataConversion;

/**
 * One port record of the server port list. A port id is up to 8 port indexes, one per cascade
 * level, padded with zero bytes.
 */
public class DevicePort implements Serializable {

	public byte[] deviceId = new byte[16];
	public byte[] portId = new byte[8];
	public byte[] dongleId = new byte[16];
	public byte[] statusBytes = new byte[8];
	public byte[] ipBytes = new byte[4];
	public byte[] typeCode = new byte[1], mode = new byte[1], subType = new byte[1], status = new byte[1];
	public byte[] rawLength = new byte[2], flags = new byte[2], reserved = new byte[2], trailer = new byte[2];
	public String deviceName, portName, ipText, portIdText, infoText, extraText, slotText;
	public String deviceIp, maskText, reservedText;
	public String optionalText = "";
	public String hostName, bladeId, description, portLabel, userName, password;
	public Serializable rawData;
	public int macroIndex, deviceType;
	private transient DeviceSession2 link;

	public void setSession(DeviceSession2 s) {
		link = s;
	}

	public DeviceSession2 getLink() {
		return link;
	}

	public static byte[] convertPortId(byte[] b) {
		return Arrays.copyOf(b, 8);
	}

	public static byte[] toIndexList(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0)
			n++;
		return Arrays.copyOf(b, n);
	}

	public static String formatId(byte[] b) {
		return b == null ? "null" : DataConversion.bytesToHex(b);
	}

	public static boolean dongleIdEquals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
