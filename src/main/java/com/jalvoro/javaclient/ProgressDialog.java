package com.jalvoro.javaclient;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class ProgressDialog extends JDialog
{
  JProgressBar progressBar;

  public ProgressDialog(JFrame frameObject)
  {
    super(frameObject, false);
    setUndecorated(true);

    this.progressBar = new JProgressBar();
    this.progressBar.setMaximum(100);
    this.progressBar.setMinimum(0);

    getContentPane().add(this.progressBar);

    setProgress(0);
    setSize(150, 25);
    setLocationRelativeTo(frameObject);
  }

  public void setProgress(int percent) {
    this.progressBar.setValue(percent);
  }
}
