/*
 * Converts objects to and from Java-serialization bytes, and byte arrays to and from lowercase hex
 * strings. main prints the default charset and a hex round trip of "01".
 */
package aten.utils.Data;

import com.jalvoro.javaclient.product.session.DebugUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;

public class DataConversion {
	/**
	 * Writes one object into an in-memory stream. Closing before toByteArray does no harm, because
	 * a ByteArrayOutputStream keeps its contents after close.
	 */
	public static byte[] serialize(Object obj) throws IOException {
		 ByteArrayOutputStream out = new ByteArrayOutputStream();
		 ObjectOutputStream os = new ObjectOutputStream(out);
		 os.writeObject(obj);
		 os.flush();
		 os.close();
		 out.close();
		 return out.toByteArray();
	}
	
	/**
	 * Reads exactly one object from data[pos, pos+len); any later bytes in that range are ignored.
	 */
	public static Object deserialize(byte[] data,int pos,int len) throws IOException, ClassNotFoundException {
		 ByteArrayInputStream in = new ByteArrayInputStream(data,pos,len);
		 ObjectInputStream is = new ObjectInputStream(in);
		 Object obj = is.readObject();
		 is.close();
		 in.close();
		 return obj;
	}	
	
	public static String bytesToHex(byte[] data) {
		String value = "";
		for (int i = 0; i < data.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) then keeps two with a
				// leading zero. Byte 0x0A gives 266, "10a", then "0a". Byte -1 masks to 255, gives
				// 511, "1ff", then "ff".
				value += Integer.toString( ( data[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return value;
	}
	
	public static byte[] hexToBytes(String input) {
	    // Fewer than two characters, including the empty string, returns null rather than an empty
	    // array.
	    if (input.length() < 2) {
	        return null;
	    } else {
	        // Integer division drops a trailing odd character, so "0aF" yields the single byte
	        // 0x0a. Values above 127 wrap, so "ff" becomes -1. A pair that is not hex throws
	        // NumberFormatException.
	        int parts = input.length() / 2;
	        byte[] ret = new byte[parts];
	        for (int i = 0; i < parts; i++) {
	            String arg = input.substring(i * 2, i * 2 + 2);
	            int valInt = Integer.valueOf(arg, 16).intValue();
	            byte valByte = (byte) valInt;
	            ret[i] = valByte;
	        }
	        return ret;
	    }
	}
		
	public static void main(String args[]) {
		System.out.println(""+Charset.defaultCharset());
		byte[] data = new byte[]{0x00,0x01};
		System.out.println(""+new String(data));
		System.out.println(""+new String(DataConversion.hexToBytes(DataConversion.bytesToHex("01".getBytes()))));
		System.out.println(""+DebugUtil.toHex(data));
	}
}
