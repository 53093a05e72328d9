package com.jalvoro.javaclient;

import java.awt.Image;
import java.io.Serializable;

class FrameState
  implements Serializable
{
  int originX;
  int originY;
  int width;
  int height;
  int frameNumber;
  int compressionType;
  int dataLength;
  boolean fullUpdate;
  byte[] data;
  Image image;
}
