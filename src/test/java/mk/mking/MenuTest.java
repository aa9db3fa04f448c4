/*
 * Walks from the title menu into its help, settings, game info and exit entries, and checks the
 * help button's text views, all through GameDriver. setUp turns music on and skips the logo only
 * if the scene is still 0, because the scene static may already be past it from an earlier test in
 * the same JVM. tearDown destroys the activity so its view stops drawing. Entries are reached by
 * counting down presses from the first entry and confirming with fire, and soft2 returns to the
 * menu.
 */
package mk.mking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The title menu's entries and the help button, through MainMdt's buttons and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameDriver.QUALIFIERS)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
  GameDriver game;

  @Before
  public void setUp() {
    GameScreen.musicOn = 1;
    game = new GameDriver();
    if (GameScreen.scene == 0) game.press("fire"); // skips the logo
    assertEquals(2, GameScreen.scene);
  }

  @After
  public void tearDown() {
    game.controller.pause().stop().destroy();
  }

  /** The black text on the help page (its background scrolls from frame to frame). */
  static int text(Bitmap screen) {
    // Reduces the 240x320 buffer to a mask of black pixels, ignoring alpha, and hashes it. Two
    // pages then compare equal only when their black text matches, whatever the background does.
    int[] px = new int[240 * 320];
    screen.getPixels(px, 0, 240, 0, 0, 240, 320);
    for (int i = 0; i < px.length; i++) px[i] = (px[i] & 0xFFFFFF) == 0 ? 1 : 0;
    return java.util.Arrays.hashCode(px);
  }

  @Test
  public void helpPagesTurnWithThePageKeys() {
    // The help entry is two downs from the top, and scene 4 is the help page.
    game.run("down down fire fire");
    assertEquals(4, GameScreen.scene);
    int first = text(game.screen());
    game.run("down");
    assertNotEquals(first, text(game.screen())); // the text's second half
    game.run("up");
    assertEquals(first, text(game.screen()));
    game.run("soft2 soft2");
    assertEquals(2, GameScreen.scene);
  }

  @Test
  public void settingsTurnTheSoundOffAndOn() {
    // Every data source gets an empty MediaInfo, so Robolectric's MediaPlayer can load the tracks
    // instead of failing.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the tracks load
    game.run("down down down fire");
    assertEquals(10, GameScreen.scene);
    // The track is kept before sound is turned off, so its state can still be checked after the
    // engine drops its reference.
    MediaPlayer track = game.activity.gameView.engine.music;
    game.run("fire");
    assertEquals(0, GameScreen.musicOn);
    assertEquals("\u5173", game.activity.gameView.engine.soundLabel);
    assertNull(game.activity.gameView.engine.music);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(track).getState()); // released
    game.run("fire");
    assertEquals(1, GameScreen.musicOn);
    assertEquals("\u5f00", game.activity.gameView.engine.soundLabel);
    game.run("soft2");
    assertEquals(2, GameScreen.scene);
  }

  @Test
  public void gameInfoShowsItsImage() {
    // w1 lets one more frame draw the image after the scene changes.
    game.run("down down down down fire w1");
    assertEquals(11, GameScreen.scene);
    Bitmap about = GameScreen.loadImage("about");
    // The image is expected centred in the 240x320 buffer, so two of its pixels are compared at
    // the same offsets.
    int x = (240 - about.getWidth()) / 2, y = (320 - about.getHeight()) / 2;
    assertEquals(about.getPixel(0, 0), game.screen().getPixel(x, y));
    assertEquals(about.getPixel(20, 20), game.screen().getPixel(x + 20, y + 20));
    game.run("soft2");
    assertEquals(2, GameScreen.scene);
  }

  @Test
  public void exitFinishesTheActivity() {
    // One up from the first entry reaches exit.
    game.run("up fire");
    assertTrue(game.activity.isFinishing());
  }

  @Test
  public void theHelpButtonShowsAndBackHidesTheHelpTexts() {
    View[] texts = {game.activity.helpText1, game.activity.helpText2, game.activity.helpText3, game.activity.helpText4};
    game.run("help");
    for (View t : texts) assertEquals(View.VISIBLE, t.getVisibility());
    game.back();
    for (View t : texts) assertEquals(View.INVISIBLE, t.getVisibility());
    Bitmap window = game.draw(); // nothing of the help box is left over the game
    // The buffer's centre 120,160 is compared with the window's centre 320,180. Equal pixels show
    // that nothing is drawn over the game there.
    assertEquals(game.screen().getPixel(120, 160), window.getPixel(320, 180));
    assertEquals(2, GameScreen.scene); // Back only hid the texts
    game.back();
    assertEquals(3, GameScreen.scene); // now it reaches the game, as the menu's soft key
  }
}
