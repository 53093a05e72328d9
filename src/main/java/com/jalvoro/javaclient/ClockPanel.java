/*
 * Shows a running clock in three two-digit text fields. setTime records a base Calendar and the
 * wall-clock moment it was set, and each actionPerformed call adds the seconds elapsed since then
 * to a copy of the base before displaying it. Typing a key stops the ticker timer.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Calendar;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class ClockPanel extends JPanel implements ActionListener, KeyListener {
   Calendar baseTime;
   boolean running;
   long startMillis;
   Timer ticker;
   private JTextField hourField;
   private JTextField minuteField;
   private JTextField secondField;

   public void setTime(Calendar baseTime) {
      this.baseTime = baseTime;
      this.running = true;
      this.startMillis = System.currentTimeMillis();
      this.displayTime(baseTime);
   }

   void setFields(int hour, int minute, int second) {
      // %02d pads to two digits, so 7 is shown as 07.
      String hourText = String.format("%02d", hour);
      String minuteText = String.format("%02d", minute);
      String secondText = String.format("%02d", second);
      this.hourField.setText(hourText);
      this.minuteField.setText(minuteText);
      this.secondField.setText(secondText);
   }

   void displayTime(Calendar calendar) {
      // Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND, so the hour is shown on
      // a 24-hour scale.
      this.setFields(calendar.get(11), calendar.get(12), calendar.get(13));
   }

   public void actionPerformed(ActionEvent e) {
      // Ticks that arrive before setTime, or while the panel is hidden, do nothing.
      if (!this.running) {
         return;
      }

      if (!this.isVisible()) {
         return;
      }

      // Integer division drops partial seconds: 125500 ms after setTime gives 125, which turns
      // 10:00:00 into 10:02:05.
      long elapsedSeconds = (System.currentTimeMillis() - this.startMillis) / 1000L;

      // advance the base time by the seconds elapsed since it was set
      Calendar adjustedTime = (Calendar)this.baseTime.clone();
      // Working on the clone leaves baseTime unchanged, so every tick adds the full elapsed time
      // to the same starting point.
      adjustedTime.add(13, (int)elapsedSeconds);

      this.displayTime(adjustedTime);
   }

   public void keyTyped(KeyEvent e) {
      this.ticker.stop();
   }

   public void keyPressed(KeyEvent e) {
   }

   public void keyReleased(KeyEvent e) {
   }
}
