/*
 * Timer callback that hands control back to its MacroKeyFilter, which then replays the key events
 * it held.
 */
package aten.Macro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExpiryListener implements ActionListener
{
	final MacroKeyFilter owner;
	
	ExpiryListener(MacroKeyFilter o)
	{
		owner = o;
	}

	public void actionPerformed(ActionEvent e)
	{
		owner.flushPendingEvents();
	}	
}
