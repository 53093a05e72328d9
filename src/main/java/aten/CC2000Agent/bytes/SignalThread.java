/*
 * Runs a thread that waits on its own monitor while the public signaled flag is false; another
 * thread must set the flag and call notify on this object to wake it.
 */
package aten.CC2000Agent.bytes;

// This class implements the general architecture for a thread that must wait for a signal
// before it does actual work
public class SignalThread extends Thread
{
	public boolean signaled = false;
	
	public void run()
	{
		while (true)
		{
			synchronized(this)
			{
				while (!signaled)
				{
					try
					{
						wait();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}
}
