/*
 * Drives chapters 2 to 4 from the exit of each chapter's second stage into its boss fight through
 * GameDriver, then follows the scenes that come after the boss falls. toBoss loads the stage
 * directly with GameScreen.loadStage and waits for play and the boss map. beatBoss adds
 * GameDriver.fightBoss and checks that both sides took damage. fireUntil presses fire until a
 * given scene number appears. Game state is read from GameScreen's statics, so each test sets hp
 * and lives back before it starts.
 */
package mk.mking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Chapters 2 to 4: each boss attacks, is beaten through the buttons, and the game goes on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameDriver.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChaptersTest {
  GameDriver game;
  GameScreen engine;

  /** Starts at the exit of chapter c's stage 2 and takes it to the boss map. */
  void toBoss(int c, int row, String bgm) {
    game = new GameDriver().frames(2);
    engine = game.activity.gameView.engine;
    GameScreen.hp = 100; // statics outlive the activity between tests
    GameScreen.lives = 5;
    // Column 36 is passed as the start column, with the stage 2 map and role set named after the
    // chapter; e.g. c 3 loads m3_2 and g3.
    engine.loadStage(c, row, 36, bgm, "m" + c + "_2", "g" + c);
    // Waits up to 100 frames for subState 1, the value the other tests read as play running,
    // before any key is pressed.
    for (int i = 0; i < 100 && GameScreen.subState != 1; i++) game.frames(1);
    game.press("up"); // chapter 2's door takes the up key, chapters 3 and 4 exit on touch
    // The loop ends once a boss object exists and the scene is 3. Its bound keeps a stuck stage
    // from hanging the test, so the assertions that follow report the failure instead.
    for (int i = 0; i < 100 && (engine.boss == null || GameScreen.scene != 3); i++) game.frames(1);
  }

  /** Then fights the boss until it falls. */
  void beatBoss(int c, int row, String bgm) {
    toBoss(c, row, bgm);
    game.fightBoss(1500);
    // A lost life counts as well as lost hp, because a lost life puts hp back to 100.
    assertTrue("the boss hurt the player", GameScreen.hp < 100 || GameScreen.lives < 5);
    assertTrue("boss beaten", engine.boss.hp <= 0);
  }

  /** Presses fire through talks and loading until the scene is s. */
  void fireUntil(int s) {
    // Each press holds for three frames, so 200 presses give the talks and loading screens up to
    // 600 frames.
    for (int i = 0; i < 200 && GameScreen.scene != s; i++) game.press("fire", 3);
    assertEquals(s, GameScreen.scene);
  }

  @Test
  public void chapter2BossLeadsThroughItsTalksToChapter3() {
    beatBoss(2, 14, "null");
    fireUntil(17); // m0_5 with talk 5
    fireUntil(3);
    assertEquals(3, GameScreen.chapter);
    assertEquals(1, GameScreen.stage);
  }

  @Test
  public void chapter3BossLeadsToChapter4() {
    beatBoss(3, 8, "bm3");
    for (int i = 0; i < 100 && GameScreen.chapter == 3; i++) game.press("fire", 3);
    assertEquals(4, GameScreen.chapter);
    assertEquals(3, GameScreen.scene);
  }

  @Test
  public void chapter4BossLeadsToTheEndingThenTheTitleMenu() {
    beatBoss(4, 13, "bm4");
    fireUntil(15);
    for (int i = 0; i < 300 && GameScreen.scene == 15; i++) game.frames(1); // the text scrolls by
    fireUntil(2);
  }

  @Test
  public void chapter4BossWindsUpItsWaveAfterTheThirdFanVolley() {
    toBoss(4, 13, "bm4");
    for (int i = 0; i < 50 && GameScreen.subState != 1; i++) game.press("fire", 3); // its talk
    BossStage boss = engine.boss;
    boss.pattern = 1; // the fan, its third volley next
    boss.volleyCount = 2;
    boss.phase = 2;
    boss.startTime = 0;
    // Frames run until the pattern changes. The bound of 300 lets a boss that never switches fail
    // the assertion below instead of hanging.
    for (int i = 0; i < 300 && boss.pattern == 1; i++) game.frames(1);
    assertEquals(2, boss.pattern);
    assertEquals(1, boss.phase); // the wave's 2 s wind-up comes first
  }
}
