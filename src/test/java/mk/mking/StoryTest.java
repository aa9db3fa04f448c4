package mk.mking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Story mode from the title menu: the intro, the story maps with their talks, the tutorial, then chapter 1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameDriver.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryTest {
  @Test
  public void storyModeRunsTheIntroStoryMapsAndTutorialIntoChapter1() {
    GameDriver game = new GameDriver().frames(2);
    GameScreen engine = game.activity.gameView.engine;
    while (GameScreen.scene != 2) game.frames(1); // the logo passes
    game.press("down").press("fire");
    assertEquals(8, GameScreen.scene);
    game.frames(14); // the bars open, then each particle grows with its distance from the centre
    assertNotEquals(0xFFC3DBFF, game.screen().getPixel(120, 160));
    for (int i = 0; i < 300 && GameScreen.scene == 8; i++) game.frames(1); // the intro scrolls by
    Set<Integer> seen = new HashSet<>();
    for (int i = 0; i < 300 && !(GameScreen.scene == 7 && GameScreen.subState == 5); i++) {
      seen.add(GameScreen.scene);
      game.press("fire", 3);
    }
    assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(5, 6, 7)));
    game.press("fire").press("right", 3).frames(70); // first prompt: walk; the next one follows
    assertEquals(1, engine.missionId);
    assertEquals(5, GameScreen.subState);
    game.press("soft2"); // leaves the tutorial
    for (int i = 0; i < 300 && GameScreen.scene != 3; i++) {
      seen.add(GameScreen.scene);
      game.press("fire", 3);
    }
    assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(9, 13)));
    assertEquals(1, GameScreen.chapter);
    assertEquals(3, GameScreen.scene);
  }
}
