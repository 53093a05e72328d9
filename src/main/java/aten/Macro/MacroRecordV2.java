/*
 * Converts a MacroRecord to and from the same frame MacroRecordV1 uses: a 2-byte id from
 * macro.count, the name, a 2-byte block length, the block, a 1-byte format and a data string. The
 * default block holds a 4-byte mode, encoded keys and encoded data events each with a length in
 * front, then a count and one 4-byte delay per data event. Format 2 instead stores one raw data
 * byte array after the keys. The format byte, set from macro.type by setMacro or read from just
 * after the block by deserialize, chooses the path. Every ByteUtil call moves a shared one-element
 * offset array forward.
 */
package aten.Macro;

import aten.ByteUtil;

import com.jalvoro.javaclient.KeyEventRecord;
import com.jalvoro.javaclient.MacroManager;

import java.io.Serializable;
import java.util.Vector;

public class MacroRecordV2 implements Serializable  	// macro data object model
{
	private MacroRecord macro;
	private int macroId;
	private int format = 0;
	
	public MacroRecordV2()
	{
		macroId = -1;
	}
	
	public MacroRecordV2(int macroId)
	{
		this.macroId = macroId;
	}
	
	public int getMacroId()
	{
		return macroId;
	}
	
	public MacroRecord getMacro() { return macro; }
	
	public void setMacro(MacroRecord macro)
	{
		this.macro = macro;
		format = macro.type;
	}
	
	public byte[] serialize()	
	{
		byte[] bytes, eventsBytes;
		MacroManager mapper;
			
		if (format == 2)
			return serializeV2();	
		
		int totalEventSize = 0;
		
		// The 4-byte mode is the first field of the block and is counted into totalEventSize here.
		int mode = macro.mode;
		totalEventSize += 4;
	
		eventsBytes = new byte[10 * 1024];
		mapper = MacroManager.getInstance();
		Vector keys = macro.getKeys();
			
		// Allows 5 bytes per key in the worst case and grows past the 10 KB default only when
		// needed.
		int len = 5 * keys.size(); 
		if (len > eventsBytes.length)
		{
			eventsBytes = new byte[len + 1];
		}
		
		int keysDataSize = mapper.encodeWithMapper(keys, eventsBytes, 0);
		totalEventSize += (keysDataSize + 4);
	
		// serialized bytes for data
		byte[] dataEventsBytes = new byte[10 * 1024];
		Vector dataEvents = macro.getData();
			
		// len is reused to size the data-event buffer by the same 5-bytes-per-event rule.
		len = 5 * dataEvents.size(); 
		if (len > dataEventsBytes.length)
		{
			dataEventsBytes = new byte[len + 1];
		}
		
		int dataEventsDataSize = mapper.encodeWithMapper(dataEvents, dataEventsBytes, 0);
		totalEventSize += (dataEventsDataSize + 4);
		
		// data (mouse move) values
		totalEventSize += 4 + 4 * dataEvents.size();
		
		int macroNameLen = 0;
		try
		{
			// The name is measured in UTF-8 bytes to match putEncodedString; if encoding throws,
			// the length stays 0.
			byte[] mNameBytes = macro.getName().getBytes("UTF8");
			macroNameLen = mNameBytes.length;
		}
		catch (Exception e)
		{
		}
		
		// total bytes = macro id (2 bytes) + name length (2 bytes) + 
		// macro name bytes + event data length (2 bytes) + event data 
		//length + macro format (1 byte) + string data length (2 bytes) + string data length 
		bytes = new byte[2 + macroNameLen + 2 + 2 + totalEventSize + 
			1 + 2 + macro.getDataString().length()];		
		
		
		int[] offset = new int[1]; // need this to pass to ByteUtil methods
		
		ByteUtil.putShort(bytes, 0, (short)macro.count);
		offset[0] = 2;
		ByteUtil.putEncodedString(bytes, offset, macro.getName(), "UTF8");
		ByteUtil.putShort(bytes, offset[0], (short)totalEventSize);
		offset[0] +=2;
		ByteUtil.putInt(bytes, offset[0], mode);
		offset[0] += 4;
		ByteUtil.putInt(bytes, offset[0], keysDataSize);
		offset[0] += 4;
		System.arraycopy(eventsBytes, 0, bytes, offset[0], keysDataSize);
		offset[0] += keysDataSize;
 		
		ByteUtil.putInt(bytes, offset[0], dataEventsDataSize);
		offset[0] += 4;
		System.arraycopy(dataEventsBytes, 0, bytes, offset[0], dataEventsDataSize);
		offset[0] += dataEventsDataSize;
		
		// Each data element must be a KeyEventRecord. Delays are written in Vector order, and on
		// reading, setDataValue applies them to the events by index.
		int dataSize = dataEvents.size();
		ByteUtil.putInt(bytes, offset[0], dataSize);
		offset[0] += 4;
		for (int i = 0; i < dataSize; ++i)
		{ 
			int item = ((KeyEventRecord)dataEvents.get(i)).delay;
			ByteUtil.putInt(bytes, offset[0], item);
			offset[0] += 4;
		}
		
		
		bytes[offset[0]] = (byte)(format & 0x000000FF);
		++offset[0];
		ByteUtil.putString(bytes, offset, macro.getDataString());

		return bytes;
		
	}
	
