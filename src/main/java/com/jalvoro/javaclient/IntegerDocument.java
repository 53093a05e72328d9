package com.jalvoro.javaclient;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text document that takes digits only, up to maxLength characters.
 */
public class IntegerDocument extends PlainDocument {
    private int maxLength;

    public IntegerDocument(int maxLength, int digits) {
        this.maxLength = Math.min(maxLength, digits);
    }

    public void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
        if (s != null && s.matches("[0-9]*") && getLength() + s.length() <= maxLength) {
            super.insertString(offset, s, a);
        }
    }
}
