/*
 * Forwards each hierarchy change that carries a changed parent to TimedMessagePanel.watchParent,
 * so the panel watches the container it is in.
 */
package aten.utils;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class TimedMessageHierarchyListener implements HierarchyListener {

    final TimedMessagePanel owner;

    TimedMessageHierarchyListener(TimedMessagePanel owner) {
        this.owner = owner;
    }

    @Override
    public void hierarchyChanged(HierarchyEvent e) {
        if(e.getChangedParent()!=null){
            owner.watchParent(e.getChangedParent());
        }
    }
}
