import static org.junit.Assert.*;

import org.junit.Test;

/**
 * GAME.md job 9: an enemy near the player turns to it, walks to it and attacks; a dead player
 * sees the revive screen.
 */
public class EnemyTest
{
  @Test
  public void enemyChasesAttacksAndKillsThePlayerWhoRevivesOrQuits()
  {
    GameCanvas canvas = Phone.startOnTheMap();
    final Sprite player = GameCanvas.player;
    final Sprite bat = canvas.findActorByName("bat");
    // right of and below the player, within two tiles
    bat.posX = player.posX + 28;
    bat.posY = player.posY + 24;
    bat.active = true;
    Phone.waitFor(() -> bat.animState == 5, 2000);
    Phone.waitFor(() -> bat.posX < player.posX + 28 && bat.posY < player.posY + 24, 2000);
    final int hp = player.hp;
    Phone.waitFor(() -> player.hp < hp, 5000);
    assertEquals("the damage shown is the enemy's attack", bat.power, player.damage);

    player.hp = 1;
    Phone.waitFor(() -> GameCanvas.page == 40, 5000);
    assertEquals(0, player.hp);
    Phone.press(canvas, Phone.LEFT_SOFT);
    assertEquals(6, GameCanvas.page);
    assertTrue(player.hp > player.maxHp - 20);

    player.hp = 1;
    Phone.waitFor(() -> GameCanvas.page == 40, 5000);
    Phone.press(canvas, Phone.RIGHT_SOFT);
    assertEquals(2, GameCanvas.page);
    assertNull(GameCanvas.player);
  }
}
