/*
 * A serializable record of an id, a host string and its view settings.
 */
package aten.utils.Data;

import java.io.Serializable;

public class ConnectionSettings implements Serializable {
	public int id = 0;
	public String host = "";
	public ViewSettings config = null;
}
