/*
 * Starts one phone and one new game for the whole class and keeps the canvas in a static field, so
 * every case reads and changes the same running level. Under NAME_ASCENDING the lettered cases a_
 * to d_ run first and the pack case, whose name begins with 'p', runs last. The pack case builds
 * its own archives and touches no game state. The map cases check what the scripts built, then
 * move actors and the player and wait on the game thread for the result.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * GAME.md jobs 3, 7 and 14: a new game runs co.pak's and level 1's scripts into the map, the
 * commands have their effects, and walking into the NPC runs its script.
 * The cases run in name order: each goes on from the state the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest
{
  static GameCanvas canvas;

  @BeforeClass
  public static void startPhone()
  {
    canvas = Phone.start();
    Phone.newGame(canvas);
  }

  static Sprite actor(String name)
  {
    return canvas.findActorByName(name);
  }

  @Test
  public void packsAnswerHitsAndMissesAndAReleasedPackReadsAgain()
  {
    // A fresh archive holds no bytes yet, so the first lookup loads the pack from the jar.
    ResourceArchive pak = new ResourceArchive("/co.pak");
    // The leading '/' is stripped before names are compared, so "/start.s" matches the stored
    // "start.s".
    assertTrue(pak.indexOf("/start.s") >= 0);
    assertEquals(-1, pak.indexOf("/none.s"));
    assertNull(pak.getString("/none.s"));
    assertNull(pak.readBytes("/none.s"));
    String start = pak.getString("/start.s");
    assertTrue(start.startsWith("0/level1.pak"));
    // release() drops the bytes, so the next lookup calls load() again; an equal string shows the
    // reread pack gives the same entry.
    pak.release();
    assertEquals(start, pak.getString("/start.s"));
    ResourceArchive main = new ResourceArchive("/m.pak");
    assertEquals(16, main.getImage("/mg0.png").getWidth());
    // A missing image entry yields null from readBytes, and getImage returns that null without
    // calling Image.createImage.
    assertNull(main.getImage("/none.png"));
  }

  @Test
  public void a_newGameReachesTheMapWithItsActorsAndHud()
  {
    // Page 6 is the map page that newGame waited for, together with mode 5.
    assertEquals(6, GameCanvas.page);
    assertEquals("/level1.pak", canvas.packPath);
    assertEquals(20, canvas.mapColumns);
    assertSame(GameCanvas.player, GameCanvas.actors[0]);
    assertEquals(32, GameCanvas.player.posX);
    // Facing 8 is down-right in Sprite's facing list.
    assertEquals(8, GameCanvas.player.animState);
    assertEquals("/npc1.s", actor("elder").script);
    assertEquals("elder", actor("elder").label);
    // Each AI type from 5 to 10 must be held by at least one spawned actor.
    for (int type = 5; type <= 10; type++)
    {
      boolean found = false;
      for (int i = 0; i < GameCanvas.actorCount; i++)
      {
        found |= GameCanvas.actors[i].type == type;
      }
      assertTrue("an enemy of AI type " + type, found);
    }
    assertNotNull(GameCanvas.iconImage);
    assertEquals("\u7b2c\u4e00\u5173", canvas.hudText);
  }

  @Test
  public void b_scriptCommandsHaveTheirEffects()
  {
    assertEquals(4, canvas.getVariableValue("gs"));
    assertEquals(1, canvas.getVariableValue("step"));
    assertFalse("inactive spawn", actor("dragon").active);
    assertEquals("tag", 3, actor("dragon").tag);
    // Facing 6 is up-right.
    assertEquals("facing set by index", 6, actor("dragon").animState);
    assertEquals("F0 ran, and > ended the script before F1", 0, canvas.missionIndex);
    assertTrue("hidden and kept hidden past the condition and the jump", actor("slime").dead);
  }

  @Test
  public void c_lootMarkersSpawnActorsFacingOneToFourThatMove()
  {
    // Actors with no script, other than the player, are the ones spawned from loot markers;
    // exactly two are expected.
    int loot = 0;
    for (int i = 0; i < GameCanvas.actorCount; i++)
    {
      Sprite actor = GameCanvas.actors[i];
      if (actor.script == null && actor != GameCanvas.player)
      {
        loot++;
        assertTrue(actor.animState >= 1 && actor.animState <= 4);
        // Facings 1 to 4 each map to a one-step entry in facingSteps.
        assertEquals(1, actor.steps.length);
      }
    }
    assertEquals(2, loot);
    // one of them, at cell (14, 12), is brought on screen and left to walk
    Sprite bat = null;
    for (int i = 0; i < GameCanvas.actorCount; i++)
    {
      if (i > 0 && GameCanvas.actors[i].script == null && GameCanvas.actors[i].name.equals("bat"))
      {
        bat = GameCanvas.actors[i];
      }
    }
    final Sprite walker = bat;
    // This class never calls stopEnemies, so the bat stays active and can walk once it is moved on
    // screen.
    walker.posX = 48;
    walker.posY = 80;
    // Calling setAnim with the current facing refreshes steps from facingSteps for that facing.
    walker.setAnim(walker.animState);
    Phone.waitFor(() -> walker.posX != 48 || walker.posY != 80, 3000);
  }

  @Test
  public void d_walkingIntoTheNpcShowsItsTextAndTheGameGoesOn()
  {
    // Full hp keeps enemy hits during the walk from ending on the revive page, page 40, as the
    // enemy test shows.
    GameCanvas.player.hp = GameCanvas.player.maxHp;
    Phone.holdUntil(canvas, Phone.RIGHT, () -> GameCanvas.page == 12, 5000);
    assertEquals(4, GameCanvas.mode);
    assertTrue(canvas.dialogLines[0].startsWith("\u6751\u957f"));
    Phone.press(canvas, Phone.OK);
    // After the dialog is confirmed, the game goes back to mode 5 on the map page.
    Phone.waitFor(() -> GameCanvas.mode == 5, 3000);
    assertEquals(6, GameCanvas.page);
    assertEquals(1, canvas.getVariableValue("met"));
    assertFalse("the NPC script shows the slime", actor("slime").dead);
  }
}
