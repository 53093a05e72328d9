package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the button action to toggleChat on the dialog it was built with.
 */
class ActionForwarderC implements ActionListener {
	final MessageBoardDialog adaptee;
	
	ActionForwarderC(MessageBoardDialog mbd) {
	    this.adaptee = mbd;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		adaptee.toggleChat(e);
	} 
}
