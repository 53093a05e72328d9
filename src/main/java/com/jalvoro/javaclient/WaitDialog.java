package com.jalvoro.javaclient;

import javax.swing.JDialog;

/**
 * Undecorated dialog with an indeterminate progress bar and a Cancel button; callers poll
 * isCancelled.
 */
public class WaitDialog extends JDialog {

	boolean cancelled;

	private javax.swing.JButton cancelButton;
	private javax.swing.JLabel messageLabel;
	private javax.swing.JProgressBar progressBar;

	public WaitDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		this.setUndecorated(true);
		initComponents();
		cancelled = false;

		setLocationRelativeTo(parent);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * setVisible runs on a new thread, because for a modal dialog it blocks until the dialog
	 * closes.
	 */
	public void showAsync() {
		ShowDialogTask task = new ShowDialogTask(this);
		Thread thread = new Thread(task);
		thread.start();
	}

	private void initComponents() {
		progressBar = new javax.swing.JProgressBar();
		cancelButton = new javax.swing.JButton();
		messageLabel = new javax.swing.JLabel();

		// The window close control does nothing; only Cancel or dispose ends the dialog.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		progressBar.setIndeterminate(true);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new CancelListener(this));

		messageLabel.setText("Please wait...");

		a.a.a.e layout = new a.a.a.e(getContentPane());
		getContentPane().setLayout(layout);
		layout
				.a(layout
						.a(1)
						.a(
								layout.d().f().a(
										layout.a(1).a(messageLabel, -2, 175,
												-2).a(progressBar, -1, 265,
												32767).a(2,
												cancelButton, -2, 79, -2))
										.f()));
		layout.b(layout.a(1).a(
				2,
				layout.d().f().a(messageLabel, -1, 23, 32767)
						.f(1).a(progressBar, -2, -1, -2).f(1).a(cancelButton,
								-2, 23, -2).b(11, 11, 11)));

		pack();
	}

	/**
	 * The flag is set before dispose, so it already reads true once the dialog closes.
	 */
	final void onCancel(java.awt.event.ActionEvent evt) {
		cancelled = true;
		dispose();
	}
}
