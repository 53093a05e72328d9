/*
 * Catches keyboard events, encodes each one as scan codes and matches them against the device's
 * encoded macros, holding events back while a macro prefix is partly matched. filter returns 1 to
 * swallow an event. On a full match it discards the held events and triggers the macro action; on
 * a partial match it queues a copy and starts a two-second timer. Otherwise it replays the queue
 * through the on-screen keyboard and lets the event pass. When the timer fires, ExpiryListener
 * calls flushPendingEvents. Match progress is kept in each EncodedMacro's matchPosition and
 * checksum, and is reset on a miss or once two seconds have passed since the first partial code.
 */
package aten.Macro;

import aten.CC2000Agent.DeviceClientManager;
import aten.OSDToolBar.OnScreenKeyboard;
import aten.core.KeyEventFilter;

import com.jalvoro.javaclient.EncodedMacro;
import com.jalvoro.javaclient.KeyMapTables;
import com.jalvoro.javaclient.MacroManager;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Timer;

// Listens for matching macro patterns in the incoming character stream.
public class MacroKeyFilter extends Component implements KeyEventFilter 
{
	/**
	 * Filters created so far, one per slot, searched in a linear scan by getInstance.
	 */
	private static Vector instances = new Vector();
	private int slot = -1;	// slot of the device associated with this instance
	
	public int getSlot() { return slot; }
	
	// The global key filter should be implemented as a singleton object. There should be at most
	// one instance of this object created
	public static MacroKeyFilter getInstance(int slot)
	{
		int deviceCount = DeviceClientManager.getDeviceCount();
		// The slot argument is overwritten with 0, so every caller gets the slot-0 filter; null is
		// returned only when getDeviceCount reports fewer than one device.
		slot = 0; // only the first slot is served
		if (slot > deviceCount - 1)
			return null;
	
		MacroKeyFilter instance = null;
		
		for (Iterator i = instances.iterator(); i.hasNext(); )
		{
			instance = (MacroKeyFilter)i.next();
			if (instance.getSlot() == slot)
				return instance;
		}
		
		// There is no instance. Creates a new one
		instance = new MacroKeyFilter(slot);
		instances.add(instance);
		return instance;
	}
	
	private MacroKeyFilter(int slot)
	{
		this.slot = slot;
		// The Swing timer fires 2000 ms after it is started and keeps firing until stopped;
		// flushPendingEvents stops it.
		idleTimer = new Timer(2000, new ExpiryListener(this)); 
	}
	
	private Timer idleTimer;
	Vector pendingEvents = new Vector();
	Vector handlers = null;
	long lastKeyTime = 0;
	/**
	 * Counts complete matches accepted within the two-second window, shared by all instances.
	 */
	static int matchCount = 0;
	
	/**
	 * Replays held presses and releases to this slot's on-screen keyboard in the order they
	 * arrived; any other event type in the queue is dropped. It is called both from the timer
	 * thread and from filter.
	 */
	synchronized void flushPendingEvents()
	{
		idleTimer.stop();
		int n = pendingEvents.size();
		for (int i = 0; i < n; ++i)
		{
			KeyEvent ke = (KeyEvent)pendingEvents.get(i);
			if (ke.getID() == KeyEvent.KEY_PRESSED)
			{
				OnScreenKeyboard.getInstance(slot).keyPanel.sendKey(this, 0, 
					ke.getKeyCode(), ke.getKeyChar(), ke.getKeyLocation(), true);
			}
			else if (ke.getID() == KeyEvent.KEY_RELEASED)
			{
				OnScreenKeyboard.getInstance(slot).keyPanel.sendKey(this, 0, 
					ke.getKeyCode(), ke.getKeyChar(), ke.getKeyLocation(), false);
			}
		}
		// Clearing after the loop keeps the same events from being replayed a second time.
		pendingEvents.clear();
	}
	
