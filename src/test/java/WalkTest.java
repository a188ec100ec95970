import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GAME.md job 6: the four keys walk the player diagonally, the camera follows, walls and edges stop. */
public class WalkTest
{
  static GameCanvas canvas;
  static Sprite player;

  @BeforeClass
  public static void startPhone()
  {
    canvas = Phone.startOnTheMap();
    player = GameCanvas.player;
  }

  /** Walks from tile (3, 4) with the key and returns the step it took as {dx, dy}. */
  static int[] walk(int key)
  {
    canvas.walkTo(3, 4);
    int x = player.posX;
    int y = player.posY;
    Phone.hold(canvas, key, 3);
    return new int[] {Integer.signum(player.posX - x), Integer.signum(player.posY - y)};
  }

  @Test
  public void eachKeyWalksItsDiagonal()
  {
    assertArrayEquals("up walks up-left", new int[] {-1, -1}, walk(Phone.UP));
    assertArrayEquals("right walks up-right", new int[] {1, -1}, walk(Phone.RIGHT));
    assertArrayEquals("left walks down-left", new int[] {-1, 1}, walk(Phone.LEFT));
    assertArrayEquals("down walks down-right", new int[] {1, 1}, walk(56));
  }

  @Test
  public void cameraFollowsOnTheLargeMap()
  {
    canvas.walkTo(2, 2);
    Phone.holdUntil(canvas, Phone.DOWN, () -> canvas.cameraX < 0 && canvas.cameraY < 0, 5000);
    Phone.sleep(200);
    assertEquals(player.posX + canvas.cameraX, player.screenX);
    assertEquals(player.posY + canvas.cameraY, player.screenY);
    assertTrue(Math.abs(player.screenX + player.frameWidth / 2 - 64) <= 4);
  }

  @Test
  public void blockedCellsAndTheMapEdgeStopThePlayer()
  {
    // the wall in column 1 stops the left half of the down-left step
    canvas.walkTo(2, 2);
    Phone.hold(canvas, Phone.LEFT, 4);
    assertEquals(32, player.posX);
    assertTrue(player.posY > 32);
    // the top edge stops the upward half of the up-right step
    canvas.walkTo(16, 1);
    Phone.hold(canvas, Phone.RIGHT, 20);
    assertEquals(0, player.posY);
    assertTrue(player.posX > 256);
  }
}
