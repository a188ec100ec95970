import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's shot. It starts at the player and flies in the facing the player has when it is
 * fired, at most `flight` updates, cycling the square cells of its image (side = image height).
 * power is the damage it carries; mode is the kind of effect, and the shot (0) is the only one;
 * frame is the cell it starts on.
 */
public class ParticleEffect
{
  static final int speed = 4;
  static final int flight = 12;
  static final int[] directionX = {0, 0, -1, 1, -1, 1, -1, 1};
  static final int[] directionY = {-1, 1, 0, 0, -1, -1, 1, 1};

  Image image;
  int x;
  int y;
  int power;
  int frame;
  int dx;
  int dy;
  int age;
  public boolean finished;

  public ParticleEffect(Image image, int x, int y, int power, int mode, int frame)
  {
    this.image = image;
    this.x = x;
    this.y = y;
    this.power = power;
    this.frame = frame;
    int facing = GameCanvas.player.animState - 1;
    dx = 2 * speed * directionX[facing];
    dy = speed * directionY[facing];
  }

  private int size()
  {
    return image.getHeight();
  }

  /** A hit deals power less the actor's defense, or 3 to 7 when that is not positive. */
  public void checkHit(Sprite actor)
  {
    if (finished || actor.dead || x + size() <= actor.posX || x >= actor.posX + actor.frameWidth
        || y + size() <= actor.posY || y >= actor.posY + actor.frameHeight)
    {
      return;
    }
    int hit = power - actor.defense;
    if (hit <= 0)
    {
      hit = (GameCanvas.random.nextInt() >>> 1) % 5 + 3;
    }
    actor.hp -= hit;
    if (actor.hp < 0)
    {
      actor.hp = 0;
      actor.dead = true;
      iApp.instance.canvas.rewardPlayer(actor);
    }
    else
    {
      actor.damage = power;
      if (actor.hurtTimer >= 20)
      {
        actor.hurtTimer = 0;
      }
    }
    finished = true;
  }

  public void update()
  {
    x += dx;
    y += dy;
    frame++;
    age++;
    if (age >= flight)
    {
      finished = true;
    }
  }

  public void draw(int cameraX, int cameraY)
  {
    Graphics g = GameCanvas.graphics;
    int cells = image.getWidth() / size();
    g.setClip(x + cameraX, y + cameraY, size(), size());
    g.drawImage(image, x + cameraX - frame % cells * size(), y + cameraY, 20);
  }
}
