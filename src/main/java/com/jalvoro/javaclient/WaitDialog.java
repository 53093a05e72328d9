package com.jalvoro.javaclient;

import javax.swing.JDialog;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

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

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.LEADING)
						.add(
								layout.createSequentialGroup().addContainerGap().add(
										layout.createParallelGroup(GroupLayout.LEADING).add(messageLabel, GroupLayout.PREFERRED_SIZE, 175,
												GroupLayout.PREFERRED_SIZE).add(progressBar, GroupLayout.DEFAULT_SIZE, 265,
												Short.MAX_VALUE).add(GroupLayout.TRAILING,
												cancelButton, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE))
										.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				GroupLayout.TRAILING,
				layout.createSequentialGroup().addContainerGap().add(messageLabel, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.UNRELATED).add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.UNRELATED).add(cancelButton,
								GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE).add(11, 11, 11)));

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
