package com.jalvoro.javaclient;

/**
 * The language of a viewer's texts. Id 3 is the language they are written in, which needs no
 * translation; the client ships no other.
 */
public class Localization {
    private final int index;

    private Localization(int index) {
        this.index = index;
    }

    public static Localization forIndex(int index) {
        return new Localization(index);
    }

    public int getLanguageId() {
        return 3;
    }

    public String translate(String text) {
        return Localizer.forSession(index).translate(text);
    }
}
