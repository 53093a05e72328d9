/*
 * Renders each PeerInfo list entry as a label whose text is the entry's toString and whose icon is
 * a strip of 16-pixel status images. The status images are loaded once per class from the
 * classpath. The renderer owns one offscreen image that it clears and redraws for every cell, and
 * it hands the same wrapped ImageIcon to each cell. The strip has three columns when
 * PeerRegistry.enabled is set and two otherwise; in peer mode the first column holds the hop flag.
 */
package aten.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class PortCellRenderer extends JLabel implements ListCellRenderer {
    /**
     * Each icon is loaded when the class initialises; a missing resource leaves the field null, as
     * loadIcon returns null.
     */
    static final ImageIcon shareModeIcon = loadIcon("/resources/images/sharemode.gif");
    static final ImageIcon occupiedIcon = loadIcon("/resources/images/occupied.gif");
    static final ImageIcon beenOccupiedIcon = loadIcon("/resources/images/beenoccupied.gif");
    static final ImageIcon singleOperateIcon = loadIcon("/resources/images/singleoperate.gif");
    static final ImageIcon viewOnlyIcon = loadIcon("/resources/images/viewonly.gif");
    static final ImageIcon noRightIcon = loadIcon("/resources/images/noright.gif");
    static final ImageIcon groupUserIcon = loadIcon("/resources/images/groupuser.gif");
    static final ImageIcon emptyIcon = loadIcon("/resources/images/empty.gif");
    static final ImageIcon busyIcon = loadIcon("/resources/images/busy.gif");
    static final ImageIcon topmostIcon = loadIcon("/resources/images/topmost.gif");

    static final ImageIcon listeningIcon = loadIcon("/resources/images/listening.jpg");
    static final ImageIcon muteListeningIcon = loadIcon("/resources/images/mutelistening.jpg");
    static final ImageIcon talkingIcon = loadIcon("/resources/images/talking.jpg");
    static final ImageIcon muteTalkingIcon = loadIcon("/resources/images/mutetalking.jpg");
    static final ImageIcon waitingIcon = loadIcon("/resources/images/waiting.jpg");

    // number of 16px icon columns drawn in front of the text
    int columns = 3;

    /**
     * Offscreen strip shared by every cell; icon wraps it once so rendering a cell allocates no
     * new image.
     */
    Image image = null;
    Graphics2D graphics;

    ImageIcon icon;


    PortCellRenderer() {

        // The column count is read once at construction and fixes the image width, e.g. 3 columns
        // give a 48x16 strip.
        if (aten.model.PeerRegistry.enabled)  // if peer mode
            columns = 3;
        else
            columns = 2;

        image = new BufferedImage(16*columns, 16, BufferedImage.TYPE_INT_RGB);
        graphics = (Graphics2D)image.getGraphics();
        icon = new ImageIcon(image);
    }

    /**
     * Resolves fname against the classpath root; when the resource is not found it prints the name
     * to stderr and returns null.
     */
    protected static ImageIcon loadIcon(String fname) {

        URL url = PortCellRenderer.class.getResource(fname);

        if (url != null) return new ImageIcon(url);
        else System.err.println("Couldn't find file: " + fname);
        return null;
    }

    public Component getListCellRendererComponent(
            JList list,           // the list
            Object value,         // value to display
            int index,            // cell index
            boolean isSelected,   // is the cell selected
            boolean cellHasFocus) // does the cell have focus
    {
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());

            graphics.setColor(list.getSelectionBackground());
        }
        else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
            graphics.setColor(list.getBackground());
        }
        // The strip still holds the previous cell's icons, so it is cleared to this row's
        // background before drawing.
        graphics.fillRect(0, 0, columns * 16, 16);

        aten.model.PeerInfo entry = (aten.model.PeerInfo)value;

        setText(entry.toString());

        if (entry.isGroup()) {
            graphics.drawImage(groupUserIcon.getImage(), 0, 0, 16, 16, null);
        }
        else {
            // h is the column offset for status icons: 1 in peer mode, leaving column 0 for the
            // hop flag, 0 otherwise. E.g. in peer mode the busy icon lands at x=32, with peer mode
            // off at x=16.
            int h = aten.model.PeerRegistry.enabled?1:0;

            if (aten.model.PeerRegistry.enabled){
                ImageIcon flag = null;

                // Only the low 7 bits of the hop count are used: 1 gives talking for the local
                // entry and listening otherwise, 2 gives waiting, and any other value leaves the
                // column blank. E.g. 0x81 & 0x7f = 1.
                switch(entry.getHops() & 0x7f){
                    case 1:
                        if (entry. isSelf()) flag = talkingIcon;
                        else flag = listeningIcon;
                        break;
                    case 2:
                        flag = waitingIcon;
                        break;
                }

                if(flag != null ) {
                    graphics.drawImage(flag.getImage(), 0, 0, 16, 16, null);
                }

            }

                if (entry.isBusy()) {
                    graphics.drawImage(busyIcon.getImage(), 16 * (1 + h), 0, 16, 16, null);
                }

            // The three type icons share one column, so when several type flags are set the later
            // drawImage covers the earlier and the no-right icon shows.
            if (entry.isTypeOne()){
                graphics.drawImage(occupiedIcon.getImage(), 16 * h, 0, 16, 16, null);
            }

            if (entry.isTypeTwo()) {
                graphics.drawImage(singleOperateIcon.getImage(), 16 * h, 0, 16, 16, null);
            }

            if (entry.isTypeFive()){
                graphics.drawImage(noRightIcon.getImage(), 16 * h, 0, 16, 16, null);
            }
        }

        setIcon(icon);

        // Local entries are drawn in blue, overriding the selection foreground set above.
        if (entry.isSelf())
            setForeground(Color.blue);

        setEnabled(list.isEnabled());
        setFont(list.getFont());
        setOpaque(true);

        setToolTipText(entry.getLabel());

        return this;
    }
}
