/*
 * Window listener for the control panel started by PanelLauncher; closing that panel exits the
 * whole application with status 0 through AppLauncher.exit.
 */
package aten.OSDToolBar;

import com.jalvoro.javaclient.AppLauncher;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PanelCloseExitAdapter extends WindowAdapter {
    final PanelLauncher pl;

    PanelCloseExitAdapter(final PanelLauncher pl) {
        this.pl = pl;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        AppLauncher.exit(0);
    }
}
