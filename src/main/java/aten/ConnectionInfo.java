/*
 * Holds one connection's port, host, address list, enabled flag and name as public fields, and is
 * serializable.
 */
package aten;

import java.io.Serializable;

public class ConnectionInfo implements Serializable {

   public int port = 0;
   public String host = null;
   public String[] addresses = null;
   public boolean enabled = false;
   public String name = "";
}
