package com.jalvoro.javaclient;

import javax.swing.JDialog;

/**
 * The firmware-upgrade progress dialog; the product closes it when the server reports the result.
 */
public class UpgradeDialog extends JDialog {
}
