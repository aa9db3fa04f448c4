/*
 * Runs as a JUnit test only so the game can be played from the command line. It clears
 * target/frames and, given a six-part start property, jumps to that map. It then saves a first
 * frame and feeds the keys property to GameDriver.run, which writes a PNG after each token.
 */
package mk.mking;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: plays the game under Robolectric with the keys given as -Dkeys=...,
 * writing the frame after each key to target/frames (see GameDriver.run for the key words);
 * -Dstart=... starts at a map instead of the logo.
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
    // Old frames are deleted so the new step numbers, from 000, don't mix with an earlier run.
    // listFiles gives null when the folder is missing.
    for (int i = 0; old != null && i < old.length; i++) old[i].delete();
    game.frames(2);
    // -Dstart=chapter,row,column,bgm,map,roles starts there through GameScreen.loadStage, as the
    // loading screen starts a chapter (e.g. 2,14,2,null,m2_1,g2).
    String[] start = System.getProperty("start", "").split(",");
    // Any other number of parts, the empty default included, leaves the game at the logo.
    if (start.length == 6) game.activity.gameView.engine.loadStage(Integer.parseInt(start[0]),
        Integer.parseInt(start[1]), Integer.parseInt(start[2]), start[3], start[4], start[5]);
    game.save("start");
    game.run(System.getProperty("keys", ""));
  }
}
