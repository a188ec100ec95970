/*
 * Shares one game on the map, with enemies stopped, across all cases. target() puts a named enemy
 * 24 pixels right of and 12 pixels below the player, in the path of a down-right shot. fire()
 * waits until cooldown exceeds 3 and then presses OK. The cases check the damage rule, a kill's
 * reward and level-up, and the two gates on firing: cooldown and the gs variable.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** GAME.md job 8: the shot, its damage, kills and rewards, and what lets it fire. */
public class ShotTest
{
  static GameCanvas canvas;
  static Sprite player;

  @BeforeClass
  public static void startPhone()
  {
    canvas = Phone.startOnTheMap();
    player = GameCanvas.player;
  }

  /** An enemy standing still in the shot's way (the player faces down-right). */
  static Sprite target(String name)
  {
    Sprite enemy = canvas.findActorByName(name);
    enemy.posX = player.posX + 24;
    enemy.posY = player.posY + 12;
    return enemy;
  }

  static void fire()
  {
    // A shot is refused within four frames of the last one, so this waits until cooldown has
    // passed 3.
    Phone.waitFor(() -> GameCanvas.cooldown > 3, 2000);
    Phone.press(canvas, Phone.OK);
  }

  @Test
  public void shotDealsAttackLessDefenseOrThreeToSeven()
  {
    final Sprite wolf = target("wolf");
    final int hp = wolf.hp;
    fire();
    Phone.waitFor(() -> wolf.hp < hp, 2000);
    // checkHit subtracts power minus defense from hp, but records the full power in damage.
    assertEquals(player.power - wolf.defense, hp - wolf.hp);
    assertEquals(player.power, wolf.damage);

    // With defense 100, power minus defense is not positive, so checkHit deals a random 3 to 7
    // instead.
    wolf.defense = 100;
    final int hp2 = wolf.hp;
    fire();
    Phone.waitFor(() -> wolf.hp < hp2, 2000);
    assertTrue(hp2 - wolf.hp >= 3 && hp2 - wolf.hp <= 7);
  }

  @Test
  public void killingRewardsThePlayerAndLevelsUp()
  {
    final Sprite orc = target("orc");
    // This leaves the player short of the next level by the orc's defense; the test expects the
    // kill's reward to cross that gap.
    player.experience = player.nextLevelExp - orc.defense;
    int level = player.level;
    int maxHp = player.maxHp;
    int power = player.power;
    int defense = player.defense;
    // checkHit clamps hp at 0 and sets dead on the killing hit, which ends the loop.
    while (!orc.dead)
    {
      fire();
    }
    assertEquals(0, orc.hp);
    assertEquals(level + 1, player.level);
    // One level-up adds 2 max hp, 1 power and 1 defense.
    assertEquals(maxHp + 2, player.maxHp);
    assertEquals(power + 1, player.power);
    assertEquals(defense + 1, player.defense);
    assertTrue(player.text.startsWith("\u5347\u7ea7"));
  }

  static int shots()
  {
    int count = 0;
    for (int i = 0; i < GameCanvas.effectCount; i++)
    {
      // Slots below effectCount can be null once a shot has finished.
      count += GameCanvas.effects[i] != null ? 1 : 0;
    }
    return count;
  }

  @Test
  public void cooldownAndTheGsVariableGateFiring()
  {
    // nothing in the shot's way, so a shot lives its whole flight
    canvas.findActorByName("wolf").posY = 200;
    Phone.waitFor(() -> shots() == 0 && GameCanvas.cooldown > 3, 2000);
    // Resetting cooldown to 0 makes a press two frames long land inside the four-frame gate.
    GameCanvas.cooldown = 0;
    Phone.press(canvas, Phone.OK);
    assertEquals("no shot within four frames of the last", 0, shots());
    canvas.executeCommand(":gs=3");
    Phone.waitFor(() -> GameCanvas.cooldown > 3, 2000);
    // Key code 53 is the phone's 5 key, which also fires, but gs is 3 here.
    Phone.press(canvas, 53);
    assertEquals("no shot with gs below 4", 0, shots());
    canvas.executeCommand(":gs=4");
    Phone.press(canvas, 53);
    assertEquals(1, shots());
  }
}
