package com.jalvoro.javaclient;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Brightness slider: moves all three colour gains of the renderer together.
 */
public class BrightnessDialog extends JDialog implements ChangeListener {
    private final ColorListener listener;
    private final JSlider slider = new JSlider(-128, 128, 0);

    public BrightnessDialog(Frame owner, boolean modal, ColorListener listener) {
        super(owner, "Brightness/Contrast", modal);
        this.listener = listener;
        slider.addChangeListener(this);
        getContentPane().add(slider);
        pack();
    }

    public void positionAt(int x, int y) {
        setLocation(x, y);
    }

    public void stateChanged(ChangeEvent e) {
        int v = slider.getValue();
        listener.applyGains(v, v, v);
    }
}
