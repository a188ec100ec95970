import static org.junit.Assert.*;

import org.junit.Test;

/**
 * GAME.md jobs 13 and 14: level 1's exit asks the billing session; unpaid or cancelled it returns
 * to the title, paid it runs the exit script into level 2, whose guide ends the game.
 */
public class PurchaseTest
{
  static void toTheExit(final GameCanvas canvas)
  {
    Phone.newGame(canvas);
    Phone.stopEnemies();
    canvas.walkTo(17, 9);
    Phone.holdUntil(canvas, Phone.DOWN, () -> GameCanvas.page == 41, 3000);
    assertEquals("/exit1.s", canvas.scriptFile);
  }

  @Test
  public void exitIsSoldOnlyWhenPaidAndLevelTwoLeadsToTheEnd()
  {
    final GameCanvas canvas = Phone.start();
    toTheExit(canvas);
    Phone.press(canvas, Phone.RIGHT_SOFT);
    assertEquals("cancelled", 2, GameCanvas.page);

    toTheExit(canvas);
    Phone.press(canvas, Phone.LEFT_SOFT);
    assertEquals("unpaid", 2, GameCanvas.page);
    Phone.sleep(300);
    assertFalse(GameCanvas.ready);

    Session.paid = true;
    toTheExit(canvas);
    Phone.press(canvas, Phone.LEFT_SOFT);
    Phone.waitFor(() -> GameCanvas.ready, 2000);
    if (GameCanvas.page == 2)
    {
      // the purchase ended after the key was handled, so the next exit goes on
      toTheExit(canvas);
      Phone.press(canvas, Phone.LEFT_SOFT);
    }
    Phone.waitFor(() -> GameCanvas.page == 6 && GameCanvas.mode == 5, 10000);
    assertEquals("/level2.pak", canvas.packPath);
    assertEquals(10, canvas.mapColumns);
    assertEquals(1, canvas.missionIndex);
    assertNotNull("the player keeps his stats", GameCanvas.player);

    canvas.walkTo(5, 4);
    Phone.holdUntil(canvas, Phone.DOWN, () -> GameCanvas.page == 12, 3000);
    Phone.press(canvas, Phone.OK);
    Phone.waitFor(() -> GameCanvas.page == 2, 3000);
    assertNull(GameCanvas.player);
  }
}
