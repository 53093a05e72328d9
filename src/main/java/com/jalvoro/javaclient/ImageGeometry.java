package com.jalvoro.javaclient;

/**
 * Rectangle described by a width, a height, an offset and a tag; all fields start at zero.
 */
public class ImageGeometry
{
   
   public int offset = 0;
   public int width;
   public int height;
   public int tag;
   public ImageGeometry()
   {
       width = 0;
       height = 0;
   }
   public String toString()
   {
       return "" + width + "x" + height+"@"+offset;
   }
   /**
    * Counts 16-pixel tiles with each side rounded up, then subtracts 16; e.g. 640x480 gives
    * 40*30-16 = 1184.
    */
   public int tileCount()
   {
       int nH, nV;
       int result;
       if(width % 16 == 0)
           nH = width / 16;
       else
           nH = width / 16 + 1;
       if(height % 16 == 0)
           nV = height / 16;
       else
           nV = height / 16 + 1;
       result = nH * nV - 16;
       return result;
   }
}