	/**
	 * Format-2 block: the mode, the length-prefixed keys, then the first data element copied as it
	 * is, also with a length in front. The name here goes through putString and is sized by its
	 * char count.
	 */
	private byte[] serializeV2()	
	{
		byte[] bytes, eventsBytes;
		MacroManager mapper;
		
		int totalEventSize = 0;
		
		int mode = macro.mode;
		totalEventSize += 4;
	
		eventsBytes = new byte[10 * 1024];
		mapper = MacroManager.getInstance();
		Vector keys = macro.getKeys();
			
		int len = 5 * keys.size(); 
		if (len > eventsBytes.length)
		{
			eventsBytes = new byte[len + 1];
		}
		
		int keysDataSize = mapper.encodeWithMapper(keys, eventsBytes, 0);
		totalEventSize += (keysDataSize + 4);
	
		// serialized bytes for data
		Vector data = macro.getData();
		byte[] dataEventsBytes = null; 
		int dataEventsDataSize = 0;
		// Only the first data element is used, and it must be a byte[]; with none, the data length
		// is written as 0.
		if (data.size() >= 1)
			dataEventsBytes = (byte[])data.elementAt(0);
		if (dataEventsBytes != null)
			dataEventsDataSize = dataEventsBytes.length;
		totalEventSize += (dataEventsDataSize + 4);
		
		// macro name: macroId (2) + length (2)
		int macroNameLen = macro.getName().length();
		
		// total bytes = macro id (2 bytes) + name length (2 bytes) + 
		// macro name bytes + event data length (2 bytes) + event data 
		// length + macro format (1 byte) + string data length (2 bytes) + string data length 
		bytes = new byte[2 + macroNameLen + 2 + 2 + totalEventSize + 1 + 2 + macro.getDataString().length()];		
		
		int[] offset = new int[1]; // need this to pass to ByteUtil methods
		
		ByteUtil.putShort(bytes, 0, (short)macro.count);
		offset[0] = 2;
		ByteUtil.putString(bytes, offset, macro.getName());
		ByteUtil.putShort(bytes, offset[0], (short)totalEventSize);
		offset[0] +=2;
		ByteUtil.putInt(bytes, offset[0], mode);
		offset[0] += 4;
		ByteUtil.putInt(bytes, offset[0], keysDataSize);
		offset[0] += 4;
		System.arraycopy(eventsBytes, 0, bytes, offset[0], keysDataSize);
		offset[0] += keysDataSize;
 		
		ByteUtil.putInt(bytes, offset[0], dataEventsDataSize);
		offset[0] += 4;
		if (dataEventsBytes != null)
		{
			System.arraycopy(dataEventsBytes, 0, bytes, offset[0], dataEventsDataSize);
			offset[0] += dataEventsDataSize;
		}
		
		bytes[offset[0]] = (byte)(format & 0x000000FF);
		++offset[0];
		ByteUtil.putString(bytes, offset, macro.getDataString());

		return bytes;
	}
	
	/**
	 * Only format 2 is parsed. The mode and keys are decoded, and the raw data bytes become one
	 * element of macro.data.
	 */
	private int readBlock(byte[] b, int[] offset, int len)
	{
		// data block: mode + [keysDataSize + keys] + 
		// [dataEventsDataSize + raw data events]
	
		int currentOffset = offset[0];
		int totalCount = len;
			
		if (format == 2)
		{
			macro.setMode(ByteUtil.getInt(b, offset));
			int keysDataSize = ByteUtil.getInt(b, offset);
			MacroManager.decodeWithMapper(macro.getKeys(), b, offset[0], keysDataSize);
			offset[0] += keysDataSize;
			
			int dataEventsDataSize = ByteUtil.getInt(b, offset);
			byte[] dataEventsBytes = new byte[dataEventsDataSize];
			System.arraycopy(b, offset[0], dataEventsBytes, 0, dataEventsDataSize); 
			macro.data.add(dataEventsBytes);

			// The offset is set from the block start and len rather than from what was read, and
			// the +1 steps over the format byte.
			offset[0] = currentOffset + totalCount + 1;
		}
		return 0;
	}
	
	/**
	 * Reads the id, the UTF-8 name and the block length, then reads the format byte at
	 * currentOffset + len before parsing so the block reader can be chosen.
	 */
	public int deserialize(byte[] b, int[] offset, boolean alreadyHasName)
	{
		macroId = ByteUtil.getShort(b, offset);
		String name = "";
		name = ByteUtil.readString(b, offset, "UTF8");
			
		int len = ByteUtil.getShort(b, offset);

		int currentOffset = offset[0];
		macro = new MacroRecord(name);
		macro.count = macroId;
		format = b[currentOffset + len]; 	// encoding format info
		macro.type = (byte)format;

		if (format != 0)
			return readBlock(b, offset, len);
		
		// Fields are read in the order serialize writes them: mode, keys, data events, then
		// delays.
		int mode = ByteUtil.getInt(b, offset);
	
		int keysDataSize = ByteUtil.getInt(b, offset);
		
		MacroManager.decodeWithMapper(macro.getKeys(), b, offset[0], keysDataSize);
		offset[0] += keysDataSize;
		
		macro.setMode(mode);
		
		int dataEventsDataSize = ByteUtil.getInt(b, offset);
		
		MacroManager.decodeWithMapper(macro.getData(), b, offset[0], dataEventsDataSize);
		offset[0] += dataEventsDataSize;
		
		int dataValuesSize = ByteUtil.getInt(b, offset);
		for (int i = 0; i < dataValuesSize; ++i)
			macro.setDataValue(ByteUtil.getInt(b, offset), i);

		// The offset is reset from the block start and len, so the next read lands on the format
		// byte whatever the decoders used up.
		offset[0] = currentOffset + len;
		format = b[offset[0]]; 	// encoding format info
		// The offset ends one past the format byte.
		++offset[0];
		
		return 0;
	}

}
