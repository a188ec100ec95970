package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils: hands out a DirectGraphics that draws on the given
 * MIDP Graphics.
 */
public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics g)
  {
    return new DirectGraphics()
    {
      public void drawImage(Image img, int x, int y, int anchor, int manipulation)
      {
        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        if ((manipulation & FLIP_HORIZONTAL) != 0)
        {
          transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
      }
    };
  }
}
