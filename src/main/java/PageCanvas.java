/**
 * Buys the next level on page 41: asks the billing session for the purchase on its own thread and
 * sets GameCanvas.ready once it is paid.
 */
public class PageCanvas implements Runnable
{
  GameCanvas canvas;

  public PageCanvas(GameCanvas canvas)
  {
    this.canvas = canvas;
  }

  public void run()
  {
    if (canvas.session == null)
    {
      canvas.session = Session.getInstance();
    }
    if (canvas.session.sendMessage())
    {
      GameCanvas.ready = true;
    }
  }
}
