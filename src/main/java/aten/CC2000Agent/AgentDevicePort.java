/*
 * Decodes one device-port record from a byte buffer into the inherited DevicePort fields. A shared
 * one-element cursor, offset, advances with every read. CC2000Agent.simulationMode picks between
 * two head layouts: one of fixed-size fields and one of length-prefixed fields. Both layouts then
 * share a common tail of names, status bytes and descriptive strings. toDevicePort hands a plain
 * DevicePort view of the result to other code, and the static itemNumber counts records parsed
 * across all instances.
 */
package aten.CC2000Agent;

import aten.DevicePort;
import aten.ByteUtil;
import aten.utils.Data.DataConversion;

import com.jalvoro.javaclient.product.session.DebugUtil;

public class AgentDevicePort extends DevicePort {
	/**
	 * These fields are filled only by the simulation layout in parse, except ip and subnetMask,
	 * which both layouts set.
	 */
	public byte[] chunkLength = new byte[1];
	public byte[] packetLength = new byte[1];
	public byte[] dataLength = new byte[2];
	public byte[] remainLength = new byte[2];
	public byte[] ip = new byte[4];
	public String ipstr = null;
	public byte[] mouseMode = new byte[2];
	public byte[] subnetMask = new byte[4];
	public String subnetMaskStr = null;
	public byte[] port = new byte[2];
	public String portstr = null;
	public byte[] trunkMouseMode = new byte[2];
	public byte[] serverStatus = new byte[1];
	public String modelname = null;
	public String internalModelName = null;
	public byte[] deviceTypeBytes = new byte[2];
	public String benetNames = null;
	public String lusers = null;
	public String localSlots = "";
	private PortBinding session = null;

	public void setBinding(PortBinding session) {
		this.session = session;
	}

	/**
	 * Copies field references, not contents, so arrays such as statusBytes and portId are shared
	 * between this object and the returned DevicePort.
	 */
	public DevicePort toDevicePort() {
		DevicePort devicePort = new DevicePort();
		devicePort.statusBytes = this.statusBytes;
		devicePort.deviceName = this.deviceName;
		devicePort.deviceId = this.deviceId;
		devicePort.dongleId = this.dongleId;
		devicePort.portName = this.portName;
		devicePort.ipText = this.ipText;
		devicePort.portIdText = this.portIdText;
		devicePort.infoText = this.infoText;
		devicePort.extraText = this.extraText;
		devicePort.deviceType = this.deviceType;
		devicePort.slotText = this.slotText;
		devicePort.portId = this.portId;
		return devicePort;
	}

	/**
	 * Shared by every instance and raised once per successful parse, so toString shows the running
	 * total, not this record's own position.
	 */
	public static int itemNumber = 0;

