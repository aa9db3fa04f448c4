/*
 * Checks single engine rules in chapter 1's first stage, reached through StageTest.startStage.
 * Each test sets an actor or the player into a state and runs frames until the engine reacts.
 * Enemies come from engine.actors, the player and counters from GameScreen's statics, and
 * StageTest.place moves the player together with the camera. Timers is tested on its own, with
 * real sleeps. tearDown destroys the activity only when a test built one.
 */
package mk.mking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules stage mode rests on: collision and landing, damage and death, drops, exits, timers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameDriver.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
  GameDriver game;

  @After
  public void tearDown() {
    if (game != null) game.controller.pause().stop().destroy();
  }

  @Test
  public void timersRunOutAndIgnoreIdsPastThirteen() throws Exception {
    Timers timers = new Timers();
    // Both timers are started for 40 ms, but only id 13 runs.
    timers.startTimer((byte) 13, 40L);
    timers.startTimer((byte) 14, 40L);
    assertTrue(timers.isRunning((byte) 13));
    assertFalse(timers.isRunning((byte) 14));
    // A 60 ms real sleep outlasts the 40 ms timer.
    Thread.sleep(60);
    assertFalse(timers.isRunning((byte) 13));
  }

  @Test
  public void aFallOutOfTheMapCostsTwentyHpAndRespawns() {
    game = StageTest.startStage();
    game.run("left:3 w12");
    // Waits while playState is 21 before reading hp and position.
    for (int i = 0; i < 10 && GameScreen.playState == 21; i++) game.frames(1);
    // 100 down to 80: the fall costs 20 hp and no life.
    assertEquals(80, GameScreen.hp);
    assertEquals(5, GameScreen.lives);
    assertEquals(GameScreen.spawnX, GameScreen.player.x);
    assertEquals(GameScreen.spawnY, GameScreen.player.y); // landed on the floor again
  }

  @Test
  public void wallsStopThePlayer() throws Exception {
    game = StageTest.startStage();
    StageTest.bossStage(game);
    game.run("w42 soft2 w2");
    // rageMode is the state a hit leaves behind, as the attack test shows, so setting it keeps
    // hits from moving the player.
    GameScreen.rageMode = true;
    StageTest.place(160);
    game.run("left:5");
    assertEquals(144, GameScreen.player.x); // the wall ends at x 128; a step probes 16 px to the left
  }

  @Test
  public void anEnemyAttackDrainsItsDamageKnocksBackAndGrantsAMomentsRest() {
    game = StageTest.startStage();
    Actor enemy = game.activity.gameView.engine.actors[0];
    // The enemy faces 0 with the player placed 20 px to its left.
    enemy.facing = 0;
    StageTest.place(enemy.x - 20);
    int x = GameScreen.player.x;
    // Waits up to 30 frames for state 19, the knock-back.
    for (int i = 0; i < 30 && GameScreen.playState != 19; i++) game.frames(1);
    assertEquals(19, GameScreen.playState); // knocked back
    assertTrue(GameScreen.rageMode);
    // Sixteen more frames let the drain finish. The hp lost then equals hitDamage exactly once.
    game.frames(16);
    assertEquals(enemy.hitDamage, 100 - GameScreen.hp);
    assertTrue(GameScreen.player.x < x);
    StageTest.place(enemy.x - 20); // right in front of it again, but resting
    // While the rest lasts, a second contact costs nothing.
    game.frames(10);
    assertEquals(enemy.hitDamage, 100 - GameScreen.hp);
  }

  @Test
  public void aDrainThatEmptiesHpKills() {
    game = StageTest.startStage();
    Actor enemy = game.activity.gameView.engine.actors[0];
    enemy.facing = 0;
    StageTest.place(enemy.x - 20);
    // With only 5 hp the drain reaches 0, and the player goes into state 20.
    GameScreen.hp = 5;
    for (int i = 0; i < 40 && GameScreen.playState != 20; i++) game.frames(1);
    assertEquals(20, GameScreen.playState);
    assertEquals(0, GameScreen.hp);
  }

  @Test
  public void aFallingPiecePushesThePlayerAwayFromItselfAndAShotWaitsItsSecond() {
    game = StageTest.startStage();
    Actor enemy = game.activity.gameView.engine.actors[0];
    // The animation array is grown to four entries, so index 3 exists for kinds 23 and 24.
    enemy.animations = java.util.Arrays.copyOf(enemy.animations, 4);
    enemy.animations[3] = enemy.animations[0]; // the shot's and the pieces' animation
    Canvas canvas = new Canvas(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888));
    // The enemy is drawn straight onto a scratch canvas: for kinds 23 and 24, draw is where the
    // piece's hit and the shot's timing take effect.
    enemy.kind = 23;
    enemy.x = GameScreen.player.x + 6; // its pieces rise from 50 px above it, right of the player
    enemy.y = GameScreen.player.y + 30;
    enemy.setAnimating(true);
    enemy.draw(canvas);
    assertEquals(19, GameScreen.playState);
    assertEquals(0, GameScreen.knockBackDrift); // knocked back, away from the piece
    enemy.kind = 24;
    enemy.setAnimating(true);
    enemy.draw(canvas);
    assertEquals(0, enemy.phase); // the shot leaves 1 s after the animation starts
    // Moving lastTime back by 1001 ms makes a second look elapsed without sleeping.
    enemy.lastTime -= 1001;
    enemy.draw(canvas);
    assertEquals(1, enemy.phase);
  }

  @Test
  public void aDropTableIsRolledOverAllItsPairs() {
    game = StageTest.startStage();
    Actor enemy = game.activity.gameView.engine.actors[0];
    // Two pairs are read from dropTable. With {2, 0, 4, 100}, only the second can drop, so the
    // drop's kind is 4.
    enemy.dropCount = 2;
    enemy.dropTable = new int[] {2, 0, 4, 100}; // the second pair always drops
    // 10 hp and rageMode let a single fire kill it.
    enemy.hp = 10;
    StageTest.place(enemy.x - 30);
    GameScreen.rageMode = true;
    game.run("fire w2");
    assertTrue(enemy.hp <= 0);
    assertEquals(4, game.activity.gameView.engine.dropStates[0][2]);
  }

  @Test
  public void theDoorNeedsTheStagesScrollAndThePlayerOnIt() {
    game = StageTest.startStage();
    Actor door = game.activity.gameView.engine.actors[3];
    // 12 px left of the door is too far for the door; 2 px left is close enough.
    StageTest.place(door.x - 12);
    game.run("up w2");
    assertEquals(3, GameScreen.scene);
    assertEquals(6, GameScreen.playState); // too far: the key jumps
    // w30 lets the jump land before the second try.
    game.run("w30");
    StageTest.place(door.x - 2);
    game.run("up w2");
    assertEquals(3, GameScreen.scene);
    assertEquals(6, GameScreen.subState); // without the scroll the master says so
    assertFalse(GameScreen.exitReached);
  }
}
