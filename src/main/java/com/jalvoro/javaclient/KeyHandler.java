package com.jalvoro.javaclient;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keyboard path from the viewer window to the product. Keys are queued on the event thread and
 * sent on the window's 40 ms timer as handleRequest(state, key code): 401/0 press, 402/1 release,
 * 2 a whole key combination. The macro recorder and the on-screen keyboard see every key.
 */
public class KeyHandler {
    private final ApplicationFrame frame;
    private final SoftkeyFrame softkeyFrame;
    private final ConcurrentLinkedQueue<int[]> pending = new ConcurrentLinkedQueue<int[]>();
    private KeyListener keyListener;

    public KeyHandler(ApplicationFrame frame, boolean hasHook) {
        this.frame = frame;
        softkeyFrame = new SoftkeyFrame(frame);
        softkeyFrame.softkeyPanel.setKeyHandler(frame);
    }

    public SoftkeyFrame getSoftkeyFrame() {
        return softkeyFrame;
    }

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void update() {
        for (int[] key = pending.poll(); key != null; key = pending.poll()) {
            frame.getHandler().handleRequest(key[0], key[1]);
        }
    }

    public void pressKey(int code) {
        sendKey(2, code);
    }

    public void sendKey(int state, int keyCode) {
        pending.add(new int[] {state, keyCode});
    }

    public void handleKey(KeyEvent e, Locale locale, boolean echo) {
        if (e.getID() == KeyEvent.KEY_TYPED) {
            return;
        }
        boolean pressed = e.getID() == KeyEvent.KEY_PRESSED;
        if (keyListener != null) {
            if (pressed) {
                keyListener.keyPressed(e);
            } else {
                keyListener.keyReleased(e);
            }
        }
        sendKey(e.getID(), e.getKeyCode());
        if (echo) {
            softkeyFrame.softkeyPanel.handleKey(e, pressed);
        }
    }
}
