/*
 * Opens the peer selected in the owning MessageOSD's list on a double click, but only while
 * PeerRegistry.enabled is set, the selection is not index 0, and a peer handler is present.
 */
package aten.component;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ListDoubleClickListener extends MouseAdapter {

    final MessageOSD osd;

    ListDoubleClickListener(MessageOSD osd) {
        super();
        this.osd = osd;
    }

    public void mouseClicked(MouseEvent e) {
        if (!aten.model.PeerRegistry.enabled) return;

        // the first list entry is never opened.
        if (osd.messageList.getSelectedIndex() == 0) return;

        if (e.getClickCount() >= 2) {
            if ( osd.peerHandler != null)
                osd.peerHandler.openPeer((aten.model.PeerInfo)osd.messageList.getSelectedValue());
        }
    }
}