	/**
	 * Reads fields in a fixed order starting at offset[0], leaving the cursor after the record.
	 * length bounds only the two optional trailing strings. Returns -1 without reading when the
	 * whole buffer is under 49 bytes, otherwise 0.
	 */
	public int parse(byte[] bytes, int[] offset, int length) {
		if (bytes.length < 49) {
			return -1;
		}
		if (CC2000Agent.simulationMode) {
			ByteUtil.readBytes(bytes, offset, dongleId);
			ByteUtil.readBytes(bytes, offset, portId);
			portIdText = new String(portId);
			ByteUtil.readBytes(bytes, offset, this.chunkLength);
			ByteUtil.readBytes(bytes, offset, this.packetLength);
			ByteUtil.readBytes(bytes, offset, ipBytes);
			// Masking with 0xff turns a signed byte into 0..255, so a byte of -64 prints as 192
			// rather than -64.
			ipText = new StringBuilder()
					.append((int) (ipBytes)[0] & 0xff).append(".")
					.append((int) (ipBytes)[1] & 0xff).append(".")
					.append((int) (ipBytes)[2] & 0xff).append(".")
					.append((int) (ipBytes)[3] & 0xff).toString();
			ByteUtil.readBytes(bytes, offset, this.dataLength);
			ByteUtil.readBytes(bytes, offset, this.remainLength);
			ByteUtil.readBytes(bytes, offset, this.ip);
			ByteUtil.readBytes(bytes, offset, this.mouseMode);
			ByteUtil.readBytes(bytes, offset, this.subnetMask);
			ByteUtil.readBytes(bytes, offset, this.port);
		} else {
			ByteUtil.readBytes(bytes, offset, dongleId);
			// The real layout reads a variable-length port id, converts it, and keeps a hex form
			// as portIdText, while the simulation branch uses raw characters.
			portId = ByteUtil.readBytes(bytes, offset);
			portId = convertPortId(portId);
			portIdText = DataConversion.bytesToHex(portId);
			ByteUtil.readBytes(bytes, offset, typeCode);
			ByteUtil.readBytes(bytes, offset, mode);
			// The address arrives as text and is parsed back into ipBytes, so ipText and ipBytes
			// stay consistent.
			ipText = ByteUtil.readString(bytes, offset);
			ipBytes = ByteUtil.parseAddress(ipText);
			ByteUtil.readBytes(bytes, offset, flags);
			// Only the low 8 bits of the short are kept.
			subType[0] = (byte) ByteUtil.getShort(bytes, offset);
			deviceIp = ByteUtil.readString(bytes, offset);
			// The device address string also serves as hostName.
			hostName = deviceIp;
			this.ip = ByteUtil.parseAddress(deviceIp);
			ByteUtil.readBytes(bytes, offset, rawLength);
			maskText = ByteUtil.readString(bytes, offset);
			this.subnetMask = ByteUtil.parseAddress(maskText);
			ByteUtil.readBytes(bytes, offset, reserved);
			reservedText = ByteUtil.readString(bytes, offset);
			ByteUtil.readBytes(bytes, offset, trailer);
		}
		// From here on both layouts share the same tail.
		portName = ByteUtil.readString(bytes, offset, "UTF8");
		deviceName = ByteUtil.readString(bytes, offset, "UTF8");
		// deviceId is rebuilt from the name's bytes in the platform default charset, replacing
		// anything read earlier.
		deviceId = deviceName.getBytes();
		// parse statusbyte
		byte[] statusbyte = ByteUtil.readBytes(bytes, offset);
		if (statusbyte != null) {
			// At most 8 bytes are copied, in reverse order. For example, a received {01,02,03}
			// yields statusBytes[0]=03, [1]=02 and [2]=01. Later entries keep their old values,
			// and a null read leaves statusBytes untouched.
			int len = statusbyte.length > 8 ? 8 : statusbyte.length;
			for (int i = 0; i < len; i++) {
				statusBytes[i] = statusbyte[len - 1 - i];
			}
		}
		ByteUtil.readBytes(bytes, offset, status);
		optionalText = ByteUtil.readString(bytes, offset);
		internalModelName = ByteUtil.readString(bytes, offset);
		ByteUtil.readBytes(bytes, offset, this.deviceTypeBytes);
		deviceType = ByteUtil.readShort(this.deviceTypeBytes, 0);
		this.benetNames = ByteUtil.readString(bytes, offset);
		infoText = ByteUtil.readString(bytes, offset);
		extraText = ByteUtil.readString(bytes, offset);
		lusers = ByteUtil.readString(bytes, offset);
		// The slot and blade strings are read only while the cursor is still before length, so
		// shorter records parse cleanly and these fields keep their previous values.
		if (offset[0] < length) {
			slotText = ByteUtil.readString(bytes, offset);
		}
		if (offset[0] < length) {
			bladeId = ByteUtil.readString(bytes, offset);
		}
		DebugUtil.logMessage(String.format("AgentDevicePort:%s", toString()));
		itemNumber++;
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(" %d: did:%s,portId:%s,ip:%s,devName:%s,portName:%s",
				AgentDevicePort.itemNumber, new String(dongleId), portIdText, ipText, deviceName, portName));
		return builder.toString();
	}

	public static void main(String[] args) {

		// Prints the hex form of convertPortId applied to a fixed two-byte sample.
		byte[] b = convertPortId(new byte[] { (byte) 0xfa, (byte) 0xfe });
		System.out.println(DataConversion.bytesToHex(b));
	}

}
