/*
 * Starts the MIDlet once and shares it across the cases at the title menu. The cases check that
 * the logo is released after loading, and that the menu cycles through five items with LEFT, RIGHT
 * and the number keys. They also check that continue without a save stays on the title, and that
 * help and about open the text page and close it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GAME.md jobs 1, 2 and 4: the logo, the title menu, help and about. */
public class TitleTest
{
  static GameCanvas canvas;

  @BeforeClass
  public static void startPhone()
  {
    canvas = Phone.start();
  }

  @Test
  public void logoLeadsToTheTitleMenu()
  {
    assertEquals(2, GameCanvas.page);
    assertNotNull(GameCanvas.titleImage);
    assertNull("the logo is dropped once the menu loads", GameCanvas.logoImage);
    assertEquals(8, GameCanvas.dialogFrames.length);
  }

  @Test
  public void leftAndRightCycleTheFiveItemsAndContinueHasNoRecord()
  {
    assertFalse(canvas.hasRecord);
    while (canvas.menuIndex != 0)
    {
      Phone.press(canvas, Phone.RIGHT);
    }
    // LEFT from item 0 wraps to item 4, and RIGHT from item 4 wraps back to 0.
    Phone.press(canvas, Phone.LEFT);
    assertEquals(4, canvas.menuIndex);
    Phone.press(canvas, Phone.RIGHT);
    assertEquals(0, canvas.menuIndex);
    // Key code 54, the 6 key, steps forward like RIGHT; key code 52, the 4 key, steps back like
    // LEFT.
    Phone.press(canvas, 54);
    assertEquals(1, canvas.menuIndex);
    Phone.press(canvas, Phone.OK);
    assertEquals("continue does nothing without a save", 2, GameCanvas.page);
    Phone.press(canvas, 52);
    assertEquals(0, canvas.menuIndex);
  }

  @Test
  public void helpAndAboutOpenTheTextScreenAndClose()
  {
    // Help, item 2, is closed with OK, and about, item 3, with the right soft key.
    int[] closeKeys = {Phone.OK, Phone.RIGHT_SOFT};
    for (int item = 2; item <= 3; item++)
    {
      while (canvas.menuIndex != item)
      {
        Phone.press(canvas, Phone.RIGHT);
      }
      Phone.press(canvas, 53);
      assertEquals(3, GameCanvas.page);
      assertTrue(GameCanvas.textLines.length > 0);
      Phone.press(canvas, closeKeys[item - 2]);
      assertEquals(2, GameCanvas.page);
      // Closing the text page clears textLines.
      assertNull(GameCanvas.textLines);
    }
  }
}
