package com.jalvoro.javaclient;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Serves bytes passed to append before any byte of the wrapped stream, and reads numbers
 * big-endian like DataInputStream.
 */
public class BufferedStreamReader
{
    private DataInputStream input;
    /**
     * One scratch array shared by every readByte call, so calls on one instance must not overlap.
     */
    private byte singleByte[] = new byte[1];
    private byte buffer[] = null;    /* buffer for bulk reading */
    private int readPos;    /* buffer read position */
    private int writePos;    /* buffer write position */

    /**
     * Creates a reader that serves buffered bytes first, then reads from the given stream.
     */
    public BufferedStreamReader(DataInputStream input)
    {
        buffer = null;
        readPos = 0;
        writePos = 0;
        this.input = input;
    }

    /**
     * Append some bytes to our buffered list.
     */
    public void append(byte[] data, int offset, int length)
    {
        // Null data or a non-positive length adds nothing.
        if  ((data == null) || (length <= 0)) {
            return;
        }
        if (buffer == null) {
            // The first append allocates exactly length bytes.
            buffer = new byte[length];
            readPos = 0;
            writePos = 0;
        }
        else if (buffer.length < writePos + length) {
            byte[] tmp;
            int unreadBytes = writePos - readPos;

            tmp = new byte[unreadBytes + length];
            System.arraycopy(buffer, readPos, tmp, 0, unreadBytes);
            readPos = 0;
            writePos = unreadBytes;
            buffer = tmp; // switch pointers
        }
        // The caller's bytes are copied, so later changes to data do not affect this buffer.
        System.arraycopy(data, offset, buffer, writePos, length);
        writePos += length;
    }

    /**
     * Read from buffered bytes.
     */
    private int readBuffered(byte[] data, int off, int len)
    {
        int unreadBytes = writePos - readPos;

        // Returning 0 tells callers to go to the stream.
        if (unreadBytes == 0) {
            return 0; /* no buffered bytes left */
        }
        if(writePos < 0 || readPos < 0  || len < 0)
            System.out.println("Error");
        // Copies no more than is buffered, leaving the rest of len to the stream.
        int copiedSize = Math.min(len, unreadBytes);
        try {
            System.arraycopy(buffer, readPos, data, off, copiedSize);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        readPos += copiedSize;

        return copiedSize;
    }

    /**
     * See the general contract of the <code>read</code>
     * method of <code>DataInputStream</code>.
     *
     * @param      b     the buffer into which the data is read.
     * @param      off   the start offset of the data.
     * @param      len   the maximum number of bytes to read.
     * @return     the total number of bytes read into the buffer, or
     *             a negative value if the underlying stream has reached its end.
     */
    public final int read(byte b[], int off, int len) throws IOException
    {
        int copiedBytes;
        // First pull from the byte buffer.
        copiedBytes = readBuffered(b, off, len);
        // Also returns at once when len is 0.
        if( copiedBytes == len)
                return copiedBytes;
        // Then see if we still have to read from our object stream.
        int n = input.read(b, off + copiedBytes, len - copiedBytes);

        if(n < 0)
            return n;
        else
            return n + copiedBytes;
    }

    /**
     * See the general contract of the <code>readFully</code>
     * method of <code>DataInputStream</code>.
     *
     * @param      b   the buffer into which the data is read.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading all the bytes.
     * @exception  IOException   if an I/O error occurs.
     */
    public final void readFully(byte b[]) throws IOException
    {
        readFullyRange(b, 0, b.length);
    }

    /**
     * See the general contract of the <code>readFully</code>
     * method of <code>DataInputStream</code>.
     *
     * @param      b   	the buffer into which the data is read.
     * @param      off  	the start offset of the data.
     * @param      len  	the number of bytes to read.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading all the bytes.
     * @exception  IOException   if an I/O error occurs.
     */
    public final void readFullyRange(byte b[], int off, int len) throws IOException
    {
        int copiedBytes;

        // Rejected before any buffered byte is consumed.
        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }
        // First pull from the byte buffer.
        copiedBytes = readBuffered (b, off, len);
        if( copiedBytes == len)
                return;
        off += copiedBytes;
        len -= copiedBytes;
        int n = 0;
        // Loops because a stream read may return fewer bytes than asked; ends only with len bytes
        // or an EOFException.
        while (n < len) {
            int	count = input.read(b, off + n, len - n);
            if (count < 0) {
                throw new EOFException();
            }
            n +=  count;
        }
    }

    /**
     * See the general contract of the <code>readByte</code>
     * method of <code>DataInputStream</code>.
     *
     * @return     the next byte of data.
     * @exception  EOFException  if this input stream has reached the end.
     * @exception  IOException   if an I/O error occurs.
     */
    public final byte readByte() throws IOException {
	readFullyRange(singleByte, 0, 1);
        return singleByte[0];
    }

    /**
     * See the general contract of the <code>readUnsignedByte</code>
     * method of <code>DataInputStream</code>.
     *
     * @return     the next byte of data, interpreted as an unsigned 8-bit number.
     * @exception  EOFException  if this input stream has reached the end.
     * @exception  IOException   if an I/O error occurs.
     */
    public final int readUnsignedByte() throws IOException {
        // The mask gives 0..255; e.g. byte -1 reads as 255.
        return (int) (0xFF & readByte());
    }

    /**
     * See the general contract of the<code>readShort</code>
     * method of <code>DataInputStream</code>.
     *
     * @return     the next two bytes of data, interpreted as a two-byte
     *             signed number.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading two bytes.
     * @exception  IOException   if an I/O error occurs.
     */
    public final short readShort() throws IOException {
        // Java evaluates operands left to right, so the first byte read is the high byte; e.g.
        // 0x12 0x34 gives 0x1234.
        return (short) (((0xFF & readByte()) << 8) +
                        ((0xFF & readByte()) << 0));
    }

    /**
     * See the general contract of the<code>readUnsignedShort</code>
     * method of <code>DataInputStream</code>.
     *
     * @return     the next two bytes of data, interpreted as a two-byte
     *             unsigned number.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading two bytes.
     * @exception  IOException   if an I/O error occurs.
     */
    public final int readUnsignedShort() throws IOException {
        // Same order as readShort, but without sign; e.g. 0xFF 0xFF gives 65535, not -1.
        return (int) (((0xFF & readByte()) << 8) +
                       ((0xFF & readByte()) << 0));
    }

    /**
     * See the general contract of the<code>readInt</code>
     * method of <code>DataInputStream</code>.
     *
     * @return     the next four bytes of data, interpreted as an
     *             int.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading four bytes.
     * @exception  IOException   if an I/O error occurs.
     */
    public final int readInt() throws IOException {
        // Masks stop sign extension of each byte; e.g. 0x80 0x00 0x00 0x01 gives -2147483647.
        return (int) (((0xFF & readByte()) << 24) +
                       ((0xFF & readByte()) << 16) +
                       ((0xFF & readByte()) << 8) +
                       ((0xFF & readByte()) << 0));
    }
}
