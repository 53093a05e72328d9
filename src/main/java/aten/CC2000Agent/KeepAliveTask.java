/*
 * Timer task that calls the given AgentClient's heartbeat on every run.
 */
package aten.CC2000Agent;

import java.util.TimerTask;

class KeepAliveTask extends TimerTask {
	final AgentClient client;

	KeepAliveTask(AgentClient agentclient) {
		client = agentclient;
	}

	@Override
	public void run() {
		client.heartbeat();
	}
}