	// This is where we check for a macro pattern match.
	// Returns 1 if the event was consumed, 0 otherwise
	@Override
	public int filter(KeyEvent event)
	{
		int release = 0;
		if (event.getID() == KeyEvent.KEY_RELEASED)
			release = 1;
		
		// matchKey returns a handler index of 0 or more on a complete match, -2 while some macro
		// is still partly matched, and -1 otherwise.
		int handlerId = matchKey(release, event);
		if (handlerId >= 0)	
		{
			// There is match. Flags that there is no 
			// pending match
			pendingEvents.clear();	
			idleTimer.stop(); // make sure the timer is not running
			com.jalvoro.javaclient.MacroManager.getInstance().triggerAction(handlerId);
			lastKeyTime = 0;
			return 1;
		}
		else if (handlerId == -2)	// there is a pending match
		{
			// The event's fields are copied into a new KeyEvent, and that copy is the one queued
			// for replay.
			KeyEvent ke = new KeyEvent(event.getComponent(), event.getID(), event.getWhen(), 
				event.getModifiers(), event.getKeyCode(), event.getKeyChar(), event.getKeyLocation());
			pendingEvents.add(ke);
			// Arms the idle timer so held keys are replayed if the match does not complete.
			idleTimer.start();
			return 1;
		}
		else
		{
			// Held events go out before 0 is returned, which leaves this event to the caller, so
			// it follows them in order.
			flushPendingEvents(); // make sure all pending events are flushed out
			return 0;
		}
	}
	
	// Replaces left / right modifier keys with generic keys with same modifier flags set
	@Override
	public KeyEvent translate(KeyEvent event)
	{
		// Only the key that MacroManager reports as Alt or Ctrl, at its reported location, is
		// rewritten as a generic VK_ALT or VK_CONTROL with location LEFT and a blank char, and a
		// press adds the matching DOWN mask. If both tests match, Ctrl wins because it is checked
		// second.
		MacroManager mm = MacroManager.getInstance();
		int loc = KeyEvent.KEY_LOCATION_LEFT;
		int replacementKeyCode = 0;
		boolean bReplace = false;
		KeyEvent ke = event;
		
		int modifiers = event.getModifiers();
		if (event.getKeyCode() == mm.getAltKeyCode() && event.getKeyLocation() == mm.getAltKeyLocation())
		{
			replacementKeyCode = KeyEvent.VK_ALT;
			bReplace = true;
			if (event.getID() == KeyEvent.KEY_PRESSED)
				modifiers |= InputEvent.ALT_DOWN_MASK;
		}

		if (event.getKeyCode() == mm.getCtrlKeyCode() && event.getKeyLocation() == mm.getCtrlKeyLocation())
		{
			replacementKeyCode = KeyEvent.VK_CONTROL;
			bReplace = true;
			if (event.getID() == KeyEvent.KEY_PRESSED)
				modifiers |= InputEvent.CTRL_DOWN_MASK;
		}
		
		if (bReplace)
		{
			ke = new KeyEvent((Component)event.getSource(), event.getID(),
				event.getWhen(), modifiers, replacementKeyCode, ' ', loc);
		}
		return ke;
	}
	
