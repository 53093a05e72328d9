/*
 * Extends the connection window with server control buttons and keeps their visibility and enabled
 * state in step with the connection. Visibility follows the options the Product settings support.
 * When connected, each button's enabled state follows a feature flag; when disconnected, every
 * control except login is disabled. The previous connected flag is kept so that a dropped
 * connection is reported once.
 */
package com.jalvoro.javaclient;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class ConnectionControlFrame extends ConnectionFrame {
   private int ownerId;
   private JButton rebootButton;
   private JButton kvmButton;
   private JButton stopButton;
   private JButton consoleButton;
   private JButton logoutButton;
   private JButton loginButton;
   boolean connected;

   public void logout() {
      // Clearing the flag first means the setConnected(false) call below sees no drop and shows no
      // lost-connection message.
      this.connected = false;
      this.setConnected(false);
      super.logout();
   }

   public void setConnected(boolean connected) {
      // Visibility is decided by options 1001, 1002 and 1003 whether or not the connection is up;
      // enabled state is handled separately below.
      if (this.settings.isOptionSupported(1001)) {
         this.rebootButton.setVisible(true);
      } else {
         this.rebootButton.setVisible(false);
      }

      if (this.settings.isOptionSupported(1002)) {
         this.stopButton.setVisible(true);
      } else {
         this.stopButton.setVisible(false);
      }

      if (this.settings.isOptionSupported(1003)) {
         this.kvmButton.setVisible(true);
      } else {
         this.kvmButton.setVisible(false);
      }

      // Compares against the old value before it is overwritten below, so the message appears only
      // on a change from connected to disconnected.
      if (this.connected && !connected) {
         DialogUtil.showMessage(this, "Lost server connection.", "Message", JOptionPane.PLAIN_MESSAGE, this.ownerId);
      }

      this.connected = connected;
      if (connected) {
         // Feature flags 1, 8, 2 and 4 enable reboot, stop, console and KVM respectively; logout
         // is always enabled and login always disabled while connected.
         if (this.settings.isFeatureEnabled(1)) {
            this.rebootButton.setEnabled(true);
         } else {
            this.rebootButton.setEnabled(false);
         }

         if (this.settings.isFeatureEnabled(8)) {
            this.stopButton.setEnabled(true);
         } else {
            this.stopButton.setEnabled(false);
         }

         if (this.settings.isFeatureEnabled(2)) {
            this.consoleButton.setEnabled(true);
         } else {
            this.consoleButton.setEnabled(false);
         }

         this.logoutButton.setEnabled(true);
         this.loginButton.setEnabled(false);
         if (this.settings.isFeatureEnabled(4)) {
            this.kvmButton.setEnabled(true);
         } else {
            this.kvmButton.setEnabled(false);
         }
      } else {
         this.rebootButton.setEnabled(false);
         this.stopButton.setEnabled(false);
         this.consoleButton.setEnabled(false);
         this.logoutButton.setEnabled(false);
         this.loginButton.setEnabled(true);
         this.stopButton.setEnabled(false);
         this.kvmButton.setEnabled(false);
      }

   }
}
