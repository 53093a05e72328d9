package com.jalvoro.javaclient;

import javax.swing.DefaultListCellRenderer;

/**
 * Shows each user of the message board as its ServerInfo text (name@address).
 */
public class UserListRenderer extends DefaultListCellRenderer {
}
