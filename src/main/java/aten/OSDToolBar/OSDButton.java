package aten.OSDToolBar;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The OSDButton class implements a custom button that is painted from an
 * image. It does not use standard Swing button classes.
 */
public class OSDButton extends JPanel{
    private Image           image         = null;
    private Image           secondaryImage = null;
    boolean                 armed         = false;
    Cursor                  handCursor    = new Cursor(Cursor.HAND_CURSOR);
    Cursor                  originalCursor= null;
    private int             index         = -1;
    private int             modifiers     = 0;
    private Image[]         normalImages  = new Image[2];
    private Image []        pressedImages = new Image[2];
    String[]                labels        = new String[2];
    Vector                  listeners     = new Vector();
    private String          command       = "cmd";
    /**
     * Default fade level. Every later re-render reuses the last alpha passed to setAlpha.
     */
    private float           alpha         = 0.50f;
    private boolean         imageReady    = false;
    private Image           renderedImage = null;
    private Image           grayImage     = null;
    /**
     * Buttons start disabled: clicks are dropped and the image renders gray until
     * setButtonEnabled(true).
     */
    boolean                 enabled       = false;
    Object                  userData      = null;

    public OSDButton(){
        initialize();
    }
    public OSDButton(int i){
        index = i;
        initialize();
    }
    public void setUserData(Object x){ userData = x; }
    private void initialize(){
        originalCursor = getCursor();
        addMouseListener(new ButtonHoverHandler(this));
    }
    public void setItem(String label, String cmd, Image img){
        image = img;
        labels[0] = label;
        command = cmd;
    }
    public String getLabel(){ return labels[0]; }
    public String getCommand(){ return command; }
    public Image getImage(){ return image; }
    /**
     * Synchronized with setAlpha. Clearing grayImage makes the new image get its own gray version.
     * A null label keeps the old one.
     */
    public synchronized void setImage(String label, Image img){
        image = img;
        grayImage = null;
        if (label != null) labels[0] = label;
        setAlpha(alpha);
        repaint();
    }
    public int getIndex(){ return index; }
    @Override
    public void setToolTipText(String x){
        // The tooltip text also becomes the label returned by getLabel.
        labels[0] = x;
        super.setToolTipText(x);
    }
    
    // paint the rendered image
    @Override
    public void paint(Graphics g){
        // if the rendered image is not ready, render it
        if (!imageReady) setAlpha(alpha);
        // While the source image is still loading, renderedImage is the raw source and imageReady
        // stays false, so the next paint retries the fade.
        g.drawImage(renderedImage, 0, 0, this);
    }
    // add the listener to the listener list
    public void addActionListener(ActionListener a){
        // Listeners run in the order added; one added twice is called twice.
        listeners.add(a);
    }
    // fire the command to all action listeners
    void fireAction(MouseEvent me){
        // A disabled button drops the click without notifying anyone.
        if (!enabled) return;
        
        int size = listeners.size();
        // embed the modifiers into the high short, and the button index
        // into the low 16 bits of the action id; 
        int id = index | (modifiers<<16);
        // Example: index 3 with modifiers 2 gives id 0x00020003, which is 131075. index must be
        // within 0..65535. The default index of -1 makes the id -1 whatever the modifiers are.
        ActionEvent ae = new ActionEvent(this, id, command);
        for(int i=0;i<size;i++){
            ActionListener a = (ActionListener)listeners.elementAt(i);
            a.actionPerformed(ae);
        }
    }
    public void setButtonEnabled(boolean en){
        // Re-renders only on an actual change. setAlpha chooses the gray or colour version from
        // the enabled flag.
        if (enabled != en){
            enabled = en;
            setAlpha(alpha);
        }
    }
    /**
     * imageReady is cleared first; createFadedImage sets it again only once the image has a known
     * width.
     */
    public synchronized void setAlpha(float alpha){
        // create images
        imageReady    = false;
        renderedImage = createFadedImage(image, alpha);
        this.alpha    = alpha;
    }
    /**
     * Fade the specified image with alpha color and return the
     * rendered image. The rendered images are used to paint the
     * buttons of the toolbar.
     */
    public Image createFadedImage(Image src, float alpha){
        // getWidth(null) is -1 until the image's size is known. In that case the source is
        // returned unfaded.
        if (src.getWidth( null ) > 0)
        {
            imageReady = true;
            
            if (!enabled){
                // gray out the image
                if (grayImage == null){
                    ColorSpace cs  = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                    ColorConvertOp   op  = new ColorConvertOp(cs, null);
                    // The source is drawn into an ARGB BufferedImage first because
                    // ColorConvertOp.filter needs a BufferedImage and src may be any Image.
                    BufferedImage bi  = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_ARGB);  

                    Graphics  g   = bi.getGraphics();
                    g.drawImage(src, 0, 0, null);
                    g.dispose();
                    src         = op.filter(bi, null);
                    grayImage   = src;
                }
                else
                    src = grayImage;
            }
            BufferedImage dest = new BufferedImage( 
                src.getWidth( null ),
                src.getHeight( null ),
                BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D g2 = dest.createGraphics();
            // Every pixel's opacity is scaled by alpha; at 0.5, an opaque pixel is drawn half
            // transparent.
            g2.setComposite(
                AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
                    (float)alpha));
            try {
                if (index == 0){
                    // the first button gets an extra draw pass
                    g2.drawImage( src, 0, 0, null);
                    Thread.sleep(10);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            // now draw with alpha
            g2.drawImage( src, 0, 0, null);
            g2.dispose();
            return dest;
        }
        else
            return src;
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    }
    
}
