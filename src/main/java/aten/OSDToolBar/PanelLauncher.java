/*
 * Builds an IconControlPanel owned by a fresh JFrame, makes the panel exit the application on
 * close, and shows it.
 */
package aten.OSDToolBar;

import javax.swing.JFrame;

final class PanelLauncher implements Runnable {
    @Override
    public void run() {
        IconControlPanel P;
        JFrame F;

        F = new JFrame();
        P = new IconControlPanel(F, true);

        P.addWindowListener(new PanelCloseExitAdapter(this));
        P.setVisible(true);
    }
}
