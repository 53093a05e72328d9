/*
 * Callback for image-button clicks; src packs the button index in the low bits and the toggle
 * state above them.
 */
package aten.utils;

import java.awt.event.MouseEvent;

public interface ButtonClickHandler {
    public void onButtonClick(MouseEvent e, int src);
}
