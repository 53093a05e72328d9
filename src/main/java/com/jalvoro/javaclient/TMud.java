package com.jalvoro.javaclient;

/**
 * Scatters a short byte string through a random buffer of size bytes as a chain of hops. Each node
 * at position p keeps two hop bytes at p and p+1 and two data bytes at p+2 and p+3.
 */
public class TMud {
    byte[] buffer;
    int size;
    byte terminator;

    public TMud() {
        String CLS_STOP = "CLSSTOPFLAG";
        terminator = 10;
    }

    byte randomByte() {
        // Yields 0 to 254 before the cast, so 0xFF never comes out. Values from 128 upward become
        // negative bytes.
        return (byte) (Math.random() * 255);
    }

    /**
     * The high nibbles of b0 and b1, masked to 7 bits and times 473, plus their low nibbles; both
     * terms are non-negative. Example: 0x12, 0x34 gives 19*473 + 0x24 = 9023, which is 831 when
     * size is 2048. size must be set first, or the modulo divides by zero.
     */
    int hashPair(byte b0, byte b1) {
        int res = (((b0&0xF0|(b1>>4)&0x0F)&0x7f)*473+(b0<<4&0xF0|b1&0x0F))%size;
        return res;
    }

    int isPositionFree(int pos, int stoppedPrimes) {
        // Bytes 0 to 3 hold the start hop pair and the stop key, so no node may start there.
        if (pos == 0 || pos == 1 || pos == 2 || pos == 3) return 0;
        // A node writes up to p+3, so the last three positions would run past size.
        if (pos == (size - 3) || pos == (size - 2) || pos == (size - 1)) return 0;

        if (stoppedPrimes == 0) return 1;

        // Replays the chain from position 0 through every node placed so far. A new node within 3
        // of any of them would overlap its four bytes.
        int hash = 0;
        for (int i = 0; i < stoppedPrimes; i++) {
            hash = hashPair(buffer[hash], buffer[hash + 1]);
            if (pos == hash - 3 || pos == hash - 2 || pos == hash - 1 || pos == hash + 0 || pos == hash + 1 || pos == hash + 2 || pos == hash + 3)
                return 0;
        }

        return 1;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int encode(byte[] zone, byte[] src, int bufLen) {

        int stoppedPrimes, prev, next = 0;
        int maxPrime = 0;
        this.buffer = zone;

        // The whole area is random first, so the bytes between nodes look the same as data.
        for (int i = 0; i < size; ++i) {
            buffer[i] = randomByte();
        }
        byte aw_l = buffer[2];
        byte aw_h = buffer[3];
        //结束标志符
        byte stop0 = (byte) ~(aw_h << 4 & 0xF0 | (aw_l >> 4) & 0x0F);
        byte stop1 = (byte) ~(aw_h & 0xF0 | aw_l & 0x0F);
        prev = 0;
        //开始处理数据
        for (stoppedPrimes = 0; stoppedPrimes < bufLen; stoppedPrimes++) {
            int res = 0;
            while (res == 0) {
                // On a taken slot the else branch re-rolls prev's hop bytes, which moves next.
                // Data already stored at prev+2 and prev+3 was XORed with the node before, so it
                // stays valid.
                next = hashPair(buffer[prev], buffer[prev + 1]);
                if (isPositionFree(next, stoppedPrimes) != 0) {
                    while (true) {
                        buffer[next + 2] = (byte) randomByte();//随机高位
                        buffer[next + 3] = (byte) randomByte();//随机低位
                        // The high nibble of the source byte goes in the low nibble of value_l and
                        // the low nibble in the high nibble of value_h. The other nibbles are
                        // random filler.
                        int value_l = buffer[next + 2] & 0xf0 | (src[stoppedPrimes] >> 4) & 0x0f;
                        int value_h = buffer[next + 3] & 0x0f | ((src[stoppedPrimes]) << 4) & 0xf0;
                        buffer[next + 2] = (byte) (buffer[prev] ^ value_l);
                        buffer[next + 3] = (byte) (buffer[prev + 1] ^ value_h);
                        // A data pair equal to the stop marker would end decoding early, so the
                        // filler is drawn again.
                        if (buffer[next + 2] == stop0 && buffer[next + 3] == stop1) {
                            continue;//避免出现 stop
                        }
                        if (maxPrime < next) maxPrime = next;
                        break;
                    }
                    prev = next;
                    res++;
                } else {
                    buffer[prev] = (byte) randomByte();
                    buffer[prev + 1] = (byte) randomByte();
                }
            }
        }

        //写入结束标志
        int res = 0;
        while (res == 0) {
            next = hashPair(buffer[prev], buffer[prev + 1]);
            if (isPositionFree(next, stoppedPrimes) != 0) {
                buffer[next + 2] = (byte) ~((aw_h << 4 & 0xF0) | ((aw_l >> 4) & 0x0F));
                buffer[next + 3] = (byte) ~((aw_h & 0xF0) | ((aw_l) & 0x0F));
                res++;
            } else {
                //position taken, re-roll the previous pair and try again.
                buffer[prev] = (byte) randomByte();
                buffer[prev + 1] = (byte) randomByte();
            }
        }
        if (maxPrime < next) maxPrime = next;
        // Length actually used: the furthest node plus its four bytes.
        return maxPrime + 4;
    }

    /**
     * bufLen bounds the hop positions, not dst. The result is the number of bytes written to dst,
     * or -1 when a hop reaches bufLen - 3 or beyond.
     */
    public int decode(byte[] zone, byte[] dst, int bufLen) {

        this.buffer = zone;
        byte aw_l = buffer[2];
        byte aw_h = buffer[3];
        //结束标志符
        byte stop0 = (byte) ~(aw_h << 4 & 0xF0 | (aw_l >> 4) & 0x0F);
        byte stop1 = (byte) ~(aw_h & 0xF0 | aw_l & 0x0F);

        int maxPrime = 0;
        int prev = 0;
        int next = hashPair(buffer[prev], buffer[prev + 1]);
        int stoppedPrimes = 0;

        if (next >= bufLen - 3) return -1;
        while ((buffer[next + 2] != stop0) || (buffer[next + 3] != stop1)) {
            byte value_l = (byte)(buffer[next + 2] ^ buffer[prev]);
            byte value_h = (byte)(buffer[next + 3] ^ buffer[prev + 1]);
            // Reverses the nibble split done in encode.
            dst[stoppedPrimes++] = (byte)((value_l<<4)&0xF0|(value_h>>4)&0x0F);
            if (maxPrime < next) maxPrime = next;

            prev = next;
            next = hashPair(buffer[prev], buffer[prev + 1]);
            if (next >= bufLen - 3) return -1;
            if (maxPrime < next) maxPrime = next;
        }
        return stoppedPrimes;
    }

    public static void main(String[] args){
        TMud m = new TMud();
        m.setSize(2048);
        byte[] src = new byte[256];
        byte[] mudmap = new byte[3096];
        for(int i=0;i < 10;i++){
            src[i] =(byte)(200+i);
        }
        // Round trip: the length returned by encode bounds the chain for decode.
        m.decode(mudmap, src, m.encode(mudmap, src, 10));
    }
}
