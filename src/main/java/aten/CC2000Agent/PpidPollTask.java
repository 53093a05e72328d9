/*
 * Timer task installed after a ppid arrives; each run calls heartbeat.
 */
package aten.CC2000Agent;

import java.util.TimerTask;

class PpidPollTask extends TimerTask {

	final AgentClient client;
	PpidPollTask(AgentClient agentclient) {
		client = agentclient;
	}	
	
	@Override
	public void run() {
		client.heartbeat();
	}
}
