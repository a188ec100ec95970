import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone and presses its keys the way the phone sends
 * them: the key stays down for a few frames, then is released.
 */
public class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  interface Condition
  {
    boolean holds();
  }

  /** Starts the MIDlet and waits for the title menu. */
  static GameCanvas start()
  {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "iApp"});
    return awaitTitle();
  }

  /** Waits for the started MIDlet's canvas to reach the title menu. */
  static GameCanvas awaitTitle()
  {
    waitFor(() -> iApp.instance != null && Display.getDisplay(iApp.instance).getCurrent() != null, 10000);
    waitFor(() -> GameCanvas.page == 2, 10000);
    return (GameCanvas) Display.getDisplay(iApp.instance).getCurrent();
  }

  static void waitFor(Condition condition, long millis)
  {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out on page " + GameCanvas.page);
      }
      sleep(10);
    }
  }

  static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }

  /** Holds a key for the given number of frames. */
  static void hold(GameCanvas canvas, int code, int frames)
  {
    canvas.keyPressed(code);
    sleep(frames * GameCanvas.frameDelay + 40);
    canvas.keyReleased(code);
    sleep(2 * GameCanvas.frameDelay);
  }

  static void press(GameCanvas canvas, int code)
  {
    hold(canvas, code, 2);
  }

  /** Holds a key until the condition holds. */
  static void holdUntil(GameCanvas canvas, int code, Condition condition, long millis)
  {
    canvas.keyPressed(code);
    try
    {
      waitFor(condition, millis);
    }
    finally
    {
      canvas.keyReleased(code);
    }
  }

  /** From the title: a new game, up to level 1's map. */
  static void newGame(GameCanvas canvas)
  {
    while (canvas.menuIndex != 0)
    {
      press(canvas, LEFT);
    }
    press(canvas, OK);
    waitFor(() -> GameCanvas.page == 6 && GameCanvas.mode == 5, 20000);
  }

  /** Starts the MIDlet and a new game, with the enemies standing still. */
  static GameCanvas startOnTheMap()
  {
    GameCanvas canvas = start();
    newGame(canvas);
    stopEnemies();
    return canvas;
  }

  /** Leaves the enemies where they stand, so that only what a test brings near acts. */
  static void stopEnemies()
  {
    for (int i = 0; i < GameCanvas.actorCount; i++)
    {
      if (GameCanvas.actors[i].type >= 5)
      {
        GameCanvas.actors[i].active = false;
      }
    }
  }

  static boolean gameThreadAlive()
  {
    for (Thread thread : Thread.getAllStackTraces().keySet())
    {
      for (StackTraceElement element : thread.getStackTrace())
      {
        if (element.getClassName().equals("GameCanvas") && element.getMethodName().equals("run"))
        {
          return true;
        }
      }
    }
    return false;
  }
}
