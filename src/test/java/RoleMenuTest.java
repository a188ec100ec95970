/*
 * Opens the role menu from the map with the left soft key. It then visits the status, equipment,
 * items and mission screens in turn, moving between them with RIGHT and backing out with the right
 * soft key. Bag slots, an item and the player's hp are seeded first, so each screen's effect shows
 * as a changed number.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GAME.md job 10: the role menu's status, equipment, item and mission screens. */
public class RoleMenuTest
{
  @Test
  public void statusEquipmentItemsAndMission()
  {
    GameCanvas canvas = Phone.startOnTheMap();
    Sprite player = GameCanvas.player;
    GameCanvas.equipInventory[0] = 4;  // short blade, a weapon for any level
    GameCanvas.equipInventory[1] = 6;  // a sword that needs level 5
    GameCanvas.itemInventory[0] = 1;   // restores 20 hp
    player.hp = 50;

    Phone.press(canvas, Phone.LEFT_SOFT);
    assertEquals(15, GameCanvas.page);
    Phone.press(canvas, Phone.OK);
    assertEquals("status", 16, GameCanvas.page);
    Phone.press(canvas, Phone.RIGHT_SOFT);
    assertEquals(15, GameCanvas.page);

    Phone.press(canvas, Phone.RIGHT);
    Phone.press(canvas, Phone.OK);
    assertEquals("equipment", 17, GameCanvas.page);
    for (int i = 0; i < 4; i++)
    {
      // Four DOWN presses move the cursor from the top row to the bag row, row 4.
      Phone.press(canvas, Phone.DOWN);
    }
    assertEquals("the bag row", 4, GameCanvas.equipCursor);
    int power = player.power;
    // The first OK opens the choice on page 18; the second equips the bag item into weapon slot 1
    // and empties its bag slot.
    Phone.press(canvas, Phone.OK);
    assertEquals(18, GameCanvas.page);
    Phone.press(canvas, Phone.OK);
    assertEquals(17, GameCanvas.page);
    assertEquals(4, GameCanvas.equipSlots[1]);
    assertEquals(0, GameCanvas.equipInventory[0]);
    assertEquals(power + 10, player.power);

    // RIGHT moves to the next bag item, the sword that needs level 5; equipping it shows page 30
    // and leaves slot 1 as it was.
    Phone.press(canvas, Phone.RIGHT);
    Phone.press(canvas, Phone.OK);
    Phone.press(canvas, Phone.OK);
    assertEquals("level too low", 30, GameCanvas.page);
    Phone.press(canvas, Phone.OK);
    assertEquals(17, GameCanvas.page);
    assertEquals(4, GameCanvas.equipSlots[1]);

    // Three UP presses go from row 4 to row 1, the weapon slot; two OK presses unequip the blade
    // back into bag slot 0.
    Phone.press(canvas, Phone.UP);
    Phone.press(canvas, Phone.UP);
    Phone.press(canvas, Phone.UP);
    assertEquals("the weapon slot", 1, GameCanvas.equipCursor);
    Phone.press(canvas, Phone.OK);
    Phone.press(canvas, Phone.OK);
    assertEquals(0, GameCanvas.equipSlots[1]);
    assertEquals(4, GameCanvas.equipInventory[0]);
    // Taking the blade off undoes its +10, so power returns to the value read before equipping.
    assertEquals(power, player.power);
    Phone.press(canvas, Phone.RIGHT_SOFT);
    assertEquals(15, GameCanvas.page);

    Phone.press(canvas, Phone.RIGHT);
    Phone.press(canvas, Phone.OK);
    assertEquals("items", 20, GameCanvas.page);
    Phone.press(canvas, Phone.OK);
    assertEquals(21, GameCanvas.page);
    Phone.press(canvas, Phone.OK);
    assertEquals(20, GameCanvas.page);
    // The item restores 20 hp, taking the player from 50 to 70.
    assertEquals(70, player.hp);
    assertEquals(0, GameCanvas.itemInventory[0]);
    Phone.press(canvas, Phone.RIGHT_SOFT);
    assertEquals(15, GameCanvas.page);
    assertNotNull("the map image is back", canvas.mapImage);

    Phone.press(canvas, Phone.RIGHT);
    Phone.press(canvas, Phone.OK);
    assertEquals("mission", 24, GameCanvas.page);
    // The mission page splits missionTexts at missionIndex 0 into textLines; joining them must
    // rebuild the text.
    assertEquals(GameCanvas.missionTexts[0], String.join("", GameCanvas.textLines));
    Phone.press(canvas, Phone.RIGHT_SOFT);
    // The first press returns to the role menu and the second returns to the map.
    Phone.press(canvas, Phone.RIGHT_SOFT);
    assertEquals(6, GameCanvas.page);
  }
}
