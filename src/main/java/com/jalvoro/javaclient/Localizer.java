package com.jalvoro.javaclient;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-session translator of the user-interface texts; the texts are English and shown as
 * written.
 */
public class Localizer {

    private static final Map<Integer, Localizer> instances = new HashMap<Integer, Localizer>();

    private final TextRenderer textRenderer = new TextRenderer();
    private int state;

    public static synchronized Localizer forSession(int id) {
        Localizer l = instances.get(id);
        if (l == null) {
            l = new Localizer();
            instances.put(id, l);
        }
        return l;
    }

    public String translate(String text) {
        return text;
    }

    public TextRenderer getTextRenderer() {
        return textRenderer;
    }

    public void setState(int state) {
        this.state = state;
    }
}
