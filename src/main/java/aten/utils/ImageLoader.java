/*
 * Loads images by file name from /resources/images on the classpath through the default Toolkit,
 * and can wrap the result in an ImageIcon.
 */
package aten.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

public class ImageLoader {
    public static Image loadImage(String fname) {
  URL url = ImageLoader.class.getResource("/resources/images/" + fname);
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public static ImageIcon loadImageIcon(String fname) {
      Image im = loadImage(fname);
    return new ImageIcon(im);
  }
}
