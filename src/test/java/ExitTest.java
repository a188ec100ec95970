import static org.junit.Assert.*;

import org.junit.Test;

/** GAME.md job 5: the title's exit item ends the MIDlet and the game thread. */
public class ExitTest
{
  @Test
  public void exitItemEndsTheMidlet()
  {
    GameCanvas canvas = Phone.start();
    Phone.press(canvas, Phone.LEFT);
    assertEquals(4, canvas.menuIndex);
    canvas.keyPressed(Phone.OK);
    Phone.waitFor(() -> iApp.instance == null, 5000);
    assertFalse(GameCanvas.running);
    Phone.waitFor(() -> !Phone.gameThreadAlive(), 5000);
  }
}
