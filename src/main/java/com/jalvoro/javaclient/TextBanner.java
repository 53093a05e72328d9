/*
 * Screen that shows a single line of centred text on a coloured background, plus a lazily built
 * demo image. setText redraws only when the text changes. It uses an AWT font unless
 * RenderConfig.bitmapFont is set, in which case it uses the session's TextRenderer. Color setters
 * take effect on the next setText that brings new text.
 */
package com.jalvoro.javaclient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

class TextBanner  extends BaseScreen
{
 Color textColor = Color.yellow;
 Color backgroundColor = Color.blue;
 TextRenderer textRenderer;

 private BufferedImage cachedImage;
 private String text = "";

 BasicStroke outlineStroke = new BasicStroke(1);
 public boolean redrawNeeded = false;

 public static final Font bannerFont = new Font("Dialog", Font.PLAIN, 24);

 /**
  * Session slot used to pick the localized TextRenderer.
  */
 private int slotIndex = -1;


 public TextBanner(int id, int slotId)
 {
  super(id);

  this.slotIndex = slotId;
  // The renderer comes from the Localizer for this slot.
  this.textRenderer = Localizer.forSession(slotId).getTextRenderer();
  redrawNeeded = false;
 }


 public void deactivate()
 {
  super.resetState(true);
  redrawNeeded = false;
 }


 @Override
 void setZoom(float zoom)
 {
  // The requested zoom is ignored and 1 is always passed on.
  super.setZoom(1);
 }


 void renderDemoBanner()
 {
  String advert = "Demo";
  // Two pixels of padding on each side of the text; getTextWidth adds the same 4.
  int width = 2 + textRenderer.getTextWidth(advert, false) + 2;
  int height =  50;

  cachedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
  Graphics2D g = (Graphics2D)cachedImage.getGraphics();
  g.setColor(Color.white);
  g.fillRect(0, 0, width, height);

  g.setColor(Color.blue);
  g.setStroke(outlineStroke);

  int textWidth = textRenderer.getTextWidth(advert, false);
  // The fixed banner height of 36 is used as the text height, so in a 50-pixel image the text
  // starts at y 7.
  int textHeight = getBannerHeight();

  int x = (width - textWidth) / 2;
  int y = (height - textHeight) / 2;

  // Negative offsets from text wider than the image are clamped to 0, so drawing starts at the
  // left edge.
  if (x < 0)
   x = 0;

  if (y < 0)
   y = 0;

  textRenderer.setArea(width, height);
  textRenderer.drawText(g, 2, x, y, advert, false);
 }


 Image getBanner()
 {
  // Built once and reused on every later call.
  if (cachedImage == null)
   renderDemoBanner();

  return cachedImage;
 }


 public int getBannerHeight() {
  return 36;
 }


  public int getTextWidth (String text) {
    return textRenderer.getTextWidth(text, false) + 4;
  }


 public void setTextColor(Color color)
 {
  textColor = color;
 }


 public void setBackgroundColor(Color color)
 {
  backgroundColor = color;
 }


 public String getText() {
  return text;
 }


 public void setText(String text)
 {
  // Null is ignored and the old text stays.
  if(text == null) {
   return;
  }

  // Identical text returns before any drawing, so colour changes alone do not cause a redraw.
  if(this.text.equals(text))
  {
   return;
  }

  this.text = text;
  graphics.setColor(backgroundColor);
  graphics.fillRect(0, 0, getWidth(), getHeight());
  graphics.setColor(textColor);
  graphics.setStroke(outlineStroke);

  if (RenderConfig.bitmapFont == null)
  {
   graphics.setFont(bannerFont);

   FontMetrics fm = graphics.getFontMetrics();
   int textWidth = fm.stringWidth(text);
   int ascent = fm.getAscent();
   int h = fm.getHeight();
   // Centred by width; the baseline is placed a quarter of the ascent below the middle, so the
   // text sits roughly centred vertically.
   int x = (getWidth() - textWidth) / 2;
   int y = getHeight()/2 + ascent/4;

   graphics.drawString(text, x, y);
  }
  else
  {
   int textWidth = textRenderer.getTextWidth(text, false);
   int textHeight = getBannerHeight();

   // For example, a 200-pixel-wide screen and 150-pixel-wide text give x 25.
   int x = (getWidth() - textWidth) / 2;
   int y = (getHeight() - textHeight) / 2;

   if (x < 0)
    x = 0;

   if (y < 0)
    y = 0;

   textRenderer.setArea(getWidth(), getHeight());
   textRenderer.drawText(graphics, 2, x, y, text, false);
  }
 }

}
