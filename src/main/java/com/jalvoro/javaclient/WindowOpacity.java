package com.jalvoro.javaclient;

/**
 * Applies the transparency of the video settings to a viewer's control panel, which is drawn
 * translucent below opacity 1 while the pointer is away from it.
 */
public class WindowOpacity {
    private final int targetId;

    private WindowOpacity(int targetId) {
        this.targetId = targetId;
    }

    public static WindowOpacity forIndex(int targetId) {
        return new WindowOpacity(targetId);
    }

    public void setOpacity(float opacity) {
        ApplicationFrame frame = ApplicationFrame.findInstance(targetId);
        if (frame != null) {
            frame.getToolbar().setTranslucency(opacity < 1.0f, opacity);
        }
    }
}
