/*
 * Pair of booleans that counts as active when either one is set.
 */
package com.jalvoro.javaclient;

public class DualFlag {
   boolean primary;
   boolean secondary;

   public boolean isActive() {
      return this.primary || this.secondary;
   }
}
