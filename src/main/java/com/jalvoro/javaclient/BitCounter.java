/*
 * Holds a 64-word two's-complement integer in an int array, with word 0 most significant and
 * carrying the sign, and word 63 least significant. load, clear, setOne and randomize overwrite
 * the whole value in place. negate and shiftLeftIn then walk all words, passing a carry from word
 * 63 toward word 0.
 */
package com.jalvoro.javaclient;

import java.security.SecureRandom;

public class BitCounter {
   private static final SecureRandom RANDOM = new SecureRandom();

   int[] bits;

   public BitCounter() {
      this.bits = new int[64];
   }

   int bitValue(boolean bit) {
      return bit ? 1 : 0;
   }

   boolean isNegative() {
      // Only the sign bit of the top word decides the sign.
      return this.bits[0] < 0;
   }

   boolean isNonZero() {
      // A negative value reports false here, so only positive values count as non-zero.
      if (this.bits[0] < 0) {
         return false;
      } else {
         for(int i = 0; i < 64; ++i) {
            if (this.bits[i] != 0) {
               return true;
            }
         }

         return false;
      }
   }

   void randomize() {
      // The top 33 words stay zero, so the random value fills only the low 31 words and is never
      // negative.
      for(int i = 0; i < 33; ++i) {
         this.bits[i] = 0;
      }

      for(int i = 33; i < 64; ++i) {
         this.bits[i] = RANDOM.nextInt();
      }

   }

   void load(int[] data, int bitCount) {
      int dataIndex = 0;

      // Right-aligns the input: data[0] lands in word 64 - bitCount and the rest fill up to word
      // 63. data must hold at least bitCount entries, and a bitCount over 64 makes the start index
      // negative and throws.
      for(int i = 0; i < 64 - bitCount; ++i) {
         this.bits[i] = 0;
      }

      for(int i = 64 - bitCount; i < 64; ++i) {
         this.bits[i] = data[dataIndex++];
      }

   }

   void clear() {
      for(int i = 0; i < 64; ++i) {
         this.bits[i] = 0;
      }

   }

   void setOne() {
      int i;
      for(i = 0; i < 63; ++i) {
         this.bits[i] = 0;
      }

      this.bits[i] = 1;
   }

   // two's complement: invert every word, then add one starting at the lowest word
   void negate() {
      int i;
      for(i = 0; i < 64; ++i) {
         this.bits[i] = this.bits[i] ^ -1;
      }

      int carry = 1;

      // Carry moves up only while the word just incremented wrapped to 0. For example, a word
      // inverted to -1 becomes 0 after adding 1 and passes the carry to the next higher word.
      for(i = 64; carry == 1 && i > 0; carry = this.bitValue(this.bits[i] == 0)) {
         --i;
         this.bits[i] += carry;
      }

   }

   void negateIfNegative() {
      if (this.isNegative()) {
         this.negate();
      }

   }

   // shifts the whole number left by one bit, shifting in the given bit and returning the bit shifted out
   int shiftLeftIn(int bit) {
      int carry = bit;
      int i = 64;

      while(true) {
         --i;
         if (i < 0) {
            return carry;
         }

         // Captures the word's top bit before the shift so it becomes the low bit of the next
         // higher word. A bit argument other than 0 or 1 would OR extra bits into word 63.
         int overflow = this.bitValue(this.bits[i] < 0);
         this.bits[i] = this.bits[i] << 1 | carry;
         carry = overflow;
      }
   }
}
