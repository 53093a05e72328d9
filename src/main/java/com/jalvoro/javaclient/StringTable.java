package com.jalvoro.javaclient;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

/**
 * The language table that a server pushes for one viewer: text lines of key=value.
 */
public class StringTable {
    private static final HashMap<Integer, StringTable> tables = new HashMap<Integer, StringTable>();
    private final Properties strings = new Properties();

    public static synchronized StringTable getInstance(int index) {
        StringTable table = tables.get(index);
        if (table == null) {
            table = new StringTable();
            tables.put(index, table);
        }
        return table;
    }

    public void load(byte[] data, int offset, int length) {
        strings.clear();
        for (String line : new String(data, offset, length, StandardCharsets.UTF_8).split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                strings.setProperty(line.substring(0, eq), line.substring(eq + 1));
            }
        }
    }

    /** The text's wording in this table, or the text itself when the table has none. */
    public String get(String text) {
        return text == null ? null : strings.getProperty(text, text);
    }

    /** The language asked of the server: 0, English, the one language the client ships. */
    public int getLanguageCode() {
        return 0;
    }
}
