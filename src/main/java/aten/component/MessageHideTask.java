/*
 * Runnable that calls hideMessage on the given MessageOSD with the captured message.
 */
package aten.component;

class MessageHideTask implements Runnable {
	final MessageOSD osd;
	final Object message;

	MessageHideTask(MessageOSD osd, Object message) {
		this.osd = osd;
		this.message = message;
	}

	public void run() {
		osd.hideMessage(message);
	}

}
