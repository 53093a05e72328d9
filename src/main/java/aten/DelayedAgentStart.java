/*
 * Waits five seconds on its own thread, then calls handleOpen(null) on the device client manager;
 * any exception is printed and swallowed.
 */
package aten;

import aten.CC2000Agent.DeviceClientManager;

class DelayedAgentStart implements Runnable {
    final ViewerHost owner;

    DelayedAgentStart(ViewerHost vh) {
        this.owner = vh;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(5000);
            DeviceClientManager.getInstance().handleOpen(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
