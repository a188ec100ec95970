import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest
{
  @Test
  public void logoThenTitleMenu()
  {
    GameCanvas canvas = Phone.start();
    assertEquals(2, GameCanvas.page);
    assertEquals(0, canvas.menuIndex);
  }
}
