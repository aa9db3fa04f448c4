/*
 * Checks the first moments of MainMdt. After two frames the logo scene 0 has drawn a non-black
 * pixel at 120,100 of the game's buffer, and one fire press then reaches the title menu, scene 2.
 */
package mk.mking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameDriver.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMdtTest {
  @Test
  public void startShowsLogoAndAKeyOpensTheTitleMenu() {
    GameDriver game = new GameDriver().frames(2);
    assertEquals(0, GameScreen.scene);
    Bitmap logo = game.screen();
    assertNotEquals(0, logo.getPixel(120, 100) & 0xFFFFFF);
    game.press("fire").frames(2);
    assertEquals(2, GameScreen.scene);
  }
}
