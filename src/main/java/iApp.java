import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public class iApp extends MIDlet
{
  static iApp instance;
  GameCanvas canvas;

  public iApp()
  {
    instance = this;
  }

  protected void startApp()
  {
    if (canvas == null)
    {
      GameCanvas.running = true;
      canvas = new GameCanvas();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    GameCanvas.running = false;
  }

  /** Stops the game thread and ends the MIDlet; later calls do nothing. */
  public static void exit()
  {
    GameCanvas.running = false;
    if (instance != null)
    {
      iApp app = instance;
      instance = null;
      app.notifyDestroyed();
    }
  }
}
