package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: image drawing with a manipulation.
 */
public interface DirectGraphics
{
  int FLIP_HORIZONTAL = 8192;

  /** Draws img like Graphics.drawImage(); FLIP_HORIZONTAL in manipulation mirrors it. */
  void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
