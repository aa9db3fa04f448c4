package mk.mking;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: plays the game under Robolectric with the keys given as -Dkeys=...,
 * writing the frame after each key to target/frames (see GameDriver.run for the key words).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameDriver.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
  @Test
  public void play() {
    GameDriver game = new GameDriver();
    game.frameDir = new File("target/frames");
    File[] old = game.frameDir.listFiles();
    for (int i = 0; old != null && i < old.length; i++) old[i].delete();
    game.frames(2);
    game.save("start");
    game.run(System.getProperty("keys", ""));
  }
}
