package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the button action to toggleKvmLock on the dialog it was built with.
 */
class ActionForwarderB implements ActionListener {
	final MessageBoardDialog adaptee;
	
	ActionForwarderB(MessageBoardDialog mbd) {
	    this.adaptee = mbd;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		adaptee.toggleKvmLock(e);
	} 
}