	/**
	 * Encodes the event as press or release scan codes through KeyMapTables, then feeds them to
	 * findHandler one at a time. It returns the first complete match index at once; otherwise it
	 * returns the result for the last code, -2 or -1.
	 */
	int matchKey(int release, KeyEvent event)
	{
		KeyMapTables m = KeyMapTables.getInstance();
		int length = 0;
		byte scanCodes[] = new byte[128];
		
		int keyCode = event.getKeyCode();
			
		if (release == 0)
		{
			length = m.encodePress(keyCode, 0, scanCodes);
		}
		else
		{
			length = m.encodeRelease(keyCode, 0, scanCodes);
		}
		// If more than two seconds have passed since the first partial code, all macro progress is
		// discarded before this key is matched.
		if (lastKeyTime != 0 && System.currentTimeMillis() - lastKeyTime > 2000)
		{
			lastKeyTime = 0;
			for (int i = 0; i < handlers.size(); ++i)
			{
				EncodedMacro handler = (EncodedMacro)handlers.get(i);
				handler.reset();
			}
		}
		
		// Each scan code is sent as a two-byte array ending in 0, because matchSequence reads
		// codes until it reaches a 0 byte.
		byte[] sc = new byte[2];
		sc[1] = 0;
		int handlerId = -1;
		
		for (int j = 0; j < length; ++j)
		{
			sc[0] = scanCodes[j];
			handlerId = findHandler(sc);
			switch(handlerId)
			{
				case -1:
				{
					// No macro continues, so the timing is cleared and every macro's progress is
					// reset.
					lastKeyTime = 0;
					for (int i = 0; i < handlers.size(); ++i)
					{
						EncodedMacro handler = (EncodedMacro)handlers.get(i);
						handler.reset();
					}
				}
				break;
				
				case -2:
				{
					// lastKeyTime marks the first code of a partial match, not the latest one, so
					// the two-second window covers the whole macro.
					if (lastKeyTime == 0)
						lastKeyTime = System.currentTimeMillis();
				}
				break;
				
				default:
				{ // there is a match. Return it
					// A complete match that took more than 2000 ms from its first code is
					// rejected; for example, a first code at t=1000 and a last at t=3500 give
					// 2500, so -1 is returned. If lastKeyTime is still 0, the difference also
					// exceeds 2000.
					if (System.currentTimeMillis() - lastKeyTime > 2000)
					{
						lastKeyTime = 0;
						for (int i = 0; i < handlers.size(); ++i)
						{
							EncodedMacro handler = (EncodedMacro)handlers.get(i);
							handler.reset();
						}
						handlerId = -1;
					}
					else 
						++matchCount;
					
					return handlerId;
				}
			}
		}
	
		return handlerId;
	}
	
	// returns index of matching handler. -1 if no macro currently has pending match.
	// -2 if no match but there is still pending match
	int findHandler(byte[] scanCodes)
	{
		int handlerIndex = -1, bestMatchIndex = -1;
		
		// The handler list is fetched again on every call and kept in the field that matchKey's
		// reset loops read.
		handlers = com.jalvoro.javaclient.MacroManager.getDefaultInstance(slot).getEncodedEvents();
		if (handlers == null)
			return handlerIndex;
			
		if (handlers.size() == 0)
			return handlerIndex;
		
		for (int i = 0; i < handlers.size(); ++i)
		{
			EncodedMacro em = (EncodedMacro)handlers.get(i);
			int result = matchSequence(em, scanCodes, em.matchPosition);
			
			if (result == 0)
				em.reset();
			else
			{	// there is at least a partial match
				handlerIndex = -2;
				em.matchPosition = result;
				
				if (em.matchPosition == em.sequence[0]) // complete match
				{
					if ((em.checksum & 0x000000FF) == (((int)em.sequence[1]) & 0x000000FF)) // complete match
					{
						bestMatchIndex = handlers.indexOf(em);
						em.reset();
						break;
					}
					else
					{
						em.reset();
					}
				}
			}
		}
		
		if (bestMatchIndex != -1)
			return bestMatchIndex;
		else
			return handlerIndex;
	}
	
	
	// returns the new match position if there is a (possibly incomplete) match
	// return 0 if completely wrong
	int matchSequence(EncodedMacro macro, byte[] codes, int startIndex)
	{
		byte scanCodes[] = macro.sequence;
		if (scanCodes == null)
			return 0;
		
		int length = scanCodes.length;
		
		// A stored position past the end of the array counts as a miss.
		if (macro.matchPosition > length) 
		{
			return 0;
		}
		 
		int i = 0, j = startIndex;
		while (codes[i] != 0)
		{
			if (codes[i] != scanCodes[j + 2])
			{
				j = 0; break;
			}
			else
			{
				j ++; 
				macro.checksum += codes[i] & 0x000000FF;
				i++;
				// Stops at the end of the array, so the returned position is never larger than its
				// length.
				if (j == length) 
				{
					break;
				}
			}
		}
		
		return j;
	}
}
