/*
 * Checks that the pause menu's resume returns to the map. It then changes the player's position,
 * stats, bags and one script variable, saves, and quits to the title. Next it ends the MIDlet and
 * starts it again in the same emulator, whose record store is kept in memory. Continue must bring
 * every changed value back.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * GAME.md jobs 11 and 12: the pause menu resumes, saves and quits; a saved game continues after
 * the MIDlet was restarted.
 */
public class SaveTest
{
  @Test
  public void pauseMenuSavesAndQuitsAndContinueRestoresAfterARestart()
  {
    GameCanvas canvas = Phone.startOnTheMap();
    Sprite player = GameCanvas.player;

    Phone.press(canvas, Phone.RIGHT_SOFT);
    assertEquals(11, GameCanvas.page);
    Phone.press(canvas, Phone.OK);
    assertEquals("resume", 6, GameCanvas.page);

    canvas.walkTo(6, 8);
    // Non-default values are used so that a restore can be told apart from a new game.
    player.level = 3;
    player.gold = 7;
    player.hp = 42;
    GameCanvas.equipInventory[5] = 9;
    GameCanvas.itemInventory[2] = 3;
    canvas.executeCommand(":met=2");
    // Right soft opens the pause menu, DOWN selects save, and OK saves and returns to the map.
    Phone.press(canvas, Phone.RIGHT_SOFT);
    Phone.press(canvas, Phone.DOWN);
    Phone.press(canvas, Phone.OK);
    Phone.waitFor(() -> GameCanvas.page == 6, 2000);

    Phone.press(canvas, Phone.RIGHT_SOFT);
    Phone.press(canvas, Phone.UP);
    assertEquals(2, canvas.menuIndex);
    Phone.press(canvas, Phone.OK);
    assertEquals("quit", 2, GameCanvas.page);
    assertTrue(canvas.hasRecord);
    assertNull(GameCanvas.player);
    // Quitting clears the item bag, so finding 3 after the restart can only come from the saved
    // record.
    assertEquals(0, GameCanvas.itemInventory[2]);

    // restart the MIDlet in the same phone, which keeps its record store
    Phone.press(canvas, Phone.LEFT);
    canvas.keyPressed(Phone.OK);
    // Both the MIDlet instance and the old game thread must be gone before initMIDlet starts a new
    // one.
    Phone.waitFor(() -> iApp.instance == null && !Phone.gameThreadAlive(), 5000);
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    canvas = Phone.awaitTitle();
    assertTrue(canvas.hasRecord);

    Phone.press(canvas, Phone.RIGHT);
    Phone.press(canvas, Phone.OK);
    Phone.waitFor(() -> GameCanvas.page == 6 && GameCanvas.mode == 5, 10000);
    player = GameCanvas.player;
    assertEquals("/level1.pak", canvas.packPath);
    // Dividing pixel position by tile size gives the cell that walkTo reached, (6, 8).
    assertEquals(6, player.posX / canvas.tileWidth);
    assertEquals(8, player.posY / canvas.tileHeight);
    assertEquals(3, player.level);
    assertEquals(7, player.gold);
    assertEquals(42, player.hp);
    assertEquals(9, GameCanvas.equipInventory[5]);
    assertEquals(3, GameCanvas.itemInventory[2]);
    assertEquals(2, canvas.getVariableValue("met"));
  }
}
