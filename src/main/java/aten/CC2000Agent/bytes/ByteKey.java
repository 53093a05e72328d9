/*
 * Wraps a byte array so it can be a key in hashed or sorted collections, and adds static helpers
 * for prefix and equality tests. hashCode, equals and compareTo all read the same wrapped array.
 * The array is stored by reference, so changing it after it is used as a key changes its hash and
 * its ordering.
 */
package aten.CC2000Agent.bytes;

public class ByteKey implements Comparable
{
	private byte[] bytes = null;
	
	public ByteKey(byte[] b)
	{
		bytes = b;
	}
	
	public static boolean hasPrefix(byte[] b, byte[] prefix)
	{
		if (b == null && prefix == null)
		{
			return true;
		}
		if (b == null || prefix == null || b.length < prefix.length)
		{
			return false;
		}
		for (int i = 0; i < prefix.length; ++i)
		{
			if (b[i] != prefix[i])
			{
				return false;
			}
		}
		return true;
	}
	
	public static boolean bytesEqual(byte[] b1, byte[] b2)
    {
    	if (b2 == null)
    	{
    		if (b1 == null)
    			return true;
    		else return false;
    	}
    	else if (b1 == null)
    	{
    		return false;
    	}
    	if (b2.length != b1.length)
	    	return false;
	    for (int i = 0; i < b2.length; ++i)
	    {
	    	if (b2[i] != b1[i])
	    		return false;
	    }
	    return true;
    }
	
	public int hashCode()
	{
		if (bytes == null)
			return 0x0;
		int hc = 0;
		for (int i = 0; i < bytes.length; ++i)
		{
			// Each byte goes into the top 8 bits, and the previous hash's low byte and its
			// arithmetic right shift are folded in; for the single byte {1}, hc goes from 0 to 1
			// << 24 = 16777216.
			hc += ((bytes[i] & 0xFF) << 24) + (hc & 0xFF) + (hc >> 8);
		}
		return hc;
	}
	
	public boolean equals(Object other)
	{
		// other must be a non-null ByteKey; anything else makes the cast or the getBytes call
		// throw.
		ByteKey bk = (ByteKey)other;
		return bytesEqual(bytes, bk.getBytes());
	}
	
	public int compareKey(ByteKey key2)
	{
		byte[] b2 = key2.getBytes();
		if (b2 == null)
		{
			if (bytes == null)
				return 0;
			else return 1;
		}
		else if (bytes == null)
		{
			return -1;
		}
		// Length decides first, so a shorter array always sorts before a longer one; equal-length
		// arrays compare byte by byte as signed values.
		if (b2.length != bytes.length)
			return (bytes.length < b2.length) ? -1 : 1;
		for (int i = 0; i < b2.length; ++i)
		{
			if (b2[i] > bytes[i])
				return -1;
			else if (b2[i] < bytes[i])
				return 1;
		}
		return 0;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}

	public int compareTo(Object other)
	{
		return compareKey((ByteKey)other);
	}
}
