package aten.Macro;

import com.jalvoro.javaclient.KeyMapTables;
import com.jalvoro.javaclient.MacroManager;

/**
 * One-time macro setup of the agent: MacroManager encodes macro keys (export, server records)
 * through the KeyMapTables mapper, as the product viewers configure it.
 */
public class MacroStore
{
	public static void initialize()
	{
		MacroManager.configure(false, KeyMapTables.getInstance());
	}
}
