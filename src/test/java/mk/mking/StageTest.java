/*
 * Plays chapter 1 through GameDriver, from the title menu into stage mode. It checks the banner
 * and HUD, walking, jumps and attack chains, kills and drops, the scroll and the master's talk,
 * death, doors, the pause menu, game over and the boss. startStage resets GameScreen's static
 * flags before building a new activity. place sets the player's x and clamps the camera, call
 * reaches private engine methods by name, and bossStage loads the boss map as the stage 3 door
 * does. RulesTest reuses these helpers.
 */
package mk.mking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stage mode in chapter 1, played through MainMdt's buttons: from the title menu's first entry to
 * the chapter 1 boss and on to chapter 2. Where a test needs a point deep in the chapter it places
 * the player or loads the stage with the engine's own methods; the job itself runs on the keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameDriver.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageTest {
  GameDriver game;
  GameScreen engine;

  /** The title menu, then stage mode: chapter 1, stage 1, with play started. */
  static GameDriver startStage() {
    // The engine keeps its statics from earlier games in this JVM, as it does in one app process.
    GameScreen.locked = false;
    GameScreen.rageMode = false;
    GameScreen.takingDamage = false;
    GameScreen.exitReached = false;
    GameScreen.bossPending = false;
    GameScreen.musicOn = 1;
    GameDriver game = new GameDriver();
    if (GameScreen.scene == 0) game.press("fire"); // skips the logo
    // Fire on the menu's first entry starts stage mode, and w42 waits until play (subState 1) has
    // begun, as the first test checks.
    game.run("fire w42");
    return game;
  }

  /** Puts the player at x with the camera on it, as the camera would be after walking there. */
  static void place(int x) {
    GameScreen.player.x = x;
    // The camera keeps the player at screen x 120, clamped to 0 at the map's left end and to 240
    // minus the width of the map's 16 px tiles at its right end. E.g. a 100-tile map and x 3000
    // give max(min(0, -2880), -1360) = -1360.
    GameScreen.sceneMap.cameraX = Math.max(Math.min(0, 120 - x), 240 - GameScreen.sceneMap.mapWidth * 16);
  }

  /** Runs one of the engine's private methods, as the game's own flow does at that point. */
  static void call(GameScreen engine, String name, Object... args) throws Exception {
    // Matching is by name and parameter count alone, and the first match runs. Private methods
    // need setAccessible first.
    for (Method m : GameScreen.class.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        // An exception from the method arrives wrapped in InvocationTargetException and goes on to
        // the test.
        m.invoke(engine, args);
        return;
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** What the last door of stage 3 does: chapter and stage first, then the boss map, then play. */
  static void bossStage(GameDriver game) throws Exception {
    // The statics are set before setStage, so the map loads as stage 4 with its spawn at 144,224.
    // setScene(3) then starts play on it.
    GameScreen.stage = 4;
    GameScreen.spawnX = 144;
    GameScreen.spawnY = 224;
    call(game.activity.gameView.engine, "setStage", "bm1", "m1_4", "b1");
    game.activity.gameView.engine.setScene(3);
  }

  @Before
  public void setUp() {
    game = startStage();
    engine = game.activity.gameView.engine;
  }

  @After
  public void tearDown() {
    game.controller.pause().stop().destroy();
  }

  @Test
  public void stageModeOpensChapterOneWithItsBannerAndHud() {
    assertEquals(3, GameScreen.scene);
    assertEquals(1, GameScreen.subState);
    assertEquals("m1_1", GameScreen.mapFile);
    Bitmap banner = GameScreen.loadImage("stage1");
    Bitmap screen = game.screen();
    int x = (240 - banner.getWidth()) / 2, y = (320 - banner.getHeight()) / 2;
    // Compares one pixel two rows down the banner's middle column, with the banner centred on the
    // 240x320 buffer.
    assertEquals(banner.getPixel(banner.getWidth() / 2, 2), screen.getPixel(x + banner.getWidth() / 2, y + 2));
    // HUD: hp 40 leaves 20 of the 50 px bar red and blacks out the rest; mp 20 leaves 5 of 25.
    GameScreen.hp = 40;
    GameScreen.mp = 20;
    game.frames(1);
    screen = game.screen();
    // The hp bar starts at x 7, y 7. Its 20 red px run to x 26, so x 17 is inside them and x 37 is
    // past them.
    assertEquals(0xFFDC1E1E, screen.getPixel(7 + 10, 7));
    assertEquals(0xFF000000, screen.getPixel(7 + 30, 7));
    // The mp bar is at y 15. x 9 is inside its 5 blue px, and x 17 is past them.
    assertEquals(0xFF285AE6, screen.getPixel(7 + 2, 15));
    assertEquals(0xFF000000, screen.getPixel(7 + 10, 15));
  }

  @Test
  public void aMirroredFrameIsDrawnAsTheMirrorImageAboutItsAnchor() {
    Frame f = GameScreen.player.animations[0].frames[0]; // one 20 px wide part from x -10
    // offsetX 10 moves the part to x 0 to 20 from the anchor. It is set back to 0 before the
    // asserts, so later uses of this shared frame see it unchanged.
    f.offsetX = 10;
    Bitmap b = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
    // Flag 0 draws the part as it is; flag 1 mirrors it about the anchor x 100.
    f.drawPart(new Canvas(b), 100, 100, 0);
    f.drawPart(new Canvas(b), 100, 200, 1);
    f.offsetX = 0;
    assertNotEquals(0, b.getPixel(115, 80)); // x 100 to 120
    assertNotEquals(0, b.getPixel(85, 180)); // mirrored: x 80 to 100
    assertEquals(0, b.getPixel(105, 180));
  }

  @Test
  public void walksJumpsAndChainsItsAttacks() {
    int x = GameScreen.player.x;
    game.run("right:10");
    // Ten held frames move the player 40 px, 4 px a frame.
    assertEquals(x + 40, GameScreen.player.x);
    int floor = GameScreen.player.y;
    // Button 3 jumps forward. After 8 frames the player is more than 30 px above the floor; after
    // 20 more it is back on the floor, further right.
    game.run("3 w8");
    assertTrue(GameScreen.player.y < floor - 30);
    game.run("w20");
    assertEquals(floor, GameScreen.player.y);
    assertTrue(GameScreen.player.x > x + 40);
    // Fire gives state 7, and two more presses while it runs chain it into states 8 and then 9.
    game.press("fire");
    assertEquals(7, GameScreen.player.state);
    game.run("fire fire");
    for (int i = 0; i < 10 && GameScreen.player.state == 7; i++) game.frames(1);
    assertEquals(8, GameScreen.player.state);
    for (int i = 0; i < 10 && GameScreen.player.state == 8; i++) game.frames(1);
    assertEquals(9, GameScreen.player.state);
  }

  @Test
  public void anEnemyIsHitKilledAndItsDropPickedUp() {
    Actor enemy = engine.actors[0];
    place(enemy.x - 30);
    game.run("fire w1");
    // One hit takes the enemy to 20 hp and adds 100 to the score.
    assertEquals(20, enemy.hp);
    assertEquals(100, GameScreen.score);
    for (int i = 0; i < 6 && enemy.hp > 0; i++) {
      place(enemy.x - 30);
      GameScreen.rageMode = true; // its own attack would knock the player out of reach
      game.run("fire w1");
    }
    assertTrue(enemy.hp <= 0);
    // Its death puts a drop in slot 0. Twelve frames let it come to rest, where index 5 reads 2.
    assertNotNull(engine.drops[0]);
    game.frames(12);
    int[] drop = engine.dropStates[0];
    assertEquals(2, drop[5]); // landed and resting
    int score = GameScreen.score, lives = GameScreen.lives;
    GameScreen.hp = 50;
    GameScreen.mp = 50;
    // Walking right over the drop picks it up, and index 5 becomes 3. Index 2 is the drop's kind,
    // which picks a row of gains.
    game.run("right:4");
    assertEquals(3, drop[5]); // picked up
    // By kind: 0 adds 200 score, 1 adds a life, 2 and 3 add 30 and 50 hp, 4 adds 30 mp. hp and mp
    // are set to 50 beforehand, so each gain is measured from a known value.
    int[][] gains = {{200, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 30, 0}, {0, 0, 50, 0}, {0, 0, 0, 30}};
    assertEquals(gains[drop[2]][0], GameScreen.score - score);
    assertEquals(gains[drop[2]][1], GameScreen.lives - lives);
    assertEquals(gains[drop[2]][2], GameScreen.hp - 50);
    assertEquals(gains[drop[2]][3], GameScreen.mp - 50);
    game.frames(10);
    // Ten frames after the pickup, the slot is empty again.
    assertNull(engine.drops[0]);
  }

  @Test
  public void theScrollBringsTheMastersTalkAndItsSkill() {
    Actor enemy = engine.actors[1]; // drops the stage's scroll
    for (int i = 0; i < 8 && enemy.hp > 0; i++) {
      place(enemy.x - 30);
      GameScreen.rageMode = true;
      game.run("fire w1");
    }
    // w14 lets the scroll land, right:6 walks onto it, and w30 brings the talk: subState 6 with
    // shifuStep 1.
    game.run("w14 right:6 w30");
    assertEquals(6, GameScreen.subState);
    assertEquals(1, GameScreen.shifuStep); // the master talks
    assertTrue(engine.hasSanmei);
    // Fire ends the talk and play resumes. Key 0 then uses the skill, state 13, which leaves mp at
    // 60.
    game.run("fire w50");
    assertEquals(1, GameScreen.subState);
    game.run("0");
    assertEquals(13, GameScreen.player.state);
    assertEquals(60, GameScreen.mp);
  }

  @Test
  public void aLifeIsLostAndThePlayerRespawns() {
    GameScreen.hp = 20;
    game.run("left:3"); // off the cliff behind the start
    for (int i = 0; i < 20 && GameScreen.playState != 20; i++) game.frames(1);
    assertEquals(20, GameScreen.playState); // dying
    // Waits up to 150 frames for the death to end in a lost life, with hp back at 100. Ten more
    // frames let the player land at the spawn point.
    for (int i = 0; i < 150 && GameScreen.lives == 5; i++) game.frames(1);
    assertEquals(4, GameScreen.lives);
    assertEquals(100, GameScreen.hp);
    game.frames(10);
    assertEquals(GameScreen.spawnX, GameScreen.player.x);
    assertEquals(GameScreen.spawnY, GameScreen.player.y);
  }

  @Test
  public void theDoorLeadsThroughTheLoadingScreenToTheNextMap() {
    // hasSanmei is set as the scroll would set it; without it the door brings the master's talk
    // instead, as RulesTest shows.
    engine.hasSanmei = true;
    place(engine.actors[3].x - 2); // the door
    game.frames(1);
    game.press("up");
    // Scene 18 is the loading screen. After it comes the next map, m1_2, as stage 2 with the
    // player at x 32.
    assertEquals(18, GameScreen.scene);
    for (int i = 0; i < 120 && GameScreen.scene == 18; i++) game.frames(1);
    assertEquals(3, GameScreen.scene);
    assertEquals("m1_2", GameScreen.mapFile);
    assertEquals(2, GameScreen.stage);
    assertEquals(32, GameScreen.player.x);
  }

  @Test
  public void pauseContinuesShowsHelpAndSettingsAndGoesBackToTheMenu() {
    // Back in play opens the pause menu, scene 14. Help and settings both return to it with soft2,
    // and fire resumes play. soft1, up and fire then lead back to the title menu.
    game.back();
    assertEquals(14, GameScreen.scene);
    game.run("down fire");
    assertEquals(4, GameScreen.scene);
    game.run("soft2 down down fire");
    assertEquals(10, GameScreen.scene);
    game.run("soft2");
    assertEquals(14, GameScreen.scene);
    game.run("fire");
    assertEquals(3, GameScreen.scene);
    game.run("soft1 up fire");
    assertEquals(2, GameScreen.scene);
  }

  @Test
  public void gameOverReturnsToTheTitle() {
    // One life and 20 hp: the fall kills, so scene 12 follows and then the title menu.
    GameScreen.lives = 1;
    GameScreen.hp = 20;
    game.run("left:3");
    for (int i = 0; i < 150 && GameScreen.scene == 3; i++) game.frames(1);
    assertEquals(12, GameScreen.scene);
    for (int i = 0; i < 120 && GameScreen.scene == 12; i++) game.frames(1);
    assertEquals(2, GameScreen.scene);
  }

  @Test
  public void theBossAttacksIsBeatenAndChapterTwoFollows() throws Exception {
    bossStage(game);
    // Forty-two frames let the boss map load and the boss's talk start (subState 2).
    game.frames(42);
    assertEquals(2, GameScreen.subState); // its talk
    // Two fires end the talk. Twelve frames later play runs again and the boss attacks in phase 3.
    game.run("fire fire w12");
    assertEquals(1, GameScreen.subState);
    BossStage boss = engine.boss;
    assertEquals(3, boss.phase); // attacking
    boolean rocks = false;
    for (int i = 0; i < 40 && !rocks; i++) {
      game.frames(1);
      // Rocks are on their way once the first field of the first rock slot is 1.
      rocks = boss.rockSlots[0][0] == 1;
    }
    assertTrue(rocks);
    // Its bar: 150 px for 450 hp, the lost part blacked out with a grey line from the fill's edge.
    boss.hp = 225;
    game.frames(1);
    // At 225 of 450 hp, half the bar is red: 75 px from x 73, to x 147. x 113 is inside it and x
    // 183 is past it.
    assertEquals(0xFFDC1E1E, game.screen().getPixel(73 + 40, 305));
    assertNotEquals(0xFFDC1E1E, game.screen().getPixel(73 + 110, 305));
    // With hp at 10, a few hits finish the boss. Each time, the player is put 36 px to its left,
    // facing it.
    boss.hp = 10;
    for (int i = 0; i < 60 && boss.hp > 0; i++) {
      GameScreen.player.x = boss.x - 36;
      GameScreen.player.facing = 0;
      GameScreen.rageMode = true;
      game.run("fire w1");
    }
    assertTrue(boss.hp <= 0);
    // After the boss falls, scene 3 gives way to the story, scene 16. Once its subState leaves 0,
    // soft2 moves on to chapter 2's first map with bossMode off.
    for (int i = 0; i < 100 && GameScreen.scene == 3; i++) game.frames(1);
    assertEquals(16, GameScreen.scene); // the story between chapters
    for (int i = 0; i < 60 && GameScreen.subState == 0; i++) game.frames(1);
    game.run("soft2");
    for (int i = 0; i < 200 && GameScreen.scene != 3; i++) game.frames(1);
    assertEquals(3, GameScreen.scene);
    assertEquals(2, GameScreen.chapter);
    assertEquals("m2_1", GameScreen.mapFile);
    assertFalse(engine.bossMode);
  }
}
