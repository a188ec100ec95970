import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor on the map: the player (index 0), an NPC or an enemy. Its kind selects the name, the
 * sheet and the record that loadSprites() read from m.pak. A record in spr.spr (after the two-byte
 * count) is 16 big-endian shorts: type, frame width, frame height, hitX, hitY, hitW, hitH,
 * moveSpeed, canMove (0/1), hp, mp, stamina, attack (power), defense, level and the
 * experience for the next level (nextLevelExp). A sheet holds one row of frames per facing 1 to 8.
 *
 * Facings (animState) 1 to 4 are up, down, left and right, the codes canActorMove() reads; 5 to 8
 * are up-left, up-right, down-left and down-right. steps lists the single steps of the facing
 * in moveOrScroll()'s codes (1 down, 2 up, 3 right, 4 left), and setFacing() turns such a step
 * back into the facing canActorMove() checks.
 */
public class Sprite
{
  static final byte[][] facingSteps = {{2}, {1}, {4}, {3}, {2, 4}, {2, 3}, {1, 4}, {1, 3}};
  static final byte[] stepFacing = {0, 2, 1, 4, 3};

  public int posX;
  public int posY;
  public int screenX;
  public int screenY;
  public int frameWidth;
  public int frameHeight;
  public int hitX;
  public int hitY;
  public int hitW;
  public int hitH;
  public byte animState = 2;
  public byte[] steps = facingSteps[1];
  public int moveSpeed;
  public boolean canMove;
  public boolean active = true;
  public boolean dead;
  public byte state;
  public int type;
  public int index;
  public String name;
  public String label;
  public String script;
  public int tag;
  public int controlled;
  public int hp;
  public int maxHp;
  public int mp;
  public int maxMp;
  public int stamina;
  public int maxStamina;
  public int power;
  public int defense;
  public int damage;
  public int hurtTimer = 20;
  public String text;
  public int textTimer = 20;
  public int level;
  public int experience;
  public int nextLevelExp;
  public int gold;
  public int weaponLevel;
  Image sheet;
  int animFrame;

  public Sprite(int kind, int index)
  {
    this.index = index;
    name = GameCanvas.sprNames[kind];
    sheet = GameCanvas.getCachedImage(GameCanvas.mainPak, GameCanvas.sprPaths[kind]);
    int pos = 2 + kind * 32;
    type = field(pos, 0);
    frameWidth = field(pos, 1);
    frameHeight = field(pos, 2);
    hitX = field(pos, 3);
    hitY = field(pos, 4);
    hitW = field(pos, 5);
    hitH = field(pos, 6);
    moveSpeed = field(pos, 7);
    canMove = field(pos, 8) != 0;
    hp = maxHp = field(pos, 9);
    mp = maxMp = field(pos, 10);
    stamina = maxStamina = field(pos, 11);
    power = field(pos, 12);
    defense = field(pos, 13);
    level = field(pos, 14);
    nextLevelExp = field(pos, 15);
  }

  private static int field(int pos, int i)
  {
    return GameCanvas.sprData[pos + 2 * i] << 8 | GameCanvas.sprData[pos + 2 * i + 1] & 0xff;
  }

  public void setAnim(int anim)
  {
    animState = (byte) anim;
    steps = facingSteps[anim - 1];
  }

  /** Faces the way one step in moveOrScroll()'s code goes. */
  public void setFacing(int step)
  {
    animState = stepFacing[step];
  }

  /** State 1 is an attack: it lasts one pass of the facing's frames. */
  public void setState(byte newState)
  {
    state = newState;
    animFrame = 0;
  }

  public void reset()
  {
    posX = 0;
    posY = 0;
    screenX = 0;
    screenY = 0;
    state = 0;
  }

  private int stepX(int dir)
  {
    return dir == 3 ? 2 * moveSpeed : dir == 4 ? -2 * moveSpeed : 0;
  }

  private int stepY(int dir)
  {
    return dir == 1 ? moveSpeed : dir == 2 ? -moveSpeed : 0;
  }

  /** One step on the map and on the screen, unless the frame would leave the screen rectangle. */
  public void move(int dir, int minX, int minY, int maxX, int maxY)
  {
    int x = screenX + stepX(dir);
    int y = screenY + stepY(dir);
    if (x < minX || y < minY || x + frameWidth > maxX || y + frameHeight > maxY)
    {
      return;
    }
    nudge(dir);
    screenX = x;
    screenY = y;
  }

  /** One step on the map while the camera scrolls. */
  public void nudge(int dir)
  {
    posX += stepX(dir);
    posY += stepY(dir);
  }

  /** True when the point lies in the frame. */
  public boolean isHitAt(int x, int y)
  {
    return x >= posX && x < posX + frameWidth && y >= posY && y < posY + frameHeight;
  }

  /** True when the point lies in the hitbox. */
  public boolean containsPoint(int x, int y)
  {
    return x >= posX + hitX && x <= posX + hitX + hitW && y >= posY + hitY && y <= posY + hitY + hitH;
  }

  public void draw(int cameraX, int cameraY)
  {
    Graphics g = GameCanvas.graphics;
    int x = posX + cameraX;
    int y = posY + cameraY;
    if (sheet != null)
    {
      int frames = sheet.getWidth() / frameWidth;
      int row = (animState - 1) % (sheet.getHeight() / frameHeight);
      g.setClip(x, y, frameWidth, frameHeight);
      g.drawImage(sheet, x - animFrame % frames * frameWidth, y - row * frameHeight, 20);
      animFrame++;
      if (animFrame >= frames)
      {
        animFrame = 0;
        state = 0;
      }
    }
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    if (hurtTimer < 20)
    {
      GameCanvas.drawOutlinedText(String.valueOf(damage), x, y - GameCanvas.fontHeight - hurtTimer / 2, 0, 16711680);
      hurtTimer++;
    }
    if (textTimer < 20)
    {
      if (text != null)
      {
        GameCanvas.drawOutlinedText(text, x, y - GameCanvas.fontHeight, 0, 16776960);
      }
      textTimer++;
    }
  }
}
