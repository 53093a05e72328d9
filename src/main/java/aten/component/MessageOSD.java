package aten.component;

import aten.model.PeerInfo;
import aten.model.PeerMessage;
import aten.model.PeerRegistry;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The agent's message board: the users the server reports ("All Users" first), the message
 * history and an input area. Text goes out through PeerRegistry.broadcast to the selected user,
 * the busy state through PeerRegistry.sendStatus. With "Pop up" on, an incoming message raises
 * the window; with "All users" on, every message goes to all users.
 */
public class MessageOSD
{
	private static MessageOSD instance = null;
	JFrame window = null;
	JList messageList;
	JTextArea inputArea;
	JButton sendButton;
	JToggleButton modeToggle;
	JComponent modeControl;
	JCheckBox optionBox;
	JCheckBox portModeBox;
	JToggleButton waitingButton;
	JComponent secondaryButton;
	MessageOSD peerHandler = this;
	private DefaultListModel users = new DefaultListModel();
	private JTextArea history = new JTextArea(12, 30);
	private int mode = 0;

	public static synchronized MessageOSD getInstance()
	{
		if (instance == null)
			instance = new MessageOSD();
		return instance;
	}

	public void init()
	{
		window = new JFrame("Message Board");
		window.addWindowListener(new MessageCloseListener(this));
		users.addElement(PeerInfo.createAllUsers());
		messageList = new JList(users);
		messageList.setCellRenderer(new PortCellRenderer());
		messageList.setSelectedIndex(0);
		messageList.addMouseListener(new ListDoubleClickListener(this));
		history.setEditable(false);
		inputArea = new JTextArea(3, 30);
		inputArea.addKeyListener(new MessageKeyListener(this));
		inputArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
		sendButton = new JButton("Send");
		sendButton.setEnabled(false);
		sendButton.addActionListener(new MessageSendListener(this));
		modeToggle = new JToggleButton("Pop up");
		modeToggle.addActionListener(new MessageToggleListener(this));
		modeControl = new JLabel("off");
		waitingButton = new JToggleButton("Busy");
		waitingButton.addActionListener(new WaitingButtonListener(this));
		secondaryButton = new JLabel("Available");
		portModeBox = new JCheckBox("All users");
		portModeBox.addActionListener(new PortModeListener(this));
		optionBox = new JCheckBox("Lock");
		optionBox.addActionListener(new OptionToggleListener(this));

		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
		controls.add(sendButton);
		controls.add(waitingButton);
		controls.add(secondaryButton);
		controls.add(modeToggle);
		controls.add(modeControl);
		controls.add(portModeBox);
		controls.add(optionBox);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(new JScrollPane(inputArea), BorderLayout.CENTER);
		bottom.add(controls, BorderLayout.SOUTH);
		window.getContentPane().add(new JScrollPane(messageList), BorderLayout.WEST);
		window.getContentPane().add(new JScrollPane(history), BorderLayout.CENTER);
		window.getContentPane().add(bottom, BorderLayout.SOUTH);
		window.pack();
	}

	public JFrame getFrame()
	{
		return window;
	}

	public void setVisible(boolean visible)
	{
		window.setVisible(visible);
	}

	public void addUser(PeerMessage peer)
	{
		users.addElement(peer);
	}

	public void updateUser(PeerInfo peer)
	{
		int i = users.indexOf(peer);
		if (i >= 0)
			users.set(i, peer);
	}

	public void removeUser(Object peer)
	{
		users.removeElement(peer);
	}

	public PeerInfo getSelfUser()
	{
		for (int i = 0; i < users.size(); i++)
			if (((PeerInfo) users.get(i)).isSelf())
				return (PeerInfo) users.get(i);
		return null;
	}

	public void refreshUsers(Object peer)
	{
		messageList.repaint();
	}

	public void showMessage(PeerInfo from, String text, int kind)
	{
		SwingUtilities.invokeLater(new MessageShowTask(this, (from == null ? "?" : from.getLabel()) + ": " + text));
	}

	public void showMessage(Object message)
	{
		history.append(message + "\n");
		if (mode == 1)
			setVisible(true);
	}

	public void hideMessage(Object message)
	{
		setVisible(false);
	}

	public void sendMessage(String text)
	{
		if (text.length() == 0)
			return;
		PeerInfo target = (PeerInfo) messageList.getSelectedValue();
		PeerRegistry.getInstance().broadcast(target, text);
		history.append("To " + (target == null ? "All Users" : target.getLabel()) + ": " + text + "\n");
		sendButton.setEnabled(false);
	}

	void openPeer(PeerInfo peer)
	{
		messageList.setSelectedValue(peer, true);
		inputArea.requestFocusInWindow();
	}

	public void setMode(int mode)
	{
		this.mode = mode;
		((JLabel) modeControl).setText(mode == 1 ? "on" : "off");
		modeToggle.setToolTipText(null);
		modeToggle.setEnabled(true);
		modeControl.setEnabled(true);
	}

	public void setPortMode(int portMode)
	{
		if (portMode == 0)
			messageList.setSelectedIndex(0);
		messageList.setEnabled(portMode != 0);
	}

	public void setWaitingState(int state)
	{
		PeerRegistry.getInstance().sendStatus((byte) (state == 0 ? 1 : 0));
		((JLabel) secondaryButton).setText(state == 0 ? "Available" : "Busy");
		waitingButton.setToolTipText(null);
		waitingButton.setEnabled(true);
		secondaryButton.setEnabled(true);
	}

	public void setOptionsEnabled(boolean enabled)
	{
		modeToggle.setEnabled(enabled);
		portModeBox.setEnabled(enabled);
	}
}
