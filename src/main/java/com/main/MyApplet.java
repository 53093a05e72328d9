package com.main;

import javax.swing.JApplet;

/**
 * The applet that hosts the viewer's content pane when it runs embedded in a page.
 */
public class MyApplet extends JApplet {
}
