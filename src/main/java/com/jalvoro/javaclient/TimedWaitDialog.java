package com.jalvoro.javaclient;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Small "Waiting..." dialog whose timer disposes it once started.
 */
public class TimedWaitDialog extends JDialog
{
    private Timer timer = null;
    private JLabel messageLabel = null;

    /**
     * Builds the label from the current message field, so setMessage afterwards updates the label
     * directly.
     */
    public void buildUi(boolean aStartNow)
    {
       // The close button does nothing; the dialog closes only through dispose, which the timer
       // calls.
       setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
       setBounds(new Rectangle(300, 300, 250, 100));
       setTitle("Waiting...");
       messageLabel = new JLabel(message);
       messageLabel.setBorder(BorderFactory.createEmptyBorder(10,30,10,10));
       Container pane = getContentPane();
       pane.setLayout(new FlowLayout(FlowLayout.CENTER, 0,0));
       pane.add(messageLabel);
       // closes the dialog after four seconds once started
       timer = new Timer(4000, new DisposeAction(this));
       if( aStartNow )
          timer.start();
    }

   String message = "Auto sync in progress";
   /**
    * Works before or after buildUi; the label changes only once it exists.
    */
   void setMessage(String aMessage)
   {
       message = aMessage;
       if( messageLabel != null )
         messageLabel.setText(aMessage);
   }

   public TimedWaitDialog(Frame frame, boolean modal, boolean startNow)
   {
      super(frame, modal);
      buildUi(startNow);
   }

   /**
    * No owner, and the timer is not started here, so the dialog stays until disposed.
    */
   public TimedWaitDialog()
   {
      buildUi(false);
   }
}
