/*
 * Runnable that asks the grid to notify its host when it runs.
 */
package com.jalvoro.javaclient;

// Notifies the host once the grid layout has been updated
class LayoutTask implements Runnable {
	final GridPanel grid;

	LayoutTask(GridPanel grid) {
		this.grid = grid;
	}
	
	@Override
	public void run () {
		grid.notifyHost();
	}
}
