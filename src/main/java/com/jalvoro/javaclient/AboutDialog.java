package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends javax.swing.JDialog
{

    /**
     * Creates new form AboutDialog
     */
    public AboutDialog(Frame aParent, boolean b)
    { 
        super(aParent, b);
        initComponents();
       
        // aParent must be an ApplicationFrame with a session; another frame or null fails the cast
        // or the call.
        ProductInfo lInfo = ApplicationRegistry.forSession(((ApplicationFrame)aParent).getSession().getTargetId()).getProductInfo();
       // Replaces the placeholder texts from initComponents, which must run first to create the
       // labels.
       versionLabel.setText(lInfo.getProductName() + " JavaClient Version " + lInfo.getProductVersion());
       javax.swing.ImageIcon iconImg = new javax.swing.ImageIcon(this.getClass().getResource(lInfo.getLogoPath()));
       iconLabel.setIcon(iconImg);
       copyrightLabel.setText(lInfo.getCopyRight());
       
       // Centres a fixed 420x140 dialog, overriding the size from pack; e.g. a 1920x1080 screen
       // gives x 750, y 470.
       Dimension lScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((lScreenSize.width - 420) / 2, (lScreenSize.height - 140) / 2, 420, 140);
        ApplicationRegistry.forSession(((ApplicationFrame)aParent).getSession().getTargetId()).applyStyle(this);
        DialogUtil.setDefaultButtons(getRootPane(), okButton, okButton);
    }
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents()
    {
       panel = new JPanel();
       hintLabel = new JLabel();
       versionLabel = new JLabel();
       copyrightLabel = new JLabel();
       okButton = new JButton();
       iconLabel = new JLabel();
       panel.setLayout(new FlowLayout(FlowLayout.LEFT));
       hintLabel.setText("jLabel3");
       panel.add(hintLabel);
       setTitle("About");
       setResizable(false);
       addWindowListener(new CloseListener(this));
       // Null layout: each child is placed only by its own setBounds call.
       getContentPane().setLayout(null);
       versionLabel.setFont(new Font("Tahoma", 0, 12));
       versionLabel.setText("JavaClient Version V1.0.082");
       getContentPane().add(versionLabel);
       versionLabel.setBounds(80, 20, 240, 30);
       versionLabel.getAccessibleContext().setAccessibleName("JavaClient Version V1.0.083");
       copyrightLabel.setFont(new Font("Tahoma", 0, 12));
       copyrightLabel.setText("Copyright (C) 2008 Sample Systems");
       getContentPane().add(copyrightLabel);
       copyrightLabel.setBounds(80, 50, 340, 30);
       okButton.setText("Ok");
       okButton.addActionListener(new OkListener(this));
       getContentPane().add(okButton);
       okButton.setBounds(320, 20, 70, 25);
       getContentPane().add(iconLabel);
       iconLabel.setBounds(20, 20, 50, 50);
       pack();
    }                        

    /**
     * Both close paths hide the dialog and release its resources.
     */
    void closeFromButton(ActionEvent aEvent)
    {                          
        setVisible(false);
        dispose();
    }
    
    void closeFromWindow(WindowEvent aEvent)
    {                          
        setVisible(false);
        dispose();
    }
    
    private javax.swing.JLabel  copyrightLabel;
    private javax.swing.JLabel  hintLabel;
    private javax.swing.JLabel  iconLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JPanel  panel;
    private javax.swing.JLabel  versionLabel;
    
}
