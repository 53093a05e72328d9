/*
 * Declares the calls a viewer controller offers: starting a session or a wall tile, reading back
 * the stored session and dongle ids and the window position, and initialisation.
 */
package aten;

import aten.CC2000Agent.PortBinding;

public interface ConnectionHandler {
   public int startSession(byte[] sid, byte[] did, byte[] pos, String bladeHost,String bladePort,PortBinding portBind);
   public int getSessionInfo(final byte[] sid, final byte[] did);
   public int startWall(byte[] sid, byte[] did, int screenWidth, int screenHeight, int instanceNo);
   public byte[] getPosition();
   public int init(Object obj);
}
