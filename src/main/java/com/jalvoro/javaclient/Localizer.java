package com.jalvoro.javaclient;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-session translator of the user-interface texts: a text found in the session's language
 * table (StringTable, pushed by the device) is shown in its wording there, any other as written.
 */
public class Localizer {

    private static final Map<Integer, Localizer> instances = new HashMap<Integer, Localizer>();

    private final TextRenderer textRenderer = new TextRenderer();
    private final int id;
    private int state;

    private Localizer(int id) {
        this.id = id;
    }

    public static synchronized Localizer forSession(int id) {
        Localizer l = instances.get(id);
        if (l == null) {
            l = new Localizer(id);
            instances.put(id, l);
        }
        return l;
    }

    public String translate(String text) {
        return StringTable.getInstance(id).get(text);
    }

    public TextRenderer getTextRenderer() {
        return textRenderer;
    }

    public void setState(int state) {
        this.state = state;
    }
}
