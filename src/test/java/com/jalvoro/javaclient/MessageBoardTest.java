package com.jalvoro.javaclient;

import static com.jalvoro.javaclient.VirtualMediaTest.find;
import static com.jalvoro.javaclient.VirtualMediaTest.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class MessageBoardTest {

	@Test
	@Timeout(30)
	void tracksLocksAndChatsWithTheOtherUsers() throws Exception {
		List<Object[]> calls = new CopyOnWriteArrayList<>();
		ApplicationFrame frame = VirtualMediaTest.frame(9421, VirtualMediaTest.product(calls));
		MessageBoardDialog board = new MessageBoardDialog(frame);
		ServerInfo me = new ServerInfo(2, "me", 4);
		ServerInfo alice = new ServerInfo(3, "alice", 0);
		alice.setSelected(true);
		PacketData users = event(1, 0, null);
		users.items = new Vector<>(Arrays.asList(alice, me, new ServerInfo(255, "All Users", 8)));
		try {
			onEdt(() -> board.handleMessage(users));
			assertTrue(board.isKvmLockedByOther());
			assertEquals("alice  occupied KVM.", board.getLockMessage());
			assertFalse(board.kvmLockButton.isEnabled() || board.kmLockButton.isEnabled());

			alice.setSelected(false);
			onEdt(() -> board.handleMessage(event(4, 3, alice)));
			assertFalse(board.isKvmLockedByOther());
			assertEquals("", board.getLockMessage());
			assertTrue(board.kvmLockButton.isEnabled() && board.kmLockButton.isEnabled());

			onEdt(board.kvmLockButton::doClick);
			assertEquals(Arrays.asList(4, 2, 1), sent(calls));
			me.setSelected(true);
			onEdt(() -> board.handleMessage(event(4, 2, me)));
			assertFalse(board.isKvmLockedByOther());
			assertTrue(board.kvmLockButton.isEnabled());
			assertFalse(board.kmLockButton.isEnabled());

			JTextArea input = find(board, JTextArea.class);
			JTextPane history = find(board, JTextPane.class);
			Action enter = input.getActionMap().get(input.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
			Object ctrlEnter = input.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK));
			assertTrue(enter instanceof SendKeyAction);
			assertEquals("insert-break", ctrlEnter);
			assertEquals("Please input message with length from 1 to 512 characters.",
					VirtualMediaTest.message(() -> enter.actionPerformed(new ActionEvent(input, 0, ""))));
			onEdt(() -> {
				((JList<?>) find(board, JList.class)).setSelectedValue(alice, false);
				input.setText("hi\nyo");
				enter.actionPerformed(new ActionEvent(input, 0, ""));
			});
			PacketData chat = last(calls);
			assertEquals(Arrays.asList(2, 2, "  hi\r\n  yo\r\n"), Arrays.asList(chat.type, chat.rows, chat.name));
			assertArrayEquals(new Object[] {alice}, chat.args);
			assertEquals("", input.getText());
			PacketData reply = event(2, 3, null);
			reply.name = "alice:\r\n  ok\r\n";
			onEdt(() -> board.handleMessage(reply));
			assertEquals("me:\r\n  hi\r\n  yo\r\nalice:\r\n  ok\r\n", history.getText());

			onEdt(board.chatToggleButton::doClick);
			assertEquals(Arrays.asList(3, 2, 0), sent(calls));
			onEdt(() -> board.handleMessage(reply));
			assertEquals("me:\r\n  hi\r\n  yo\r\nalice:\r\n  ok\r\n", history.getText());
		} finally {
			board.dispose();
			frame.dispose();
		}
	}

	private static PacketData event(int type, int user, ServerInfo server) {
		PacketData e = new PacketData();
		e.type = type;
		e.rows = user;
		e.server = server;
		return e;
	}

	/** The last packet the board handed to the product. */
	private static PacketData last(List<Object[]> calls) {
		for (int i = calls.size() - 1; ; i--) {
			if (calls.get(i)[0].equals("handleKey")) {
				return (PacketData) calls.get(i)[1];
			}
		}
	}

	private static List<Integer> sent(List<Object[]> calls) {
		PacketData p = last(calls);
		return Arrays.asList(p.type, p.rows, p.cols);
	}
}
