/*
 * Runnable that calls showMessage on the given MessageOSD with the captured message.
 */
package aten.component;

class MessageShowTask implements Runnable {
	final MessageOSD osd;
	final Object message;

	MessageShowTask(MessageOSD osd, Object message) {
		this.osd = osd;
		this.message = message;
	}

	public void run() {
		osd.showMessage(message);
	}

}
