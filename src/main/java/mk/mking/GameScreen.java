/*
 * Runs the whole game through one object. render draws one frame of the current scene once at
 * least 50 ms have passed, and onKey handles each key press. Both branch on the static scene
 * number, which setScene changes while loading that scene's assets. Play data sits in static
 * fields shared by every method (player, playState, hp, mp, the sceneMap camera), so the order
 * inside a frame matters: maps and actors are drawn and hit-tested, then updateGame moves the
 * player and camera, then the HUD and the overlay for the current subState are drawn. Levels come
 * from asset streams read by loadRoles, loadMap and loadTile after setStage has picked the files.
 * Numbered Timers slots drive every delay, and moveActor settles contact with tiles and moving
 * platforms for the player, enemies and drops.
 */
package mk.mking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class GameScreen
{
    /**
     * Set once the current jump has risen its full height; from then on jumpStep caps the speed at
     * 16 px per frame downward instead of -2 upward. checkJumpLanding clears it on contact.
     */
    public static boolean jumpPeaked;
    /**
     * False makes the next jumpStep call load its start speed and record jumpStartY. startJump,
     * the landing code and the air drop in onKey all clear it.
     */
    public static boolean jumpStarted;
    /**
     * Player y when the jump began. The rise, jumpStartY - player.y, is compared with the jump
     * height in jumpStep and with the 16 px limit for the 8 key in onKey.
     */
    public static int jumpStartY;
    /**
     * Shared by every role file. loadRoles creates the arrays only while they are null, sized by
     * the first file's count. releaseActors empties the slots before a new map.
     */
    public static Bitmap[] guaiImages;
    public static String[] imageNames;
    /**
     * True while moveActor has the player standing on a moving platform. The camera then switches
     * to followCamera, and the sideways wall probes in moveForward and moveBack are skipped.
     */
    public static boolean onPlatform;
    /**
     * Horizontal distance between the player's box and the platform when the player boarded it;
     * set by moveActor.
     */
    public static int landOffset;
    /**
     * The map the player walks on. Its cameraX and cameraY are zero or negative pixel offsets, so
     * a point's screen position is its world position plus the camera.
     */
    public static TileMap sceneMap;
    /**
     * Background map. It is loaded only when hasBgm is true, and its camera follows sceneMap's at
     * a reduced rate.
     */
    public static TileMap miniMap;
    public static Timers timers = null;
    /**
     * Cast point of the fire skill. Its hit box is 50 by 20 px, centred on fireX and lying just
     * above fireY.
     */
    public static int fireX = 0;
    public static int fireY = 0;
    /**
     * Counts completed plays of fire animation 20; the fire ends when the count passes 3.
     */
    public static int fireFrame = 0;
    public static boolean fireActive = false;
    /**
     * World position of the freeze bolt, which moves every frame while freezeActive is true.
     */
    public static int freezeX = 0;
    public static int freezeY = 0;
    /**
     * 0 moves the bolt toward +x and 1 toward -x, by moveStep px per frame.
     */
    public static int freezeDir = 0;
    public static boolean freezeActive = false;
    /**
     * Player action state read by updateGame and onKey: 0 idle, 1 walk, 2 fast move, 3 after the 8
     * key, 4 ground state 14, 5 idle variant, 6 jump, 9 landing, 10 to 12 airborne state 14 then
     * drop then land, 13 dash attack, 14 combo, 15 and 23 skill casts, 19 knock-back, 20 death, 21
     * falling.
     */
    public static int playState = 0;
    /**
     * When true, walking, the fast move and the keyed jumps leave the player in place.
     */
    public static boolean locked = false;
    /**
     * Distance accumulated during the death rise. It grows by moveStep each frame up to 340, and
     * only then is a life taken.
     */
    public static int deathDrop = 0;
    /**
     * Pixels per frame for the freeze bolt, the scripted walks of actors[0] and the death rise.
     */
    public static int moveStep = 4;
    /**
     * How the current jump drifts, set by startJump: 1 moves back, 2 follows heldDirection, 3
     * moves forward. pendingAmount is the drift in px per frame for modes 1 and 3.
     */
    public static int pendingAction = 2;
    public static int pendingAmount = 3;
    /**
     * 1 while the player's current state can hit. updateGame sets it from player.state every
     * frame, and render and drawBoss only test hits while it is 1.
     */
    public static int attackEnabled = 0;
    /**
     * Damage and score per hit of the current attack, also set from player.state in updateGame.
     * The fire skill sets hitDamage to 1 while it burns.
     */
    public static int hitDamage = 10;
    public static int scoreStep = 10;
    /**
     * render only runs a frame when 50 ms have passed since lastFrameTime, which caps the game at
     * 20 frames per second.
     */
    public static long frameTime = 0L;
    public static long lastFrameTime = 0L;
    /**
     * Current screen, dispatched on by render and onKey. setScene is the usual way to change it,
     * and the constructor moves it from 3 to 0.
     */
    public static int scene = 3;
    /**
     * 1 asks render to create the track for the scene once no player exists; stopMusic puts it
     * back to 0.
     */
    public static int musicState = 0;
    public static int musicOn = 1;
    /**
     * Baseline of the first scrolling line on the story screens. setScene resets it to 320, the
     * screen height, so the text starts below the bottom edge.
     */
    private static int textY = 320;
    /**
     * Set by checkExits or skipStage. render then saves the map's state, loads the exit's target
     * and clears the flag.
     */
    public static boolean exitReached = false;
    /**
     * Index into sceneMap.sprites of the exit being taken.
     */
    public static int targetIndex = 0;
    public static int chapter = 0;
    public static int stage = 0;
    public static boolean bossPending = false;
    /**
     * File names chosen by setStage for the next map load. A mapBgm of "null" or "" sets hasBgm
     * false, so no background map is loaded.
     */
    public static String mapBgm = "bm1";
    public static boolean hasBgm = false;
    public static String mapFile = "";
    public static String roleFile = "";
    /**
     * World point where the player appears on entry, after falling out of the map and after losing
     * a life.
     */
    public static int spawnX = 0;
    public static int spawnY = 0;
    /**
     * Curtain opening in pixels used by drawCurtain: 0 is closed and 160 fully open. Scenes count
     * it up or down by 4 per frame.
     */
    public static int sceneTimer = 0;
    /**
     * Phase within a scene: 0 opening, 1 play, 2 dialog, 3 closing, 4 and 5 the tutorial lesson
     * phases, 6 the shifu sequence.
     */
    public static int subState = 0;
    /**
     * Step of the shifu sequence drawn by render while subState is 6: 10 waits, 0 arrives, 1
     * talks, 2 leaves, 3 shows the learned skill.
     */
    public static int shifuStep = 0;
    public static int lives = 5;
    public static int score = 0;
    /**
     * hp and mp both range from 0 to 100. The HUD shows hp over 50 px and mp over 25 px.
     */
    public static int hp = 100;
    public static int mp = 100;
    /**
     * Set by startKnockBack. updateGame clears it once timer 11 stops.
     */
    public static boolean rageMode = false;
    /**
     * Copy of boss.hp for the HUD bar, drawn at one pixel per 3 hp.
     */
    public static int bossHpBar = 450;
    /**
     * Frames of damage still to drain from hp while takingDamage is true; drawHud takes 1 hp per
     * frame.
     */
    public static int pendingDamage = 0;
    public static boolean takingDamage = false;
    /**
     * 1 while the hit spark (player animation 23) plays at effectX, effectY.
     */
    public static int effectState = 0;
    public static int effectX = 0;
    public static int effectY = 0;
    public static int heldDirection = 2;
    public static int knockBackDrift = 0;
    /**
     * True while updateGame's ground probe finds nothing below the player. Landing clears it and
     * plays the landing state.
     */
    public static boolean falling = false;
    /**
     * Vertical speed in px per frame, negative upward. It is shared by jumps, falls, the air drop,
     * checkJumpLanding and the camera's vertical catch-up.
     */
    public static int jumpSpeed = 1;
    /**
     * Code of the latest key press, stored by onKey and read by cycleIndex.
     */
    private static int lastKey = 0;
    public static Actor player = null;
    /**
     * Scene that loading scene 18 opens when its wait ends. The values 19 to 21 start chapters 1
     * to 3 through loadStage.
     */
    public static int nextScene = 0;
    public static Random random = new Random();
    /**
     * Scratch buffer rebuilt on every loadImage call and kept until the next one.
     */
    public static byte[] decodeBuffer = null;
    public static final byte[] pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82 };
    public static final byte[] pngTrailer = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    /**
     * Two-step toggle advanced by toggleFlicker. flickerOffset alternates between 2 and -2 and is
     * set to 0 when the effect stops.
     */
    public static int flickerPhase = 0;
    public static int flickerOffset = 0;
    /**
     * Current track. null means none exists, which render requires before it creates a new one.
     */
    MediaPlayer music;
    public Actor shifu;
    public Actor loadingSprite;
    /**
     * Used in place of actors on boss maps. loadRoles creates it and loadMap moves it to its cell.
     */
    public BossStage boss;
    /**
     * Enemies and scripted characters of the current map. loadMap writes each one's index + 1 into
     * layerExtra, and every loadMap call replaces this array.
     */
    public Actor[] actors;
    /**
     * Role prototypes read by loadRoles. loadMap copies them into actors and then releases the
     * array.
     */
    public Actor[] roleTemplates;
    /**
     * Output of moveActor: the y the actor should take after a landing, wall or ceiling contact.
     */
    public int collisionY;
    /**
     * Sprite index of the platform being ridden; lastX and lastY hold its position last frame, so
     * moveActor can carry the rider by the platform's movement.
     */
    public int platformIndex;
    public int lastX;
    public int lastY;
    /**
     * Learned skills. They gate the 0, 7 and 9 keys and the chapter 1 exits in checkExits.
     */
    public boolean hasSanmei = false;
    public boolean hasSacrifice = false;
    public boolean hasFreeze = false;
    /**
     * Text and starting y of the rising message in shifu step 3; skillY falls by 1 each frame
     * while it shows.
     */
    public String skillName = "";
    public int skillY = 0;
    private boolean exitRequested = false;
    /**
     * Four titles that match menuIndex 0 to 3 and help pages 1 to 4.
     */
    private String[] helpTitles = { "\u6e38\u620f\u8bf4\u660e", "\u89c4\u5219\u8bf4\u660e", "\u64cd\u4f5c\u8bf4\u660e",
            "\u9053\u5177\u8bf4\u660e" };
    /**
     * Shown 8 lines per page on help page 1 and paged by helpIndex; 16 lines make two pages.
     */
    private String[] helpIntro = { "\u4e3a\u4e86\u62ef\u6551\u53d8\u6210\u5996\u602a\u7684\u5973",
            "\u53cb\uff0c\u5c0f\u609f\u7a7a\u8981\u548c\u8718\u86db\u7cbe",
            "\u3001\u725b\u5934\u602a\u3001\u751a\u81f3\u5982\u6765\u4f5b",
            "\u7956\u8fdb\u884c\u6218\u6597\uff01\u6e38\u620f\u4e2d\u4ed6",
            "\u8fd8\u53ef\u4ee5\u4e0d\u65ad\u7684\u5b66\u4e60\u65b0\u7684",
            "\u6cd5\u672f\uff0c\u4e09\u6627\u771f\u706b\u3001\u5b9a\u8eab",
            "\u6cd5\u3001\u77f3\u5316\u672e\u7b49\u4e00\u4e9b\u65b0\u5947",
            "\u7684\u6cd5\u672f\u53ef\u4ee5\u5e2e\u4f60\u652f\u4ed8\u5404",
            "\u79cd\u5f3a\u5927\u7684\u5996\u602a\uff0c\u4e00\u8def\u4e0a",
            "\u4f60\u8fd8\u53ef\u4ee5\u901a\u8fc7\u6253\u788e\u90a3\u4e9b",
            "\u6d1e\u7a9f\u91cc\u7684\u9ab7\u9ac5\u6765\u83b7\u5f97\u4e00",
            "\u4e9b\u8865\u8840\u52a0\u5206\u751a\u81f3\u662f\u5956\u52b1",
            "\u751f\u547d\u7684\u9053\u5177\uff0c\u609f\u7a7a\u80fd\u5426",
            "\u6218\u80dc\u5929\u5175\u5929\u5c06\uff0c\u6551\u6d3b\u81ea",
            "\u5df1\u7684\u5973\u53cb\u5462\uff0c\u5feb\u6765\u6311\u6218", "\u5427\uff01" };
    /**
     * Shown on help page 2 as a single page of 8 lines.
     */
    private String[] helpRules = { "\u4e3b\u89d2\u4f7f\u7528\u5404\u79cd\u52a8\u4f5c\u6765\u6d88",
            "\u706d\u5730\u56fe\u4e0a\u7684\u602a\u7269\uff0c \u53ef",
            "\u62fe\u53d6\u9053\u5177\u589e\u52a0\u4f53\u529b\u548c\u6cd5",
            "\u529b\uff0c\u6253\u8d25\u5173\u5e95\u8001\u602a\u540e\u5373",
            "\u53ef\u8fc7\u5173\u3002\u5176\u4e2d\u7b2c\u4e00\u5927\u5173",
            "\u7684\u524d\u4e09\u4e2a\u5c0f\u8282\u5fc5\u987b\u62fe\u53d6",
            "\u6307\u5b9a\u7684\u6cd5\u672f\u5377\u8f74\u624d\u53ef\u4ee5", "\u8fc7\u5173\u3002" };
    /**
     * Paired row by row with moveNames on help page 3, 10 rows per page over three pages.
     */
    private String[] keyNumbers = { "6", "4", "66", "44", "2", "1", "3", "665", "445", "5", "555", "15", "25", "35", "8", "88",
            "18", "28", "38", "7", "9", "0" };
    private String[] moveNames = { "\u5411\u53f3\u79fb\u52a8", "\u5411\u5de6\u79fb\u52a8", "\u5411\u53f3\u51b2\u523a",
            "\u5411\u5de6\u51b2\u523a", "\u5411\u4e0a\u8df3", "\u5411\u5de6\u8df3", "\u5411\u53f3\u8df3",
            "\u53f3\u51b2\u653b\u51fb", "\u5de6\u51b2\u653b\u51fb", "\u666e\u901a\u653b\u51fb",
            "\u8fde\u7eed\u653b\u51fb", "\u5de6\u8df3\u653b\u51fb", "\u4e0a\u8df3\u653b\u51fb",
            "\u53f3\u8df3\u653b\u51fb", "\u4e0b\u8e72", "\u77f3\u5316", "\u77f3\u5316\u653b\u51fb",
            "\u77f3\u5316\u653b\u51fb", "\u77f3\u5316\u653b\u51fb", "\u732e\u796d\u4e4b\u706b", "\u5b9a\u8eab\u6cd5",
            "\u4e09\u5473\u771f\u706b" };
    /**
     * Paired with itemDescs and itemIconRects on help page 4, one row per item.
     */
    private String[] itemNames = { "\u846b\u82a6", "\u91d1\u5e01", "\u7ea2\u74f6", "\u84dd\u74f6", "\u6280\u80fd",
            "\u87e0\u6843" };
    private String[] itemDescs = { ">>\u589e\u52a01\u751f\u547d", ">>\u589e\u52a0200\u5206", ">>\u589e\u52a030\u70b9\u8840",
            ">>\u589e\u52a030\u70b9\u84dd", ">>\u5b66\u4e60\u65b0\u6280\u80fd", ">>\u52a0\u6ee1\u8840" };
    /**
     * For each help item, columns 1 to 4 give the source x, y, width and height in the "48" sheet.
     */
    private int[][] itemIconRects;
    private Bitmap menuIcons;
    /**
     * Cursor on the help index (menuPage 0). menuPage values 1 to 4 are the pages that index
     * opens.
     */
    private int menuIndex;
    private int menuPage;
    private int optionIndex;
    private int helpIndex;
    /**
     * 1 when help or settings was opened from the main menu and 0 when opened from the pause menu;
     * it decides where the back key returns.
     */
    private int menuDepth;
    String soundLabel;
    String musicName;
    Bitmap aboutImage;
    private String[] pauseItems;
    private int pauseIndex;
    private Bitmap pauseBack;
    private Bitmap helpBack;
    /**
     * Up to 20 dialog entries of two text lines each. The first character of each first line is
     * the speaker digit that drawTalk reads.
     */
    private String[][] talkLines;
    int talkCount;
    int talkIndex;
    int talkSpeaker;
    /**
     * x limits for the scripted walks, indexed by talkStep - 1; reaching one opens the next
     * dialog.
     */
    int[] stageLimits;
    /**
     * Value of talkStep - 1 at which a scripted scene ends instead of opening another dialog.
     */
    int goalStage;
    /**
     * Counts the dialogs loaded in the current scene. loadTalk adds 1 on each success, and scene
     * entry resets it to 0.
     */
    int talkStep;
    private Bitmap talkBox;
    private Bitmap selfPortrait;
    private Bitmap otherPortrait;
    /**
     * For each speaker digit, the x and width of that face in the head123 sheet.
     */
    private int[][] portraitPos;
    /**
     * Current tutorial lesson. startDialog shows its text, and the matching key press in onKey
     * calls startAutoAdvance.
     */
    public int missionId;
    public final int phaseNone;
    public final int phaseFirst;
    public final int phaseSecond;
    public final int phaseThird;
    public final int phaseFourth;
    public final int phaseFifth;
    public final int phaseSixth;
    public final int phaseSeventh;
    public final int phaseEighth;
    public final int phaseNinth;
    public final int phaseTenth;
    /**
     * When true in tutorial phase 4, the next lesson opens once timer 10 runs out.
     */
    public boolean autoAdvance;
    /**
     * What ending a lesson dialog does: 1 repeats the lesson, 2 also turns on auto advance, and
     * other values just return to phase 4.
     */
    public int dialogEffect;
    /**
     * Stage of the tutorial sequence that starts when the player hits actors[0]; 0 when none is
     * running.
     */
    public int cutsceneStep;
    /**
     * Holds autoAdvance while that sequence runs, so it can be restored at the end.
     */
    private boolean savedAutoAdvance;
    private Bitmap gameLogo;
    private Bitmap splashLogo;
    boolean showPressKey;
    private Bitmap menuSelectIcon;
    private Bitmap gameName;
    private Bitmap cpName;
    /**
     * Scroll offset of the menu background tiles. Both values count from -64 up to 0 and then
     * restart.
     */
    private int bgOffsetX;
    private int bgOffsetY;
    private Bitmap menuBack;
    private String[] menuItems;
    private int startMenuIndex;
    private Bitmap arrowImage;
    /**
     * Index into menuCursorOffsets, advanced every 100 ms so the menu cursor bobs up and down by 1
     * px.
     */
    private int menuSelectFrame;
    public int[] menuCursorOffsets;
    private Bitmap startImage;
    private int startImageY;
    /**
     * One row per story-screen particle: radius, x, y.
     */
    private int[][] particles;
    int textX;
    /**
     * Set by setStage on each chapter's boss map. It routes loadRoles and loadMap to the boss and
     * changes how render draws scene 3.
     */
    public boolean bossMode;
    /**
     * True on the first map of chapters 1 to 4, where the stage banner is shown.
     */
    public boolean mainStage;
    private Bitmap stageBanner;
    private Bitmap bloodBack;
    private Bitmap bossBlood;
    private Bitmap bossName;
    private Bitmap numExp;
    private Bitmap numLevel;
    /**
     * For each item type, the resting and pickup animation states of the drop actor.
     */
    public int[][] itemAnimStates;
    private final byte stateIdle;
    private final byte stateWalk;
    private final byte stateJump;
    private final byte stateHit;
    private final byte stateDeath;
    private final byte stateSpecialA;
    private final byte stateSpecialB;
    private final int modeOne;
    private final int modeZero;
    private final int modeTwo;
    private final int modeThree;
    /**
     * Columns: 0 resting state, 1 pickup state, 2 item type, 3 start y, 4 speed, 5 phase, 6 rising
     * flag.
     */
    public int[][] dropStates;
    public int allyActive;
    /**
     * Quick-press counters: 0 for the walk keys, 1 for the 8 key, 2 for the attack key. Each
     * resets when its timer (index + 2) runs out.
     */
    public int[] attackCounts;
    /**
     * Follow-up combo hits queued by the second and third attack presses; updateGame plays them
     * when the current hit ends.
     */
    public boolean queuedBlade;
    public boolean queuedStrike;
    /**
     * Item actor read from the goods file; every drop is a copy of it.
     */
    public Actor dropTemplate;
    /**
     * Up to 20 item drops in the world; a null slot is free.
     */
    public Actor[] drops;
    /**
     * For each save slot from mapIndex, the drops left on that map when the player took an exit.
     * savedFlags marks the slots that hold data and savedGuaiCount how many.
     */
    public Actor[][] savedGuais;
    public int[][][] savedGuaiData;
    public int[] savedGuaiCount;
    public int[] savedFlags;
    /**
     * For each save slot, the hp of kind 10 and 11 actors in the order loadMap creates them.
     */
    private int[][] savedBossHp;
    public int frameSpeed;
    private MainMdt activity;
    MyView view;

    public GameScreen(MainMdt thr, MyView view)
    {
        super();
        // Used only on help page 4; column 0 of each row is not read by the drawing code.
        this.itemIconRects = new int[][] {
                { 8, 14, 16, 14, 19 },
                { 49, 0, 0, 16, 16 },
                { 88, 40, 30, 12, 16 },
                { 125, 28, 30, 12, 16 },
                { 163, 47, 47, 20, 22 },
                { 204, 53, 30, 15, 15 },
        };
        this.menuIcons = null;
        this.menuIndex = 0;
        this.menuPage = 0;
        this.optionIndex = 0;
        this.helpIndex = 0;
        this.menuDepth = 0;
        this.soundLabel = "\u5f00";
        this.musicName = "menu";
        this.aboutImage = null;
        this.pauseItems = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u83dc\u5355" };
        this.pauseIndex = 0;
        this.pauseBack = null;
        this.helpBack = null;
        // talkLines holds 20 entries, so a talk file or a built-in dialog can fill at most 20.
        this.talkLines = new String[20][2];
        this.talkCount = 0;
        this.talkIndex = 0;
        this.talkSpeaker = 0;
        this.stageLimits = new int[5];
        this.goalStage = 0;
        this.talkStep = 0;
        this.talkBox = null;
        this.selfPortrait = null;
        this.otherPortrait = null;
        // Speaker 0 starts at x 0 and is 35 px wide; speaker 1 starts at 35 and is 38 wide;
        // speaker 2 starts at 73 and is 31 wide.
        this.portraitPos = new int[][] { { 0, 35 }, { 35, 38 }, { 73, 31 } };
        this.missionId = 0;
        this.phaseNone = 0;
        this.phaseFirst = 1;
        this.phaseSecond = 2;
        this.phaseThird = 3;
        this.phaseFourth = 4;
        this.phaseFifth = 5;
        this.phaseSixth = 6;
        this.phaseSeventh = 7;
        this.phaseEighth = 8;
        this.phaseNinth = 9;
        this.phaseTenth = 10;
        this.autoAdvance = false;
        this.dialogEffect = 0;
        this.cutsceneStep = 0;
        this.savedAutoAdvance = false;
        this.gameLogo = null;
        this.splashLogo = null;
        this.showPressKey = false;
        this.menuSelectIcon = null;
        this.gameName = null;
        this.cpName = null;
        this.bgOffsetX = -64;
        this.bgOffsetY = -64;
        this.menuBack = null;
        this.menuItems = new String[] { "\u95ef\u5173\u6a21\u5f0f", "\u5267\u60c5\u6a21\u5f0f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f" };
        this.startMenuIndex = 0;
        this.arrowImage = null;
        this.menuSelectFrame = 0;
        // Added to the cursor's y in turn, giving offsets 0, -1, 0, 1 px.
        this.menuCursorOffsets = new int[] { 0, -1, 0, 1 };
        this.startImage = null;
        this.startImageY = 240;
        this.particles = new int[30][3];
        this.textX = 0;
        this.bossMode = false;
        this.mainStage = true;
        this.stageBanner = null;
        this.bloodBack = null;
        this.bossBlood = null;
        this.bossName = null;
        this.numExp = null;
        this.numLevel = null;
        // Row index is the item type, so item types from drop tables must be 0 to 5.
        this.itemAnimStates = new int[][] { { 0, 1 }, { 2, 3 }, { 4, 6 }, { 5, 6 }, { 7, 8 }, { 9, 9 } };
        this.stateIdle = 0;
        this.stateWalk = 1;
        this.stateJump = 2;
        this.stateHit = 3;
        this.stateDeath = 4;
        this.stateSpecialA = 5;
        this.stateSpecialB = 6;
        this.modeOne = 1;
        this.modeZero = 0;
        this.modeTwo = 2;
        this.modeThree = 3;
        // One row per drop slot in drops.
        this.dropStates = new int[20][7];
        this.allyActive = 0;
        this.attackCounts = new int[3];
        this.queuedBlade = false;
        this.queuedStrike = false;
        this.dropTemplate = null;
        this.drops = new Actor[20];
        this.savedGuais = new Actor[8][20];
        this.savedGuaiData = new int[8][20][5];
        this.savedGuaiCount = new int[8];
        this.savedFlags = new int[8];
        this.savedBossHp = new int[8][50];
        this.frameSpeed = 4;
        this.activity = thr;
        this.view = view;
        // Timers and both maps must exist before loadRoles, because role actors are built on
        // sceneMap and later calls start timers.
        timers = new Timers();
        sceneMap = new TileMap();
        miniMap = new TileMap();
        // The player and the drop template are loaded once here and kept across stages. Later
        // loadRoles calls replace only enemies, bosses and helpers.
        loadRoles("wukong");
        loadRoles("goods");
        // Opens the logo screen, which stays until its 3 s timer ends or a key other than code 100
        // is pressed.
        setScene(0);
        timers.startTimer((byte) 0, 3000L);
    }

    /**
     * Returns 1 when the rectangle x, y, w, h overlaps the actor's hit box 0, and 0 when it does
     * not or the actor has no such box. The fire and freeze skills use it because they have no
     * actor of their own.
     */
    private static int hitTestActor(int x, int y, int w, int h, Actor actor)
    {
        int[] hitBox = actor.getHitBox(0);
        if (hitBox == null)
        {
            return 0;
        }
        return intersects(hitBox[0], hitBox[1], hitBox[2], hitBox[3], x, y, w, h) ? 1 : 0;
    }

    // Returns 1 when landing on ground or a platform, 3 when blocked by a wall, 5 when hitting a ceiling.
    private int moveActor(int probeKind, int deltaY, Actor actor, int shiftX, int shiftY)
    {
        // probeKind selects the probe. 0 is the vertical ground check: the box bottom is
        // stretched by deltaY to cover this frame's fall. 100 trims 2 px off the box height, for
        // sideways and drop checks. 1 is the enemy edge check. shiftX and shiftY shift both the
        // box and the target point. With no hit box at index 1 nothing collides and the result is
        // 0.
        int[] bounds = actor.getHitBox(1);
        if (bounds == null)
        {
            return 0;
        }
        // The shift moves both the box and the target point, so a probe can test a spot ahead of
        // or below the actor without moving it.
        bounds[0] += shiftX;
        bounds[1] += shiftY;
        int targetX = actor.x + shiftX;
        int targetY = shiftY + actor.y;
        if (probeKind == 0)
        {
            bounds[3] += deltaY;
        }
        else if (probeKind == 100)
        {
            bounds[3] -= 2;
        }
        // Cell under the target point; map cells are 16 px square, so a target y of 170 falls in
        // row 10.
        int blockY = targetY / 16;
        int blockX = targetX / 16;
        // Every probe except the ground probe checks this cell first. A layerPrev value of -127
        // there returns 1 with collisionY at the cell top; in the example above that is 160.
        if (probeKind != 0 && blockY < sceneMap.mapHeight && blockY >= 0 && blockX >= 0 && blockX < sceneMap.mapWidth)
        {
            if (sceneMap.layerPrev[blockY][blockX] == -127)
            {
                collisionY = blockY * 16;
                return 1;
            }
            // For the enemy edge probe, any other value in the cell means 0, and the caller then
            // turns the enemy around.
            if (probeKind == 1)
            {
                return 0;
            }
        }
        // Only the ground probe looks for moving platforms. It scans the whole map rather than the
        // visible window, because a platform can be anywhere along its path.
        if (probeKind == 0)
        {
            for (int i = 0; i < sceneMap.mapHeight; i++)
            {
                for (int j = 0; j < sceneMap.mapWidth; j++)
                {
                    // A layerPrev value above 0 names a moving sprite (index + 1), written there
                    // by loadMap. Sprites whose current frame has mode 0 are skipped.
                    if (sceneMap.layerPrev[i][j] > 0 && sceneMap.actors[sceneMap.layerPrev[i][j] - 1].currentFrame().mode > 0)
                    {
                        Sprite platform = sceneMap.actors[sceneMap.layerPrev[i][j] - 1];
                        // The platform rectangle is the frame's box offset, plus the cell's pixel
                        // position, plus the sprite's current path offset.
                        int platX = platform.currentFrame().boxX + j * 16 + platform.x;
                        int platY = platform.currentFrame().boxY + i * 16 + platform.y;
                        int platW = platform.currentFrame().boxWidth;
                        int platH = platform.currentFrame().boxHeight;
                        collisionY = platY;
                        // While riding, a platform that rose since the last frame (platY above lastY)
                        // would leave the box below its top. Raising the box 2 px keeps the
                        // overlap test finding it.
                        if (onPlatform && platformIndex == sceneMap.layerPrev[i][j] - 1 && platY - lastY < 0)
                        {
                            bounds[1] -= 2;
                            lastY = platY;
                        }
                        // Landing needs the box top above the platform top, an overlap, and a
                        // platform top no more than 3 px above the unstretched box bottom.
                        // Example: box top 100, height 40, deltaY 6 gives bounds[3] 46 and a limit
                        // of 137, so a platform at y 142 is landed on.
                        if (bounds[1] < platY && intersects(bounds[0], bounds[1], bounds[2], bounds[3], platX, platY, platW, platH)
                                && platY >= bounds[1] - deltaY + bounds[3] - 3)
                        {
                            // First contact records which platform is being ridden and where it
                            // was, so later frames can carry the rider.
                            if (!onPlatform)
                            {
                                platformIndex = sceneMap.layerPrev[i][j] - 1;
                                lastX = platX;
                                lastY = platY;
                                landOffset = Math.abs(bounds[0] - platX);
                                onPlatform = true;
                            }
                            // Carries the actor by the platform's horizontal move since last frame
                            // and stands it on the platform top.
                            actor.x += platX - lastX;
                            actor.y = platY;
                            lastX = platX;
                            lastY = platY;
                            return 1;
                        }
                    }
                }
            }
        }
        // Reaching this line means no platform holds the actor, so riding ends. Callers that must
        // keep riding avoid calling the probe at all.
        onPlatform = false;
        // Static tiles are tested only inside the visible window, front layer before back layer in
        // each cell, and the first contact found decides the result.
        for (int k = sceneMap.startRow; k < sceneMap.endRow; k++)
        {
            for (int i1 = sceneMap.startCol; i1 < sceneMap.endCol; i1++)
            {
                if (sceneMap.layerFront[k][i1] > 0 && sceneMap.actors[sceneMap.layerFront[k][i1] - 1].currentFrame().mode > 0)
                {
                    Sprite tile = sceneMap.actors[sceneMap.layerFront[k][i1] - 1];
                    int tileX = tile.currentFrame().boxX + i1 * 16 + tile.x;
                    int tileY = tile.currentFrame().boxY + k * 16 + tile.y;
                    int tileW = tile.currentFrame().boxWidth;
                    int tileH = tile.currentFrame().boxHeight;
                    // Mode 3 tiles block from every side. Tiles of other nonzero modes can only be
                    // landed on from above, and only by the ground probe.
                    if (tile.currentFrame().mode == 3)
                    {
                        // When the actor moves up from below the tile, the box is shifted by
                        // deltaY to test the coming step against the tile's underside.
                        if (bounds[1] > tileY + tileH && deltaY < 0)
                        {
                            if (intersects(bounds[0], bounds[1] + deltaY, bounds[2], bounds[3], tileX, tileY, tileW, tileH))
                            {
                                // A rise faster than 8 px per frame leaves the actor where it is;
                                // a slower one puts the box top 10 px below the tile. Either way
                                // the result is 5.
                                if (deltaY < -8)
                                {
                                    collisionY = targetY;
                                }
                                else
                                {
                                    collisionY = tileY + tileH + targetY - bounds[1] + 10;
                                }
                                return 5;
                            }
                        }
                        else if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], tileX, tileY, tileW, tileH))
                        {
                            // With the ground probe this reduces to tileY - (box top offset) -
                            // (box height), which puts the box bottom on the tile top. Example:
                            // box from y - 40 to y and a tile top of 160 give collisionY 160.
                            collisionY = tileY - (bounds[1] - targetY - deltaY) - bounds[3];
                            return 3;
                        }
                    }
                    else if (bounds[1] < tileY && probeKind == 0 && intersects(bounds[0], bounds[1], bounds[2], bounds[3], tileX, tileY, tileW, tileH))
                    {
                        // Skips tiles whose top is more than 3 px above the unstretched box
                        // bottom, so an actor whose body already overlaps the tile passes through
                        // it rather than snapping onto it.
                        if (probeKind == 0 && tileY < bounds[1] - deltaY + bounds[3] - 3)
                        {
                            continue;
                        }
                        collisionY = tileY - (bounds[1] - targetY - deltaY) - bounds[3];
                        return 1;
                    }
                }
                // The back layer follows the same rules, except that a slow ceiling hit leaves a 4
                // px gap instead of 10.
                if (sceneMap.layerBack[k][i1] > 0 && sceneMap.actors[sceneMap.layerBack[k][i1] - 1].currentFrame().mode > 0)
                {
                    Sprite tile = sceneMap.actors[sceneMap.layerBack[k][i1] - 1];
                    int tileX = tile.currentFrame().boxX + i1 * 16 + tile.x;
                    int tileY = tile.currentFrame().boxY + k * 16 + tile.y;
                    int tileW = tile.currentFrame().boxWidth;
                    int tileH = tile.currentFrame().boxHeight;
                    if (tile.currentFrame().mode == 3)
                    {
                        if (bounds[1] > tileY + tileH && deltaY < 0)
                        {
                            if (intersects(bounds[0], bounds[1] + deltaY, bounds[2], bounds[3], tileX, tileY, tileW, tileH))
                            {
                                if (deltaY < -8)
                                {
                                    collisionY = targetY;
                                }
                                else
                                {
                                    collisionY = tileY + tileH + targetY - bounds[1] + 4;
                                }
                                return 5;
                            }
                        }
                        else if (intersects(bounds[0], bounds[1], bounds[2], bounds[3], tileX, tileY, tileW, tileH))
                        {
                            collisionY = tileY - (bounds[1] - targetY - deltaY) - bounds[3];
                            return 3;
                        }
                    }
                    else if (bounds[1] < tileY && probeKind == 0 && intersects(bounds[0], bounds[1], bounds[2], bounds[3], tileX, tileY, tileW, tileH)
                            && (probeKind != 0 || tileY >= bounds[1] - deltaY + bounds[3] - 3))
                    {
                        // Same landing position as on the front layer.
                        collisionY = tileY - (bounds[1] - targetY - deltaY) - bounds[3];
                        return 1;
                    }
                }
            }
        }
        // 0 means free space. For the ground probe callers treat it as falling; for the edge
        // probe, as no floor ahead.
        return 0;
    }

    /**
     * Returns 1 when the player's attack box overlaps the target's hit box 0, and puts the spark
     * halfway between the target's left or top edge and the attack box's right or bottom edge.
     * Example: target x 100, attack box at x 90 and 30 wide: effectX = 100 + (120 - 100) / 2 =
     * 110.
     */
    private static int playerHits(Actor target)
    {
        int[] attackBox = player.getBounds();
        if (attackBox == null)
        {
            return 0;
        }
        int[] targetBox = target.getHitBox(0);
        if (targetBox == null)
        {
            return 0;
        }
        if (intersects(targetBox[0], targetBox[1], targetBox[2], targetBox[3], attackBox[0], attackBox[1], attackBox[2], attackBox[3]))
        {
            effectX = targetBox[0] + (attackBox[0] + attackBox[2] - targetBox[0]) / 2;
            effectY = targetBox[1] + (attackBox[1] + attackBox[3] - targetBox[1]) / 2;
            return 1;
        }
        return 0;
    }

    // Image assets are PNG files stored without header and trailer and with one padding byte in the middle.
    public static Bitmap loadImage(String filename)
    {
        InputStream stream = null;
        try
        {
            // Assets live under res/img with a .res extension. The stream begins with a 4-byte
            // big-endian payload length.
            stream = MyView.activity.getAssets().open("res/img/" + filename + ".res");
            DataInputStream dir = new DataInputStream(stream);
            int length = dir.readInt();
            // Room for the 16 header bytes, the payload and the 12 trailer bytes. Example: length
            // 100 needs 128 bytes.
            decodeBuffer = new byte[length + 16 + 12];
            for (int i = 0; i < 16; i++)
            {
                decodeBuffer[i] = pngHeader[i];
            }
            // The first half of the payload plus one byte goes right after the header, one stream
            // byte is skipped, and the rest follows. Example: length 100 reads 51 bytes to offset
            // 16, skips 1, reads 49 bytes to offset 67, and the trailer starts at 116.
            int k = length / 2;
            dir.read(decodeBuffer, 16, k + 1);
            dir.skip(1L);
            dir.read(decodeBuffer, k + 16 + 1, length - k - 1);
            for (int i = 0; i < 12; i++)
            {
                decodeBuffer[i + length + 16] = pngTrailer[i];
            }
            // Any exception returns null, and BitmapFactory also returns null for data it cannot
            // decode.
            return BitmapFactory.decodeByteArray(decodeBuffer, 0, decodeBuffer.length);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
    }

    public static void onTouchDown()
    {
    }

    /**
     * Counts quick presses of one kind. Each call restarts timer attackType + 2 for 300 ms and
     * adds 1 to the count, which wraps to 0 after 3. updateGame clears a count whose timer has
     * stopped, so only presses less than 300 ms apart chain. Example: presses at 0, 200 and 450 ms
     * count 1, 2, 3; a press at 800 ms counts 1 again.
     */
    private void countAttack(byte attackType)
    {
        timers.startTimer((byte) (attackType + 2), 300L);
        attackCounts[attackType]++;
        if (attackCounts[attackType] > 3)
        {
            attackCounts[attackType] = 0;
        }
    }

    public static void startKnockBack(int attackType, int drift)
    {
        // Types 0 to 2 pick player states 16 to 18. Other types leave the state unchanged but
        // still start the knock-back (playState 19) and 2 s of rageMode, during which homing
        // enemies hold still. drift 0 drifts the player back, 1 forward.
        if (attackType == 0)
        {
            player.setState(16);
        }
        else if (attackType == 1)
        {
            player.setState(17);
        }
        else if (attackType == 2)
        {
            player.setState(18);
        }
        playState = 19;
        knockBackDrift = drift;
        rageMode = true;
        timers.startTimer((byte) 11, 2000L);
    }

    /**
     * Sets playState and the player's animation state together and restarts the given timer. Most
     * callers pass timer 0 for 3000 ms, which updateGame uses to leave idle for state 5.
     */
    private static void setState(int newPlayState, int newState, byte timerType, int duration)
    {
        playState = newPlayState;
        player.setState(newState);
        timers.startTimer(timerType, duration);
    }

    /**
     * Loads a scripted scene's maps the way setScene(3) does, then points actors[0] in the given
     * direction and fixes the camera height for some scenes. goal becomes goalStage, and
     * sceneTimer 0 makes the curtain open from closed.
     */
    private void enterStage(int facing, int startX, int startY, int goal, int newScene)
    {
        if (hasBgm)
        {
            // Background map first. Each loadMap call replaces actors and releases roleTemplates,
            // so the scene map must come last, right after loadRoles.
            loadMap(mapBgm, miniMap);
        }
        loadRoles(roleFile);
        loadMap(mapFile, sceneMap);
        actors[0].facing = facing;
        spawnX = startX;
        spawnY = startY;
        player.x = spawnX;
        player.y = spawnY;
        // Centres the camera on the spawn point; the fixed cameraY below then replaces the
        // vertical part for scenes 5, 6, 9 and 7.
        clampCamera();
        if (newScene == 5 || newScene == 6 || newScene == 9)
        {
            sceneMap.cameraY = 60;
        }
        else if (newScene == 7)
        {
            sceneMap.cameraY = 30;
        }
        setState(0, 0, (byte) 0, 3000);
        sceneTimer = 0;
        talkStep = 0;
        goalStage = goal;
        subState = 0;
        scene = newScene;
    }

    /**
     * Draws one glyph from a horizontal strip. size 10 uses numexp and size 12 uses numlevel, each
     * glyph size px square, so the source x is digit * size; other sizes draw nothing. Each strip
     * loads on first use.
     */
    private void drawNumber(int x, int y, int digit, int size, Canvas canvas)
    {
        if (size == 10)
        {
            if (numExp == null)
            {
                numExp = loadImage("numexp");
            }
            Painter.drawBitmapRegion(canvas, numExp, digit * 10, 0, 10, 10, x, y);
        }
        else if (size == 12)
        {
            if (numLevel == null)
            {
                numLevel = loadImage("numlevel");
            }
            Painter.drawBitmapRegion(canvas, numLevel, digit * 12, 0, 12, 12, x, y);
        }
    }

    /**
     * Starts a chapter on its first map. It clears all drops and every saved map slot, sets stage
     * 1 and converts the spawn cell to pixels. Example: spawnTileY 17 and spawnTileX 1 give spawnX
     * 32 and spawnY 272.
     */
    void loadStage(int newChapter, int spawnTileY, int spawnTileX, String newBgm, String newMapFile, String newRoleFile)
    {
        exitReached = false;
        for (int i = 0; i < drops.length; i++)
        {
            drops[i] = null;
        }
        for (int i = 0; i < savedFlags.length; i++)
        {
            savedFlags[i] = 0;
        }
        for (int i = 0; i < savedGuaiCount.length; i++)
        {
            savedGuaiCount[i] = 0;
        }
        chapter = newChapter;
        stage = 1;
        spawnX = (spawnTileX + 1) * 16;
        spawnY = spawnTileY * 16;
        player.x = spawnX;
        player.y = spawnY;
        // Drops the cached banner so drawStageBanner loads the one for the new chapter.
        if (stageBanner != null)
        {
            stageBanner = null;
        }
        // setStage must run before setScene(3), which loads the files setStage names.
        setStage(newBgm, newMapFile, newRoleFile);
        setScene(3);
    }

    /**
     * Draws the page arrow centred near the bottom of the 240 by 320 screen: mode 0 the top half
     * of the 15 by 20 image, 1 all of it, 2 the bottom half.
     */
    private void drawArrow(Canvas canvas, int mode)
    {
        if (this.arrowImage == null)
        {
            this.arrowImage = GameScreen.loadImage("triangle");
        }
        if (mode == 0)
        {
            Painter.drawBitmapRegion(canvas, this.arrowImage, 0, 0, 15, 10, (240 - this.arrowImage.getWidth()) / 2, 320 - this.arrowImage.getHeight() - 10);
        }
        else if (mode == 1)
        {
            Painter.drawBitmapRegion(canvas, this.arrowImage, 0, 0, 15, 20, (240 - this.arrowImage.getWidth()) / 2, 320 - this.arrowImage.getHeight() - 10);
        }
        else if (mode == 2)
        {
            Painter.drawBitmapRegion(canvas, this.arrowImage, 0, 10, 15, 10, (240 - this.arrowImage.getWidth()) / 2, 320 - this.arrowImage.getHeight() - 10);
        }
    }

    /**
     * Mode 0 draws the frame once. Mode 1 builds a taller frame from the top 75 px, three copies
     * of a 50 px middle slice and a bottom slice, behind the key table.
     */
    private void drawHelpBack(Canvas canvas, int mode, int y)
    {
        if (this.helpBack == null)
        {
            this.helpBack = GameScreen.loadImage("helpback");
        }
        if (mode == 0)
        {
            // Shift binds looser than subtraction, so this is (240 - width) >> 1, which centres
            // the image.
            Painter.drawBitmap(canvas, this.helpBack, 240 - this.helpBack.getWidth() >> 1, y);
        }
        else if (mode == 1)
        {
            Painter.drawBitmapRegion(canvas, this.helpBack, 0, 0, 176, 75, 240 - this.helpBack.getWidth() >> 1, y);
            Painter.drawBitmapRegion(canvas, this.helpBack, 0, 15, 176, 50, 240 - this.helpBack.getWidth() >> 1, y + 75);
            Painter.drawBitmapRegion(canvas, this.helpBack, 0, 15, 176, 50, 240 - this.helpBack.getWidth() >> 1, y + 75 + 50);
            Painter.drawBitmapRegion(canvas, this.helpBack, 0, 15, 176, 50, 240 - this.helpBack.getWidth() >> 1, y + 75 + 50 + 50);
            Painter.drawBitmapRegion(canvas, this.helpBack, 0, 43, 176, 50, 240 - this.helpBack.getWidth() >> 1, y + 125 + 50 + 50);
        }
    }

    /**
     * Draws a soft-key label at y 298: side 0 at the left edge, side 1 right-aligned assuming 19
     * px per character. Other sides draw nothing. Example: a 2-character label on side 1 starts at
     * x 198.
     */
    private static void drawPrompt(Canvas canvas, String text, int side)
    {
        switch (side)
        {
            case 0:
                drawOutlinedText(canvas, text, 4, 298, 102, 102, 102, 255, 255, 255);
                break;
            case 1:
                drawOutlinedText(canvas, text, 240 - text.length() * 19 - 4, 298, 102, 102, 102, 255, 255, 255);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the text four times, offset by 1 px in each direction, in the outline colour, then
     * once on top in the fill colour.
     */
    private static void drawOutlinedText(Canvas canvas, String text, int x, int y, int outR, int outG, int outB, int r, int g, int b)
    {
        Painter.setPaintRgb(outR, outG, outB);
        Painter.drawText(canvas, text, x - 1, y);
        Painter.drawText(canvas, text, x + 1, y);
        Painter.drawText(canvas, text, x, y - 1);
        Painter.drawText(canvas, text, x, y + 1);
        Painter.setPaintRgb(r, g, b);
        Painter.drawText(canvas, text, x, y);
    }

    /**
     * Draws up to 8 items 22 px apart, a cursor to the left of the selected item, and the selected
     * item again in red. Timer 8 steps the cursor through menuCursorOffsets every 100 ms.
     */
    private void drawMenu(Canvas canvas, String[] items, int x, int y, int selected)
    {
        drawList(canvas, items, x, y, 0, 0, 8, 22);
        if (menuSelectIcon == null)
        {
            menuSelectIcon = GameScreen.loadImage("menuselect");
        }
        Painter.drawBitmapRegion(canvas, menuSelectIcon, 0, 0, 24, 21, x - 26, menuCursorOffsets[menuSelectFrame] + (y - 4 + selected * 22));
        if (!timers.isRunning((byte) 8))
        {
            menuSelectFrame++;
            if (menuSelectFrame > 3)
            {
                menuSelectFrame = 0;
            }
            timers.startTimer((byte) 8, 100L);
        }
        Painter.setPaintRgb(255, 0, 0);
        // Two red passes 1 px apart thicken the selected item.
        Painter.drawText(canvas, items[selected], x, selected * 22 + y);
        Painter.drawText(canvas, items[selected], x + 1, selected * 22 + y);
    }

    /**
     * Draws page mode of the list, count items per page, step px apart, each drawn twice 1 px
     * apart to thicken it. Positions past the end of items stay blank.
     */
    private void drawList(Canvas canvas, String[] items, int x, int y, int color, int mode, int count, int step)
    {
        Painter.setPaintRgb(color, 0, 0);
        for (int i = 0; i < count; i++)
        {
            int index = count * mode + i;
            if (index < items.length)
            {
                Painter.drawText(canvas, items[index], x, i * step + y);
                Painter.drawText(canvas, items[index], x + 1, i * step + y);
            }
        }
        // Arrows appear only on help pages 1 and 3, and only when items fill at least one page.
        // Example: 22 key rows at 10 per page give arrow 2 on page 0, arrow 1 on page 1, and arrow
        // 0 on page 2, the last.
        if ((menuPage == 1 || menuPage == 3) && items.length / count > 0)
        {
            if (mode == 0)
            {
                drawArrow(canvas, 2);
            }
            else if (items.length % count == 0 && mode == items.length / count - 1 || items.length % count != 0 && mode == items.length / count)
            {
                drawArrow(canvas, 0);
            }
            else
            {
                drawArrow(canvas, 1);
            }
        }
    }

    /**
     * Reads one role record into actor. The reads must follow the file layout exactly, because
     * nothing in the record gives its length.
     */
    private static void loadRole(DataInputStream in, Actor actor)
    {
        try
        {
            // A leading byte and a string are read and not kept.
            in.readByte();
            in.readUTF();
            actor.kind = in.readByte();
            // animCount byte pairs follow the stats. They are read into local arrays and not
            // stored on the actor.
            byte animCount = in.readByte();
            actor.speed = in.readInt();
            actor.pending = in.readInt();
            actor.range = in.readInt();
            // Two ints between range and hp are read and not kept.
            in.readInt();
            in.readInt();
            actor.hp = in.readInt();
            actor.hitDamage = in.readInt();
            byte[] actionLists = new byte[animCount];
            byte[] sequenceLists = new byte[animCount];
            for (int i = 0; i < animCount; i++)
            {
                actionLists[i] = in.readByte();
                sequenceLists[i] = in.readByte();
            }
            // flags is the number of animations that follow.
            actor.flags = in.readByte();
            byte extraCount = in.readByte();
            actor.animations = new Animation[actor.flags];
            for (int i = 0; i < actor.flags; i++)
            {
                actor.animations[i] = new Animation();
                Animation act = actor.animations[i];
                try
                {
                    act.frameCount = in.readByte();
                    act.frames = new Frame[act.frameCount];
                    for (int j = 0; j < act.frameCount; j++)
                    {
                        act.frames[j] = new Frame();
                        Frame bg = act.frames[j];
                        try
                        {
                            bg.partCount = in.readByte();
                            bg.offsetX = in.readInt();
                            bg.offsetY = in.readInt();
                            bg.imageIndices = new byte[bg.partCount];
                            bg.partX = new int[bg.partCount];
                            bg.partY = new int[bg.partCount];
                            bg.srcX = new int[bg.partCount];
                            bg.srcY = new int[bg.partCount];
                            bg.srcWidth = new int[bg.partCount];
                            bg.srcHeight = new int[bg.partCount];
                            // Each part names a source image index and a rectangle in it, plus the
                            // part's offset within the frame.
                            for (int k = 0; k < bg.partCount; k++)
                            {
                                bg.imageIndices[k] = in.readByte();
                                bg.partX[k] = in.readInt();
                                bg.partY[k] = in.readInt();
                                bg.srcX[k] = in.readInt();
                                bg.srcY[k] = in.readInt();
                                bg.srcWidth[k] = in.readInt();
                                bg.srcHeight[k] = in.readInt();
                            }
                            // Each frame carries three box lists of 4 ints per box. The first list
                            // is skipped. Only the first box of the second list becomes x, y,
                            // width, height, and only the first box of the third fills hitBoxX to
                            // hitBoxHeight.
                            byte boxCount = in.readByte();
                            for (int a = 0; a < boxCount; a++)
                            {
                                in.readInt();
                                in.readInt();
                                in.readInt();
                                in.readInt();
                            }
                            byte boxCount2 = in.readByte();
                            for (int a = 0; a < boxCount2; a++)
                            {
                                if (a == 0)
                                {
                                    bg.x = in.readInt();
                                    bg.y = in.readInt();
                                    bg.width = in.readInt();
                                    bg.height = in.readInt();
                                }
                                else
                                {
                                    in.readInt();
                                    in.readInt();
                                    in.readInt();
                                    in.readInt();
                                }
                            }
                            byte boxCount3 = in.readByte();
                            for (int a = 0; a < boxCount3; a++)
                            {
                                if (a == 0)
                                {
                                    bg.hitBoxX = in.readInt();
                                    bg.hitBoxY = in.readInt();
                                    bg.hitBoxWidth = in.readInt();
                                    bg.hitBoxHeight = in.readInt();
                                }
                                else
                                {
                                    in.readInt();
                                    in.readInt();
                                    in.readInt();
                                    in.readInt();
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            System.out.println(e + "error in Frame.loadFrame");
                        }
                    }
                }
                catch (IOException e)
                {
                    System.out.println(e + "error in Action.loadFrame");
                }
            }
            // Trailing bytes of the record are skipped, so the stream is left at the start of the
            // next record.
            for (int i = 0; i < extraCount; i++)
            {
                in.readByte();
            }
        }
        catch (IOException e)
        {
            System.out.println(e + "error in ROLE.loadRole");
        }
    }

    /**
     * Chooses the files for the next map load and releases the current map images and actors. It
     * loads nothing itself; enterStage or setScene(3) does the loading.
     */
    private void setStage(String newBgm, String newMapFile, String newRoleFile)
    {
        releaseAll();
        releaseActors();
        // Boss maps are chapter 1 stage 4 and stage 3 of chapters 2 to 4. bossMode must be set
        // before loadRoles and loadMap, which route by it.
        if (chapter == 1 && stage == 4 || chapter == 2 && stage == 3 || chapter == 3 && stage == 3 || chapter == 4 && stage == 3)
        {
            bossMode = true;
        }
        else
        {
            bossMode = false;
        }
        mapBgm = newBgm;
        // Both "null" and an empty name mean there is no background map.
        if (newBgm.equals("null") || mapBgm.equals(""))
        {
            hasBgm = false;
        }
        else
        {
            hasBgm = true;
        }
        mapFile = newMapFile;
        // The first maps of chapters 1 to 4 show the stage banner.
        if (newMapFile.equals("m1_1") || mapFile.equals("m2_1") || mapFile.equals("m3_1") || mapFile.equals("m4_1"))
        {
            mainStage = true;
        }
        else
        {
            mainStage = false;
        }
        roleFile = newRoleFile;
    }

    /**
     * Reads a .map asset into tileMap and fills actors from roleTemplates, so loadRoles with the
     * matching role file must run first. A read error is printed and leaves the map partly filled.
     */
    private void loadMap(String tileMapPath, TileMap tileMap)
    {
        try
        {
            DataInputStream in = new DataInputStream(MyView.activity.getAssets().open("res/" + tileMapPath + ".map"));
            // Header: width and height in cells, then the cell width and height in pixels, each
            // one byte.
            tileMap.mapWidth = in.readByte();
            tileMap.mapHeight = in.readByte();
            byte tileWidth = in.readByte();
            byte tileHeight = in.readByte();
            tileMap.layerBack = new byte[tileMap.mapHeight][tileMap.mapWidth];
            tileMap.layerFront = new byte[tileMap.mapHeight][tileMap.mapWidth];
            tileMap.layerExtra = new byte[tileMap.mapHeight][tileMap.mapWidth];
            tileMap.layerPrev = new byte[tileMap.mapHeight][tileMap.mapWidth];
            byte imageCount = in.readByte();
            byte actionCount = in.readByte();
            // Sized by a count from the file. Every loadMap call, the background map's included,
            // replaces actors.
            actors = new Actor[in.readByte()];
            tileMap.imageNames = new String[imageCount];
            tileMap.images = new Bitmap[imageCount];
            for (int i = 0; i < imageCount; i++)
            {
                tileMap.imageNames[i] = in.readUTF();
            }
            tileMap.actors = new Sprite[actionCount];
            tileMap.drawn = new boolean[actionCount];
            byte[] movingTiles = new byte[actionCount];
            int actCount = 0;
            // loadTile returns true for sprites with a movement path; their numbers (index + 1)
            // are kept so the platform cells can be marked below.
            for (int i = 0; i < actionCount; i++)
            {
                tileMap.actors[i] = new Sprite(tileMap);
                if (loadTile(in, tileMap.actors[i], tileMap))
                {
                    movingTiles[actCount] = (byte) (i + 1);
                    actCount++;
                }
            }
            // loadTile has already cut each sheet into per-part bitmaps, so the sheets are
            // released here.
            if (tileMap.images != null)
            {
                for (int k = 0; k < tileMap.images.length; k++)
                {
                    tileMap.images[k] = null;
                }
                tileMap.images = null;
                System.gc();
            }
            int roleId = 0;
            // Each cell holds four bytes: layerPrev, a role number in layerExtra, then the front
            // and back tile numbers.
            for (int k = 0; k < tileMap.mapHeight; k++)
            {
                for (int j = 0; j < tileMap.mapWidth; j++)
                {
                    tileMap.layerPrev[k][j] = in.readByte();
                    tileMap.layerExtra[k][j] = in.readByte();
                    // A nonzero role number spawns a copy of roleTemplates[number - 1] at the
                    // cell's left edge and bottom, and layerExtra then holds the new actor's index
                    // + 1. On boss maps the boss is moved there instead. Example: with 16 px
                    // cells, a role at row 5, column 3 appears at x 48, y 96.
                    if (tileMap.layerExtra[k][j] != 0)
                    {
                        if (bossMode)
                        {
                            boss.x = j * tileWidth;
                            boss.y = (k + 1) * tileHeight;
                        }
                        else
                        {
                            actors[roleId] = new Actor(tileMap);
                            copyRole(actors[roleId], roleTemplates[tileMap.layerExtra[k][j] - 1], j * tileWidth, (k + 1) * tileHeight);
                            tileMap.layerExtra[k][j] = (byte) (roleId + 1);
                            roleId++;
                        }
                    }
                    tileMap.layerFront[k][j] = in.readByte();
                    tileMap.layerBack[k][j] = in.readByte();
                    // A cell showing a moving tile in either layer gets that tile's number in
                    // layerPrev, which moveActor's platform scan reads.
                    for (int k2 = 0; k2 < actCount; k2++)
                    {
                        try
                        {
                            if (movingTiles[k2] == tileMap.layerFront[k][j] || movingTiles[k2] == tileMap.layerBack[k][j])
                            {
                                if (k2 == 2)
                                {
                                    System.out.println("ok " + k2);
                                }
                                tileMap.layerPrev[k][j] = movingTiles[k2];
                            }
                        }
                        catch (Exception exce)
                        {
                            System.out.println(exce);
                            break;
                        }
                    }
                }
            }
            // Drop groups: a pair count, a row, a column, then that many pairs of item type and
            // chance. A group attaches to the actor spawned at that cell, matched with the same
            // position formula as the spawn above.
            byte groupsNum = in.readByte();
            for (int i = 0; i < groupsNum; i++)
            {
                int groupNum = in.readInt();
                int[] groups = new int[groupNum * 2 + 3];
                groups[0] = groupNum;
                groups[1] = in.readInt();
                groups[2] = in.readInt();
                for (int j = 0; j < groupNum; j++)
                {
                    groups[j * 2 + 3] = in.readInt();
                    groups[j * 2 + 4] = in.readInt();
                }
                for (int j = 0; j < actors.length; j++)
                {
                    if (actors[j] != null && actors[j].x == groups[2] * tileWidth && actors[j].y == (groups[1] + 1) * tileHeight)
                    {
                        actors[j].dropCount = groups[0];
                        actors[j].dropTable = new int[groups[0] * 2];
                        for (int k3 = 0; k3 < groupNum * 2; k3++)
                        {
                            actors[j].dropTable[k3] = groups[k3 + 3];
                        }
                    }
                }
            }
            // Exits: target map, exit row and column, spawn row and column, background map,
            // chapter, stage and role file, with the numbers stored as strings. Rows and columns
            // convert as for roles: x = column * width, y = (row + 1) * height.
            tileMap.spriteCount = in.readByte();
            tileMap.sprites = new SpriteData[tileMap.spriteCount];
            for (int k = 0; k < tileMap.spriteCount; k++)
            {
                tileMap.sprites[k] = new SpriteData();
                tileMap.sprites[k].mapFile = in.readUTF();
                tileMap.sprites[k].y = (Integer.parseInt(in.readUTF()) + 1) * tileHeight;
                tileMap.sprites[k].x = Integer.parseInt(in.readUTF()) * tileWidth;
                tileMap.sprites[k].spawnY = (Integer.parseInt(in.readUTF()) + 1) * tileHeight;
                tileMap.sprites[k].spawnX = Integer.parseInt(in.readUTF()) * tileWidth;
                tileMap.sprites[k].bgmFile = in.readUTF();
                tileMap.sprites[k].chapter = Integer.parseInt(in.readUTF());
                tileMap.sprites[k].stage = Integer.parseInt(in.readUTF());
                tileMap.sprites[k].roleFile = in.readUTF();
            }
            // The templates are needed only while spawning, so a later map load needs a fresh
            // loadRoles call before it.
            roleTemplates = null;
            System.gc();
            in.close();
        }
        catch (IOException e)
        {
            System.out.println(e + "old map?///change it");
        }
    }

    /**
     * Releases the map's source images if any are still held.
     */
    private static void releaseMap(TileMap map)
    {
        if (map.images != null)
        {
            for (int i = 0; i < map.images.length; ++i)
            {
                map.images[i] = null;
            }
            map.images = null;
            System.gc();
        }
    }

    /**
     * Used both when loadMap spawns enemies and when drops are created or restored.
     */
    private static void copyRole(Actor target, Actor source, int x, int y)
    {
        // Deep-copies animations and frames so each spawned actor has its own arrays, then places
        // it at x, y. Drop data (dropCount, dropTable) is not copied; loadMap attaches it
        // afterwards.
        target.kind = source.kind;
        target.hp = source.hp;
        target.flags = source.flags;
        target.speed = source.speed;
        target.x = x;
        target.y = y;
        target.pending = source.pending;
        target.range = source.range;
        target.hp = source.hp;
        target.hitDamage = source.hitDamage;
        target.animations = new Animation[source.flags];
        for (int i = 0; i < target.flags; ++i)
        {
            target.animations[i] = new Animation();
            Animation a = target.animations[i];
            Animation b = source.animations[i];
            a.frameCount = b.frameCount;
            a.frames = new Frame[a.frameCount];
            for (int j = 0; j < a.frameCount; ++j)
            {
                a.frames[j] = new Frame();
                Frame c = a.frames[j];
                Frame d = b.frames[j];
                c.offsetX = d.offsetX;
                c.offsetY = d.offsetY;
                c.partCount = d.partCount;
                c.imageIndices = new byte[c.partCount];
                c.partX = new int[c.partCount];
                c.partY = new int[c.partCount];
                c.srcX = new int[c.partCount];
                c.srcY = new int[c.partCount];
                c.srcWidth = new int[c.partCount];
                c.srcHeight = new int[c.partCount];
                for (int k = 0; k < c.partCount; ++k)
                {
                    c.imageIndices[k] = d.imageIndices[k];
                    c.partX[k] = d.partX[k];
                    c.partY[k] = d.partY[k];
                    c.srcX[k] = d.srcX[k];
                    c.srcY[k] = d.srcY[k];
                    c.srcWidth[k] = d.srcWidth[k];
                    c.srcHeight[k] = d.srcHeight[k];
                }
                c.x = d.x;
                c.y = d.y;
                c.width = d.width;
                c.height = d.height;
                c.hitBoxX = d.hitBoxX;
                c.hitBoxY = d.hitBoxY;
                c.hitBoxWidth = d.hitBoxWidth;
                c.hitBoxHeight = d.hitBoxHeight;
            }
        }
    }

    /**
     * Overlap test of two rectangles given as x, y, width, height. Edges that only touch still
     * count: a box from 0 to 10 and one starting at 10 intersect.
     */
    public static final boolean intersects(int x2, int y2, int w2, int h2, int x1, int y1, int w1, int h1)
    {
        int r2 = x2 + w2;
        int rb2 = y2 + h2;
        int r1 = x1 + w1;
        int rb1 = y1 + h1;
        return !(rb2 < y1 || rb1 < y2 || r2 < x1 || r1 < x2);
    }

    /**
     * Reads one map sprite: its position, its frames with collision box and mode, and its movement
     * path. Each frame part is cut from its sheet into its own bitmap, and the sheet is loaded on
     * first use.
     */
    private static boolean loadTile(DataInputStream in, Sprite sprite, TileMap map)
    {
        try
        {
            sprite.x = in.readInt();
            sprite.y = in.readInt();
            sprite.frameCount = in.readByte();
            sprite.pathCount = in.readByte();
            sprite.frames = new SpriteFrame[sprite.frameCount];
            for (int i = 0; i < sprite.frameCount; i++)
            {
                sprite.frames[i] = new SpriteFrame(map);
                SpriteFrame f2 = sprite.frames[i];
                try
                {
                    f2.count = in.readByte();
                    f2.bitmaps = new Bitmap[f2.count];
                    f2.xs = new int[f2.count];
                    f2.ys = new int[f2.count];
                    // Three ints and a byte before the mode are read and not kept.
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    in.readByte();
                    f2.mode = in.readByte();
                    f2.boxX = in.readInt();
                    f2.boxY = in.readInt();
                    f2.boxWidth = in.readInt();
                    f2.boxHeight = in.readInt();
                    for (int j = 0; j < f2.count; j++)
                    {
                        int imageIndex = in.readInt();
                        f2.xs[j] = in.readInt();
                        f2.ys[j] = in.readInt();
                        int srcX = in.readInt();
                        int srcY = in.readInt();
                        int srcW = in.readInt();
                        int srcH = in.readInt();
                        if (map.images[imageIndex] == null)
                        {
                            // The stored image name loses its last four characters before it is
                            // loaded.
                            String name = map.imageNames[imageIndex].substring(0, map.imageNames[imageIndex].length() - 4);
                            map.images[imageIndex] = loadImage(name);
                        }
                        int clipY;
                        // A negative source offset is clipped to 0, and the part is moved and
                        // shrunk by the same amount. Example: srcX -3 with width 20 becomes source
                        // x 0, width 17, drawn 3 px further right.
                        if (srcY < 0)
                        {
                            f2.ys[j] -= srcY;
                            clipY = 0;
                            srcH += srcY;
                        }
                        else
                        {
                            clipY = srcY;
                        }
                        int clipX;
                        if (srcX < 0)
                        {
                            f2.xs[j] -= srcX;
                            clipX = 0;
                            srcW += srcX;
                        }
                        else
                        {
                            clipX = srcX;
                        }
                        // Rectangles that run past the sheet are cut at its edge so createBitmap
                        // gets a region inside the image.
                        if (clipX + srcW > map.images[imageIndex].getWidth())
                        {
                            srcW = map.images[imageIndex].getWidth() - clipX;
                        }
                        if (clipY + srcH > map.images[imageIndex].getHeight())
                        {
                            srcH = map.images[imageIndex].getHeight() - clipY;
                        }
                        f2.bitmaps[j] = Bitmap.createBitmap(map.images[imageIndex], clipX, clipY, srcW, srcH);
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            sprite.targetX = new int[sprite.pathCount];
            sprite.targetY = new int[sprite.pathCount];
            sprite.speeds = new int[sprite.pathCount];
            for (int j = 0; j < sprite.pathCount; j++)
            {
                sprite.targetX[j] = in.readInt();
                sprite.targetY[j] = in.readInt();
                sprite.speeds[j] = in.readInt();
            }
        }
        catch (IOException ex)
        {
            System.out.println(ex + "error in loadTitle");
        }
        // A sprite with at least one path point moves, and loadMap treats it as a platform.
        return sprite.pathCount > 0;
    }

    /**
     * Returns a value from min to max inclusive. The unsigned shift keeps the random int
     * non-negative before the modulo. Example: randomRange(1, 100) gives 1 to 100.
     */
    public static int randomRange(int min, int max)
    {
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    public static void onTouchUp()
    {
    }

    /**
     * Draws the help screen for menuPage: 0 the title list, 1 the story text paged by helpIndex, 2
     * the rules, 3 the key table paged by optionIndex, 4 the items with their icons. The two
     * soft-key prompts are drawn on every page.
     */
    private void drawMenuScreen(Canvas canvas)
    {
        drawMenuBg(canvas);
        switch (menuPage)
        {
            case 0:
                drawHelpBack(canvas, 0, 68);
                drawMenu(canvas, helpTitles, 94, 99, menuIndex);
                break;
            case 1:
            {
                drawList(canvas, helpIntro, (240 - helpIntro[3].length() * 19) / 2, 20, 0, helpIndex, 8, 30);
                break;
            }
            case 2:
            {
                drawList(canvas, helpRules, (240 - helpRules[0].length() * 19) / 2, 20, 0, 0, 8, 30);
                break;
            }
            case 3:
                drawHelpBack(canvas, 1, 9);
                drawList(canvas, keyNumbers, 54, 27, 255, optionIndex, 10, 22);
                drawList(canvas, moveNames, 94, 27, 0, optionIndex, 10, 22);
                break;
            case 4:
                if (menuIcons == null)
                {
                    menuIcons = GameScreen.loadImage("48");
                }
                for (int p = 0; p < itemIconRects.length; p++)
                {
                    // Item rows are 44 px apart; the names and descriptions below use the same
                    // step so they line up with the icons.
                    Painter.drawBitmapRegion(canvas, menuIcons, itemIconRects[p][1], itemIconRects[p][2], itemIconRects[p][3], itemIconRects[p][4], 80, p * 44 + 2);
                }
                drawList(canvas, itemNames, 110, 2, 255, 0, 6, 44);
                drawList(canvas, itemDescs, 80, 23, 0, 0, 6, 44);
                break;
            default:
                break;
        }
        drawPrompt(canvas, "\u786e\u5b9a", 0);
        drawPrompt(canvas, "\u8fd4\u56de", 1);
    }

    /**
     * Loads "stage" + mode once and draws it centred. Callers set stageBanner to null to switch to
     * another image or free it.
     */
    private void drawStageBanner(Canvas canvas, int mode)
    {
        if (stageBanner == null)
        {
            stageBanner = GameScreen.loadImage("stage" + mode);
        }
        Painter.drawBitmap(canvas, stageBanner, (240 - stageBanner.getWidth()) / 2, (320 - stageBanner.getHeight()) / 2);
    }

    /**
     * Reads a role file and, by its name, fills the player, the drop template, the loading sprite,
     * the shifu helper, the boss, or the roleTemplates array used by loadMap. The image names go
     * into the shared array, which each file overwrites.
     */
    private void loadRoles(String roleFile)
    {
        try
        {
            InputStream stream = MyView.activity.getAssets().open("res/" + roleFile + ".bin");
            DataInputStream in = new DataInputStream(stream);
            byte count = in.readByte();
            if (guaiImages == null)
            {
                guaiImages = new Bitmap[count];
            }
            if (imageNames == null)
            {
                imageNames = new String[count];
            }
            for (int i = 0; i < count; i++)
            {
                imageNames[i] = in.readUTF();
            }
            int roleCount = in.readInt();
            if (roleFile.equals("goods"))
            {
                dropTemplate = new Actor(sceneMap);
                loadRole(in, dropTemplate);
            }
            else if (roleFile.equals("wukong"))
            {
                player = new Actor(sceneMap);
                loadRole(in, player);
            }
            else if (roleFile.equals("loading"))
            {
                loadingSprite = new Actor(sceneMap);
                loadRole(in, loadingSprite);
            }
            else if (roleFile.equals("shifu"))
            {
                shifu = new Actor(sceneMap);
                loadRole(in, shifu);
                shifu.setState(1);
                shifu.stateMode = 2;
                shifu.facing = 1;
                // Placed at a fixed screen spot, converted to world coordinates with the current
                // camera.
                shifu.x = 20 - sceneMap.cameraX;
                shifu.y = 160 - sceneMap.cameraY;
            }
            else if (roleFile.equals("b1") || roleFile.equals("b2") || roleFile.equals("b3") || roleFile.equals("b4") || bossMode)
            {
                boss = new BossStage(sceneMap);
                loadRole(in, boss);
            }
            else
            {
                roleTemplates = new Actor[roleCount];
                for (int i = 0; i < roleCount; i++)
                {
                    roleTemplates[i] = new Actor(sceneMap);
                    loadRole(in, roleTemplates[i]);
                }
            }
            stream.close();
        }
        catch (Exception e)
        {
            System.out.println(e + "error in ROLEMANAGE.loadRole");
        }
    }

    /**
     * Maps a map file name to its save slot, 0 to 7, in savedGuais, savedFlags and savedBossHp.
     * Maps in the same position in different chapters share a slot, and unknown names use slot 0.
     */
    private static int mapIndex(String mapFile)
    {
        return (mapFile.equals("m1_1") || mapFile.equals("m2_1") || mapFile.equals("m3_1") || mapFile.equals("m4_1")) ? 0
                : ((mapFile.equals("m1_2") || mapFile.equals("m2_2") || mapFile.equals("m3_2") || mapFile.equals("m4_2")) ? 1
                : ((mapFile.equals("m1_3") || mapFile.equals("m2_3") || mapFile.equals("m3_3") || mapFile.equals("m4_3")) ? 2
                : ((mapFile.equals("m1_1_1") || mapFile.equals("m2_1_1")) ? 3
                : (mapFile.equals("m1_3_1") ? 4 : (mapFile.equals("m1_3_2") ? 5 : (mapFile.equals("m1_3_3") ? 6 : (mapFile.equals("m1_4") ? 7 : 0)))))));
    }

    /**
     * Called by code outside this class when keys are released.
     */
    protected static void onKeysReleased()
    {
        // Only in play (scene 3, or scene 7 outside free play): a player in state 3 or playState 3
        // goes back to idle, and heldDirection is cleared.
        if (scene == 3 || (scene == 7 && subState != 1))
        {
            if (player != null && (player.state == 3 || playState == 3))
            {
                setState(0, 0, (byte) 0, 3000);
            }
            heldDirection = 2;
        }
    }

    /**
     * param is the stage of the map where the skill item was picked up: 1 to 3 learn a skill and
     * load its dialog, and 0 loads dialog 22 with no skill. skillY starts at the player's y for
     * the rising message.
     */
    private void grantSkill(int param)
    {
        if (param == 1)
        {
            loadTalk(19);
            hasSanmei = true;
            skillName = "\u4e09\u5473\u771f\u706b";
        }
        else if (param == 2)
        {
            loadTalk(20);
            hasSacrifice = true;
            skillName = "\u732e\u796d\u4e4b\u706b";
        }
        else if (param == 3)
        {
            loadTalk(21);
            hasFreeze = true;
            skillName = "\u5b9a\u8eab\u4e4b\u6cd5";
        }
        else if (param == 0)
        {
            loadTalk(22);
            skillName = "";
        }
        skillY = player.y;
    }

    /**
     * Gives particle index a new x (mode 0) or y (mode 1) after it has come within 10 px of the
     * centre.
     */
    private void randomizeParticle(int index, int mode)
    {
        if (mode == 0)
        {
            particles[index][1] = randomRange(0, 1) == 0 ? randomRange(0, 48) : randomRange(336, 240);
        }
        else if (mode == 1)
        {
            particles[index][2] = randomRange(0, 1) == 0 ? randomRange(0, 64) : randomRange(448, 320);
        }
    }

    /**
     * Tiles the 32 px background over an 8 by 10 grid, 256 by 320 px, which covers the screen. It
     * then builds the menu box from slices of the talkkuang image in two columns.
     */
    private void drawPause(Canvas canvas)
    {
        if (pauseBack == null)
        {
            pauseBack = GameScreen.loadImage("pauseback");
        }
        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                Painter.drawBitmapRegion(canvas, pauseBack, 0, 0, 32, 32, i * 32, j * 32);
            }
        }
        if (talkBox == null)
        {
            talkBox = GameScreen.loadImage("talkkuang");
        }
        Painter.drawBitmapRegion(canvas, talkBox, 0, 0, 128, 48, 40, 104);
        Painter.drawBitmapRegion(canvas, talkBox, 0, 18, 128, 32, 40, 152);
        Painter.drawBitmapRegion(canvas, talkBox, 0, 18, 128, 30, 40, 184);
        Painter.drawBitmapRegion(canvas, talkBox, 0, 28, 128, 32, 40, 214);
        Painter.drawBitmapRegion(canvas, talkBox, 208, 0, 128, 48, 168, 104);
        Painter.drawBitmapRegion(canvas, talkBox, 208, 16, 128, 32, 168, 152);
        Painter.drawBitmapRegion(canvas, talkBox, 208, 16, 128, 30, 168, 184);
        Painter.drawBitmapRegion(canvas, talkBox, 208, 28, 128, 32, 168, 214);
    }

    /**
     * Opens tutorial dialog mode in subState 5 with built-in lines. Modes 0 to 10 are lessons, 12
     * to 15 scoldings (dialogEffect 1, so the lesson repeats), and 20 to 22 the lines said during
     * the hit sequence, which keep autoAdvance. Mode 11 loads talk file 7 as a normal dialog
     * instead.
     */
    private void startDialog(int mode)
    {
        subState = 5;
        talkIndex = 0;
        if (mode != 20 && mode != 21 && mode != 222)
        {
            autoAdvance = false;
        }
        dialogEffect = 0;
        switch (mode)
        {
            case 0:
                // The leading digit of each first line is the speaker that drawTalk reads and
                // strips.
                talkLines[0][0] = "2\u4f7f\u75284\u952e\u548c6\u952e\u8fdb\u884c";
                talkLines[0][1] = "\u79fb\u52a8\u3002";
                talkCount = 1;
                break;
            case 1:
                talkLines[0][0] = "2\u4f7f\u75281\u30012\u30013\u952e\u5411";
                talkLines[0][1] = "\u4e0d\u540c\u65b9\u5411\u8df3\u8dc3\u3002";
                talkIndex = 0;
                talkCount = 1;
                break;
            case 2:
                talkLines[0][0] = "2\u6309\u4e0b8\u952e\u4e0b\u8e72\uff1b";
                talkLines[0][1] = "";
                talkIndex = 0;
                talkCount = 1;
                break;
            case 3:
                talkLines[0][0] = "2\u8fde\u7eed\u63092\u6b214\u952e\u6216";
                talkLines[0][1] = "6\u952e\u4e3a\u51b2\u523a\u3002";
                talkIndex = 0;
                talkCount = 1;
                break;
            case 4:
                talkLines[0][0] = "2\u55ef\uff0c\u8fd8\u4e0d\u9519\uff0c\u63a5\u4e0b\u6765";
                talkLines[0][1] = "\u662f\u57fa\u672c\u7684\u653b\u51fb\u65b9\u6cd5\u3002";
                talkIndex = 0;
                talkCount = 1;
                // dialogEffect 2 turns on auto advance when this dialog ends, so the next lesson
                // follows with no key task; modes 4 and 8 use it.
                dialogEffect = 2;
                break;
            case 5:
                talkLines[0][0] = "25\u952e\u4e3a\u57fa\u672c\u7684\u653b\u51fb\uff0c";
                talkLines[0][1] = "\u8fde\u7eed\u6309\u7684\u8bdd\u5c31\u662f\u8fde\u7eed";
                talkLines[1][0] = "2\u653b\u51fb\u3002";
                talkLines[1][1] = "";
                talkIndex = 0;
                talkCount = 2;
                break;
            case 6:
                talkLines[0][0] = "2\u5728\u51b2\u523a\u8fc7\u7a0b\u4e2d\u6309\u4e0b5";
                talkLines[0][1] = "\u952e\u4e3a\u51b2\u523a\u653b\u51fb\u3002";
                talkIndex = 0;
                talkCount = 1;
                break;
            case 7:
                talkLines[0][0] = "2\u5728\u8df3\u8dc3\u8fc7\u7a0b\u4e2d\u4e5f\u53ef\u4ee5";
                talkLines[0][1] = "\u63095\u952e\u8fdb\u884c\u653b\u51fb";
                talkIndex = 0;
                talkCount = 1;
                break;
            case 8:
                talkLines[0][0] = "2\u505a\u5f97\u4e0d\u9519\uff0c\u6700\u540e\u662f\u9632";
                talkLines[0][1] = "\u8eab\u7684\u7edd\u62db\u3002";
                talkIndex = 0;
                talkCount = 1;
                dialogEffect = 2;
                break;
            case 9:
                talkLines[0][0] = "2\u8fde\u7eed\u63092\u4e0b8\u952e\u53ef\u4ee5";
                talkLines[0][1] = "\u53d8\u6210\u77f3\u5934\u4eba\uff0c\u8fd9\u6837\u6328";
                talkLines[1][0] = "2\u6253\u4e5f\u4e0d\u4f1a\u75db\u4e86\u3002";
                talkLines[1][1] = "";
                talkIndex = 0;
                talkCount = 2;
                break;
            case 10:
                talkLines[0][0] = "2\u5728\u8df3\u8d77\u7684\u8fc7\u7a0b\u4e2d\u63098";
                talkLines[0][1] = "\u4e5f\u53ef\u4ee5\u53d8\u6210\u77f3\u5934\uff0c\u843d";
                talkLines[1][0] = "2\u4e0b\u6765\u8fd8\u53ef\u4ee5\u7838\u4f24\u654c\u4eba\u3002";
                talkLines[1][1] = "";
                talkIndex = 0;
                talkCount = 2;
                break;
            case 11:
                // The last lesson: talk 7 raises talkStep to 2, and onKey sends the end of that
                // dialog to scene 9.
                subState = 2;
                loadTalk(7);
                break;
            case 12:
                talkLines[0][0] = "2\u8fd9\u4e48\u7b80\u5355\u7684\u4e1c\u897f";
                talkLines[0][1] = "\u90fd\u4e0d\u4f1a\uff1f";
                talkIndex = 0;
                talkCount = 1;
                dialogEffect = 1;
                break;
            case 13:
                talkLines[0][0] = "2\u673d\u6728\u4e0d\u53ef\u96d5\u4e5f\uff0c\u518d";
                talkLines[0][1] = "\u6765\u4e00\u6b21\uff01";
                talkIndex = 0;
                talkCount = 1;
                dialogEffect = 1;
                break;
            case 14:
                talkLines[0][0] = "2\u5e08\u95e8\u4e0d\u5e78\uff0c\u5e08\u95e8\u4e0d";
                talkLines[0][1] = "\u5e78\u554a\uff01";
                talkIndex = 0;
                talkCount = 1;
                dialogEffect = 1;
                break;
            case 15:
                talkLines[0][0] = "2\u3002\u3002\u3002\u3002\u3002\u3002\u3002";
                talkLines[0][1] = "";
                talkIndex = 0;
                talkCount = 1;
                dialogEffect = 1;
                break;
            case 20:
                talkLines[0][0] = "2\u755c\u7272\uff0c\u60f3\u9020\u53cd\u554a\uff01\uff1f";
                talkLines[0][1] = "";
                talkIndex = 0;
                talkCount = 1;
                dialogEffect = 3;
                break;
            case 21:
                talkLines[0][0] = "2\u4eca\u5929\u6211\u8981\u6e05\u7406\u95e8";
                talkLines[0][1] = "\u6237\uff01";
                talkIndex = 0;
                talkCount = 1;
                dialogEffect = 3;
                break;
            case 22:
                talkLines[0][0] = "2\u5c0f\u6837\uff0c\u518d\u7ec3\u51e0\u5343\u5e74\u518d";
                talkLines[0][1] = "\u6765\u6311\u6218\u6211\u5427\uff01";
                talkIndex = 0;
                talkCount = 1;
                dialogEffect = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Advances a jump by one frame. The speed grows by 1 each frame; while rising it is held at -2
     * or faster until the rise reaches step, then it restarts at 0 and falls at up to 16 px per
     * frame. Example with startSpeed -10 and step 52: rises of 9, 8, ..., 2, then 2 px per frame
     * reach 52 px on frame 12, and frame 13 marks the peak.
     */
    private static void jumpStep(int startSpeed, int step)
    {
        if (!jumpStarted)
        {
            jumpSpeed = startSpeed;
            jumpStartY = player.y;
            jumpStarted = true;
        }
        jumpSpeed++;
        if (jumpPeaked)
        {
            if (jumpSpeed > 16)
            {
                jumpSpeed = 16;
            }
        }
        else
        {
            if (jumpSpeed > -2)
            {
                jumpSpeed = -2;
            }
            // The height is checked before this frame's move, so the rise can pass step by up to
            // one frame's speed.
            if (jumpStartY - player.y >= step)
            {
                jumpPeaked = true;
                jumpSpeed = 0;
            }
        }
        player.y += jumpSpeed;
    }

    // The first character of a talk line tells who speaks.
    private void drawTalk(Canvas canvas)
    {
        // talkIndex must be below talkCount; onKey leaves the dialog as soon as the index reaches
        // the end.
        String talk = talkLines[talkIndex][0];
        talkSpeaker = Integer.parseInt(talk.substring(0, 1));
        String str = talk.substring(1);
        if (talkBox == null)
        {
            talkBox = GameScreen.loadImage("talkkuang");
        }
        if (selfPortrait == null)
        {
            selfPortrait = GameScreen.loadImage("head123");
        }
        // A second portrait is needed only on chapter 4 stage 1 and on boss maps outside chapter
        // 2; it is reloaded on every call.
        if (chapter == 4 && stage == 1)
        {
            otherPortrait = GameScreen.loadImage("head8");
        }
        else if (bossMode && chapter != 2)
        {
            if (chapter == 1)
            {
                otherPortrait = GameScreen.loadImage("head4");
            }
            else if (chapter == 3)
            {
                otherPortrait = GameScreen.loadImage("head5");
            }
            else if (chapter == 4)
            {
                otherPortrait = GameScreen.loadImage("head6");
            }
        }
        int h = talkBox.getHeight();
        int w = talkBox.getWidth();
        // The box sits on the bottom edge of the 320 px screen.
        Painter.drawBitmapRegion(canvas, talkBox, 0, 0, w, h, 0, 320 - h);
        if (chapter == 4 && stage == 1)
        {
            if (talkSpeaker == 1)
            {
                Painter.drawBitmapRegion(canvas, selfPortrait, 35, 0, 38, 41, 8, 320 - h + 3);
            }
            else
            {
                Painter.drawBitmapRegion(canvas, otherPortrait, 0, 0, 40, 44, 200, 320 - h + 3);
            }
        }
        else if (bossMode && chapter != 2)
        {
            if (talkSpeaker == 1)
            {
                Painter.drawBitmapRegion(canvas, selfPortrait, 35, 0, 38, 41, 8, 320 - h + 3);
            }
            else if (chapter == 1)
            {
                Painter.drawBitmapRegion(canvas, otherPortrait, 62, 0, 31, 31, 200, 320 - h + 3);
            }
            else if (chapter == 3)
            {
                Painter.drawBitmapRegion(canvas, otherPortrait, 0, 0, 50, 44, 200, 320 - h + 3);
            }
            else if (chapter == 4)
            {
                Painter.drawBitmapRegion(canvas, otherPortrait, 0, 0, 51, 53, 200, 320 - h + 3);
            }
        }
        else
        {
            int x;
            if (talkSpeaker == 1)
            {
                x = 8;
            }
            else
            {
                x = 200;
            }
            // Other dialogs take every face from head123: portraitPos[speaker] gives the source x
            // and width, and speaker 1 sits at the left, the others at the right.
            Painter.drawBitmapRegion(canvas, selfPortrait, portraitPos[talkSpeaker][0], 0, portraitPos[talkSpeaker][1], 41, x, 320 - h + 3);
        }
        Painter.resetPaint();
        // Speaker 1's face is at the left, so the text starts at x 45; otherwise at x 5. Both
        // lines are drawn twice, 1 px apart.
        Painter.drawText(canvas, str, (talkSpeaker == 1) ? 45 : 5, 320 - h + 5);
        Painter.drawText(canvas, str, (talkSpeaker == 1) ? 46 : 6, 320 - h + 5);
        Painter.drawText(canvas, talkLines[talkIndex][1], (talkSpeaker == 1) ? 45 : 5, 320 - h + 7 + 20);
        Painter.drawText(canvas, talkLines[talkIndex][1], (talkSpeaker == 1) ? 46 : 6, 320 - h + 7 + 20);
    }

    /**
     * Flips flickerOffset between -2 and 2 on each call; flickerPhase only takes the values 0 and
     * 1.
     */
    public static void toggleFlicker()
    {
        ++flickerPhase;
        if (flickerPhase >= 2)
        {
            flickerPhase = 0;
        }
        if (flickerPhase % 2 == 0)
        {
            flickerOffset = 2;
        }
        else
        {
            flickerOffset = -2;
        }
    }

    /**
     * Applies the current attack's damage and score to actors[index]. At hp 0 or below it starts
     * the death sequence and, for an actor with a drop table, puts one item in the first free drop
     * slot, 10 px left of the actor. When all 20 slots are taken nothing drops.
     */
    private void hurtActor(int index)
    {
        actors[index].hp -= hitDamage;
        score += scoreStep;
        if (actors[index].hp <= 0)
        {
            actors[index].start();
            if (actors[index].kind == 8)
            {
                flickerOffset = 0;
            }
            if (actors[index].dropTable != null)
            {
                for (int i = 0; i < 20; i++)
                {
                    if (drops[i] == null)
                    {
                        drops[i] = new Actor(sceneMap);
                        copyRole(drops[i], dropTemplate, actors[index].x - 10, actors[index].y);
                        // The drop table holds pairs of item type and chance in percent.
                        int roll = randomRange(1, 100);
                        int total = 0;
                        int drop = 0;
                        // Chances add up until the running total reaches the roll; if none does,
                        // item 0 drops. Example: a first pair (2, 30) with roll 25 drops item 2,
                        // while roll 40 moves on to the following pair of the dropCount pairs.
                        for (int k = 0; k < actors[index].dropCount * 2; k += 2)
                        {
                            total += actors[index].dropTable[k + 1];
                            if (total >= roll)
                            {
                                drop = actors[index].dropTable[k];
                                break;
                            }
                        }
                        dropStates[i][2] = drop;
                        // The itemAnimStates row for the item type gives its resting and pickup
                        // animations, so types must be 0 to 5.
                        dropStates[i][0] = itemAnimStates[dropStates[i][2]][0];
                        dropStates[i][1] = itemAnimStates[dropStates[i][2]][1];
                        drops[i].setState(dropStates[i][0]);
                        drops[i].stateMode = 0;
                        // Starting drop motion for drawDrops: start y, speed -8, phase 1 (moving),
                        // rising.
                        dropStates[i][3] = drops[i].y;
                        dropStates[i][6] = 1;
                        dropStates[i][4] = -8;
                        dropStates[i][5] = 1;
                        return;
                    }
                }
            }
        }
    }

    private static void startJump(int drift, int driftStep)
    {
        // Starts a jump unless already jumping (6) or falling (21). drift 1 drifts back,
        // 2 follows heldDirection, 3 goes forward, each by driftStep px per frame.
        if (playState != 6 && playState != 21)
        {
            // Clearing jumpStarted lets jumpStep take the new start speed. The take-off state 2
            // plays before the jump starts moving in updateGame.
            jumpStarted = false;
            playState = 6;
            pendingAction = drift;
            pendingAmount = driftStep;
            player.setState(2);
        }
    }

    /**
     * Tiles 64 by 32 images, shifting every other row 32 px, and scrolls them 1 px right and down
     * per frame. The pattern repeats every 64 px both ways, so the reset to -64 after 64 frames
     * does not show.
     */
    private void drawMenuBg(Canvas canvas)
    {
        if (menuBack == null)
        {
            menuBack = GameScreen.loadImage("menuback");
        }
        for (int i = 0; i < 6; i++)
        {
            for (int j = 0; j < 12; j++)
            {
                Painter.drawBitmapRegion(canvas, menuBack, 0, 0, 64, 32, i * 64 - (j % 2 == 1 ? 32 : 0) + bgOffsetX, j * 32 + bgOffsetY);
            }
        }
        bgOffsetX++;
        bgOffsetY++;
        if (bgOffsetX >= 0)
        {
            bgOffsetX = -64;
            bgOffsetY = -64;
        }
    }

    /**
     * Moves a menu index by the last key: codes -1 and 50 step back and codes -2 and 56 step
     * forward, wrapping between 0 and maxIndex. Other keys return the index unchanged. 50 and 56
     * are the character codes of 2 and 8.
     */
    private static int cycleIndex(int index, int maxIndex)
    {
        if (lastKey == -1 || lastKey == 50)
        {
            index--;
            if (index < 0)
            {
                index = maxIndex;
            }
        }
        else if (lastKey == -2 || lastKey == 56)
        {
            index++;
            if (index > maxIndex)
            {
                index = 0;
            }
        }
        return index;
    }

    /**
     * Stops and frees the track, leaving music null, and sets musicState 0. render then creates no
     * track until setScene, the pause menu's continue or the settings toggle sets musicState to 1.
     */
    private void stopMusic()
    {
        musicState = 0;
        try
        {
            if (music != null)
            {
                music.stop();
                music.release();
                music = null;
            }
        }
        catch (Exception ex)
        {
            System.out.println("error in stopMusic" + ex);
        }
    }

    /**
     * Probes the ground with this frame's speed after a jump or knock-back step. A floor or wall
     * result (1 or 3) lands the player in the landing state; a ceiling result (5) switches to
     * falling at collisionY. param 1 comes from the knock-back and restarts the rage timer for 1 s
     * from the landing.
     */
    private void checkJumpLanding(int param)
    {
        int hit = moveActor(0, jumpSpeed, player, 0, 0);
        if (hit != 0)
        {
            jumpStarted = false;
            jumpSpeed = 0;
            jumpPeaked = false;
            player.y = collisionY;
            if (param == 1)
            {
                timers.startTimer((byte) 11, 1000L);
            }
            if (hit == 1 || hit == 3)
            {
                setState(9, 2, (byte) 0, 3000);
            }
            else if (hit == 4 || hit == 5)
            {
                playState = 21;
                player.setState(6);
            }
        }
    }

    /**
     * Story screen for scenes 8 and 15: the start image slides in, the curtain opens to 42,
     * particles move and resize, and the dialog text scrolls up 4 px every 50 ms. When the text is
     * gone the screen leaves through loading scene 18: scene 8 goes on to 5, scene 15 to the main
     * menu.
     */
    private void drawStartScreen(Canvas canvas)
    {
        Painter.setPaintRgb(255, 255, 255);
        Painter.fillRect(canvas, 0, 0, 240, 320);
        // startImageY is passed as the x coordinate; it counts down from 240 to 106, sliding the
        // image left.
        Painter.drawBitmap(canvas, startImage, startImageY, 117);
        drawCurtain(canvas);
        if (sceneTimer >= 42)
        {
            Painter.setPaintRgb(195, 219, 255);
            for (int i = 0; i < 30; i++)
            {
                // The radius grows with the Manhattan distance from the screen centre (120, 160).
                // Example: a dot at (30, 40) gets (90 + 120) * 2 / 3 / 5 = 28.
                particles[i][0] = (Math.abs(particles[i][1] - 120) + Math.abs(particles[i][2] - 160)) * 2 / 3 / 5;
                canvas.drawCircle(particles[i][1], particles[i][2], particles[i][0], MyView.paint);
            }
            if (!timers.isRunning((byte) 7))
            {
                for (int i = 0; i < 30; i++)
                {
                    // Every 250 ms each x moves a fifth of its distance from the centre, randomly
                    // toward or away from it, and each y moves a fifth of the way toward the
                    // centre.
                    particles[i][1] -= randomRange(0, 1) == 0 ? -((particles[i][1] - 120) / 5) : (particles[i][1] - 120) / 5;
                    if (Math.abs(particles[i][1] - 120) < 10)
                    {
                        randomizeParticle(i, 0);
                    }
                    if (particles[i][2] > 160)
                    {
                        particles[i][2] -= (particles[i][2] - 160) / 5;
                        if (particles[i][2] - 160 < 10)
                        {
                            randomizeParticle(i, 1);
                        }
                    }
                    else if (160 > particles[i][2])
                    {
                        particles[i][2] += (160 - particles[i][2]) / 5;
                        if (160 - particles[i][2] < 10)
                        {
                            randomizeParticle(i, 1);
                        }
                    }
                }
                timers.startTimer((byte) 7, 250L);
            }
        }
        else
        {
            // The curtain opens 4 px per frame and the particles start once it reaches 42, after
            // 11 frames.
            sceneTimer += 4;
        }
        if (startImageY > 106)
        {
            startImageY--;
        }
        Painter.setPaintRgb(255, 255, 255);
        textX = (240 - talkLines[0][0].length() * 18) / 2;
        for (int i = 0; i < talkCount; i++)
        {
            Painter.drawText(canvas, talkLines[i][0], textX, textY + i * 21 * 2);
            Painter.drawText(canvas, talkLines[i][0], textX + 1, textY + i * 21 * 2);
            Painter.drawText(canvas, talkLines[i][1], textX, textY + 21 + i * 21 * 2);
            Painter.drawText(canvas, talkLines[i][1], textX + 1, textY + 21 + i * 21 * 2);
        }
        if (!timers.isRunning((byte) 8))
        {
            textY -= 4;
            timers.startTimer((byte) 8, 50L);
        }
        // The scene leaves once the last line has scrolled off the top.
        if (textY + talkCount * 21 * 2 < 0)
        {
            startImage = null;
            stopMusic();
            if (scene == 8)
            {
                nextScene = 5;
            }
            else if (scene == 15)
            {
                nextScene = 2;
            }
            setScene(18);
        }
        drawPrompt(canvas, "\u8df3\u8fc7", 1);
    }

    /**
     * Called when a lesson's task is done. After the 3 s of timer 10, render opens the next
     * lesson.
     */
    private void startAutoAdvance()
    {
        autoAdvance = true;
        timers.startTimer((byte) 10, 3000L);
    }

    /**
     * Facing 0 moves the player toward +x and facing 1 toward -x.
     */
    private void moveAhead(int stepX)
    {
        if (player.facing == 0)
        {
            moveForward(stepX);
        }
        else
        {
            moveBack(stepX);
        }
    }

    /**
     * Covers the screen except a middle band sceneTimer * 2 px tall: at 0 the screen is closed and
     * at 160 fully open. Example: sceneTimer 40 leaves the band from y 120 to 200 visible.
     */
    private static void drawCurtain(Canvas canvas)
    {
        Painter.resetPaint();
        Painter.fillRect(canvas, 0, 0, 240, 160 - sceneTimer);
        Painter.fillRect(canvas, 0, sceneTimer + 160, 240, sceneTimer + 160);
    }

    /**
     * Frees the main menu images before play starts.
     */
    private void releaseImages()
    {
        menuBack = null;
        gameName = null;
        cpName = null;
        arrowImage = null;
        menuSelectIcon = null;
        System.gc();
    }

    /**
     * Moves the player right by stepX unless it would come within 10 px of the map's right edge.
     * It then probes 4 px ahead with a box 2 px shorter and undoes the move on a wall. Example: on
     * a 640 px map at x 628 with step 4, 628 + 4 + 10 = 642 is not below 640, so the player stays.
     */
    private void moveForward(int stepX)
    {
        if (player.x + stepX + 10 < sceneMap.mapWidth * 16)
        {
            player.x += stepX;
            // The probe is skipped while riding, because moveActor would also clear onPlatform.
            if (!onPlatform && moveActor(100, stepX, player, 4, 0) == 3)
            {
                player.x -= stepX;
            }
        }
    }

    /**
     * Draws the spark at effectX, effectY until animation 23 ends, then clears effectState.
     */
    private static void drawEffect(Canvas canvas)
    {
        if (effectState == 1)
        {
            player.drawAnim(canvas, 23, effectX, effectY, 2);
            if (!player.isAnimPlaying(23))
            {
                effectState = 0;
            }
        }
    }

    /**
     * The background map is released only when one was loaded.
     */
    private static void releaseAll()
    {
        if (hasBgm && miniMap != null)
        {
            releaseMap(miniMap);
        }
        if (sceneMap != null)
        {
            releaseMap(sceneMap);
        }
    }

    /**
     * Mirror of moveForward: keeps the player more than 10 px from the left edge and probes 4 px
     * behind.
     */
    private void moveBack(int stepX)
    {
        if (player.x > stepX + 10)
        {
            player.x -= stepX;
            if (!onPlatform && moveActor(100, stepX, player, -4, 0) == 3)
            {
                player.x += stepX;
            }
        }
    }

    /**
     * Draws the bars, lives, chapter, stage and score, and also runs the hp drain, the slow
     * regeneration and the boss bar. Scenes that do not call it skip those updates.
     */
    private void drawHud(Canvas canvas)
    {
        if (bloodBack == null)
        {
            bloodBack = GameScreen.loadImage("blood");
        }
        Painter.drawBitmap(canvas, bloodBack, 1, 1);
        Painter.resetPaint();
        // The lost part of each bar is painted over from the right. hp 100 covers nothing; hp 40
        // covers 30 px from x 27. The mp bar uses 25 px, one per 4 mp.
        Painter.fillRect(canvas, hp / 2 + 7, 5, 50 - hp / 2, 5);
        Painter.setPaintRgb(102, 102, 102);
        if (hp / 2 + 8 < 55)
        {
            Painter.drawLine(canvas, hp / 2 + 8, 6, 55, 6);
        }
        Painter.resetPaint();
        Painter.fillRect(canvas, mp / 4 + 7, 13, 25 - mp / 4, 5);
        Painter.setPaintRgb(102, 102, 102);
        if (mp / 4 + 8 < 30)
        {
            Painter.drawLine(canvas, mp / 4 + 8, 14, 30, 14);
        }
        drawNumber(87, 1, lives, 12, canvas);
        drawNumber(110, 1, chapter, 12, canvas);
        // Glyph 10 of the strip is drawn between the chapter and stage numbers.
        drawNumber(123, 1, 10, 12, canvas);
        drawNumber(135, 1, stage, 12, canvas);
        Painter.setPaintRgb(255, 255, 255);
        Painter.fillRect(canvas, 155, 1, 84, 12);
        int a = score;
        // Eight digits from x 227 leftward, least significant first, with leading zeros. Example:
        // score 1234 draws 4, 3, 2, 1 at x 227, 217, 207, 197 and zeros further left.
        for (int i = 227; i > 150; i -= 10)
        {
            drawNumber(i, 2, a % 10, 10, canvas);
            a /= 10;
        }
        // Damage drain: hp falls 1 per frame for up to 30 frames (pendingDamage). Reaching 0 starts the
        // death sequence.
        if (takingDamage)
        {
            if (pendingDamage > 0)
            {
                pendingDamage--;
                if (hp > 0)
                {
                    hp--;
                }
                else
                {
                    takingDamage = false;
                    playState = 20;
                    player.setState(19);
                    deathDrop = 0;
                }
            }
            else
            {
                takingDamage = false;
            }
        }
        // Every 10 s of timer 13, hp gains 2 and mp gains 10, each capped at 100.
        if (!timers.isRunning((byte) 13))
        {
            if ((hp += 2) > 100)
            {
                hp = 100;
            }
            if ((mp += 10) > 100)
            {
                mp = 100;
            }
            timers.startTimer((byte) 13, 10000L);
        }
        if (bossMode)
        {
            if (boss != null)
            {
                bossHpBar = boss.hp;
            }
            else
            {
                bossHpBar = 0;
            }
            if (bossBlood == null)
            {
                bossBlood = GameScreen.loadImage("bossblood");
                bossName = GameScreen.loadImage("bossname");
            }
            Painter.drawBitmap(canvas, bossName, 17, 300 - (chapter - 1) * 13);
            Painter.drawBitmap(canvas, bossBlood, 67, 300);
            Painter.resetPaint();
            // One pixel per 3 boss hp over 150 px, so 450 hp leaves a 1 px cover.
            Painter.fillRect(canvas, bossHpBar / 3 + 73, 304, 151 - bossHpBar / 3, 5);
            Painter.setPaintRgb(102, 102, 102);
            if (bossHpBar / 3 + 73 < 223)
            {
                Painter.drawLine(canvas, bossHpBar / 3 + 73, 305, 223, 305);
            }
            if (bossPending)
            {
                if (chapter == 1 && stage == 4)
                {
                    sceneTimer = 160;
                    subState = 3;
                }
                bossPending = false;
            }
        }
    }

    /**
     * Clears the actor slots, the helper and the shared role images before a new map; the actors
     * array itself is kept until loadMap replaces it.
     */
    private void releaseActors()
    {
        if (actors != null)
        {
            for (int i = 0; i < actors.length; i++)
            {
                if (actors[i] != null)
                {
                    actors[i] = null;
                }
            }
        }
        if (shifu != null)
        {
            shifu = null;
        }
        if (guaiImages != null)
        {
            for (int i = 0; i < guaiImages.length; ++i)
            {
                guaiImages[i] = null;
            }
            System.out.println("release guai images");
            System.gc();
        }
    }

    /**
     * Starts walking in direction unless the player is in the air. Turning resets the tap count,
     * so two taps of the same key within 300 ms start a 500 ms fast move (playState 2, 6 px per
     * frame) instead.
     */
    private void startWalk(int direction)
    {
        if (playState != 6 && playState != 21)
        {
            if (player.facing != direction)
            {
                player.facing = direction;
                attackCounts[0] = 0;
            }
            playState = 1;
            player.setState(3);
            countAttack((byte) 0);
            if (attackCounts[0] >= 2)
            {
                setState(2, 4, (byte) 5, 500);
            }
        }
    }

    /**
     * Draws the boss and, during play, applies player hits and fire damage to it. A null boss
     * draws nothing.
     */
    private void drawBoss(Canvas canvas)
    {
        if (boss == null)
        {
            return;
        }
        if (boss.hp > 0)
        {
            boss.draw(canvas);
            if (subState == 1)
            {
                if (attackEnabled == 1 && !boss.active && playerHits(boss) == 1)
                {
                    // State 13 leaves active false, so its damage repeats on every frame of
                    // overlap.
                    if (player.state != 13)
                    {
                        boss.active = true;
                    }
                    startHitEffect();
                    hurtBoss();
                }
                if (fireActive)
                {
                    if (1 == hitTestActor(fireX - 25, fireY - 20, 50, 20, boss))
                    {
                        hitDamage = 1;
                        hurtBoss();
                    }
                }
            }
        }
        else if (boss.started)
        {
            // After death: started draws the remains, and finished removes the boss. In between,
            // the end dialog opens once timer 8, started in hurtBoss, runs out.
            boss.drawBase(canvas);
        }
        else if (boss.finished)
        {
            boss = null;
            System.gc();
        }
        else
        {
            if (!timers.isRunning((byte) 8))
            {
                subState = 2;
            }
            boss.draw(canvas);
        }
    }

    /**
     * Frees the boss and the dialog images used on boss maps.
     */
    private void releaseBoss()
    {
        if (boss != null)
        {
            boss = null;
        }
        if (bossBlood != null)
        {
            bossBlood = null;
        }
        if (otherPortrait != null)
        {
            otherPortrait = null;
        }
        if (talkBox != null)
        {
            talkBox = null;
        }
        if (selfPortrait != null)
        {
            selfPortrait = null;
        }
    }

    /**
     * Moves the current map's drops into slot: each drop's position, item type and both animation
     * states. The drops are cleared, and savedFlags marks the slot so setScene(3) restores it.
     */
    private void saveGuais(int slot)
    {
        savedGuaiCount[slot] = 0;
        for (int i = 0; i < 20; ++i)
        {
            if (drops[i] != null)
            {
                savedGuais[slot][savedGuaiCount[slot]] = new Actor(sceneMap);
                copyRole(savedGuais[slot][savedGuaiCount[slot]], dropTemplate, drops[i].x, drops[i].y);
                savedGuaiData[slot][savedGuaiCount[slot]][0] = dropStates[i][2];
                savedGuaiData[slot][savedGuaiCount[slot]][1] = dropStates[i][0];
                savedGuaiData[slot][savedGuaiCount[slot]][2] = dropStates[i][1];
                ++savedGuaiCount[slot];
                drops[i] = null;
            }
        }
        savedFlags[slot] = 1;
    }

    // dropStates[i]: 0 idle state, 1 pickup state, 2 item type, 3 start y, 4 fall speed, 5 phase, 6 rising flag.
    private void drawDrops(Canvas canvas)
    {
        for (int i = 0; i < 20; i++)
        {
            if (drops[i] == null)
            {
                continue;
            }
            // Phase 0 is not drawn. Phase 1 moves the drop, 2 waits for pickup and 3 plays the
            // pickup.
            if (dropStates[i][5] != 0)
            {
                drops[i].drawState(canvas);
            }
            if (dropStates[i][5] == 1)
            {
                dropStates[i][4]++;
                // Rising: the speed starts at -8, grows by 1 and is held at -2 until the drop is
                // 20 px above its start, then falls from 1 up to 16 px per frame. Example: it
                // rises 7, 6, 5 and 4 px, and at 22 px it turns to falling.
                if (dropStates[i][6] == 1)
                {
                    if (dropStates[i][4] > -2)
                    {
                        dropStates[i][4] = -2;
                    }
                    if (dropStates[i][3] - drops[i].y >= 20)
                    {
                        dropStates[i][6] = 0;
                        dropStates[i][4] = 1;
                    }
                }
                else if (dropStates[i][4] > 16)
                {
                    dropStates[i][4] = 16;
                }
                // Movement stops once the drop is more than 10 px below the map bottom.
                if (drops[i].y - 10 < sceneMap.mapHeight * 16)
                {
                    drops[i].y += dropStates[i][4];
                }
                // With probe 100 only a -127 cell under the drop returns 1, so drops come to rest
                // on such cells.
                if (moveActor(100, dropStates[i][4], drops[i], 0, 0) == 1)
                {
                    drops[i].y = collisionY;
                    dropStates[i][5] = 2;
                }
            }
            else if (dropStates[i][5] == 2)
            {
                Actor a1 = drops[i];
                int[] a2 = player.getHitBox(0);
                int[] a3;
                boolean hit;
                if (a2 != null && (a3 = a1.getHitBox(0)) != null
                        && intersects(a2[0], a2[1], a2[2], a2[3], a3[0], a3[1], a3[2], a3[3]))
                {
                    hit = true;
                }
                else
                {
                    hit = false;
                }
                if (hit)
                {
                    dropStates[i][5] = 3;
                    drops[i].setState(dropStates[i][1]);
                    drops[i].stateMode = 2;
                    // Effects by item type: 0 adds 200 score, 1 a life, 2 adds 30 hp, 3 fills hp,
                    // 4 adds 30 mp, 5 starts the shifu sequence that grants the stage's skill.
                    switch (dropStates[i][2])
                    {
                        case 0:
                            score += 200;
                            break;
                        case 1:
                            lives++;
                            break;
                        case 2:
                            if ((hp += 30) > 100)
                            {
                                hp = 100;
                            }
                            break;
                        case 3:
                            hp = 100;
                            break;
                        case 4:
                            if ((mp += 30) > 100)
                            {
                                mp = 100;
                            }
                            break;
                        case 5:
                            subState = 6;
                            shifuStep = 10;
                            loadRoles("shifu");
                            timers.startTimer((byte) 9, 1000L);
                            grantSkill(stage);
                            break;
                        default:
                            break;
                    }
                }
            }
            else if (dropStates[i][5] == 3 && !drops[i].isStatePlaying())
            {
                dropStates[i][5] = 0;
                drops[i] = null;
            }
        }
    }

    /**
     * Starts the spark; callers set effectX and effectY, or playerHits does.
     */
    private static void startHitEffect()
    {
        effectState = 1;
        player.playAnim(23);
    }

    /**
     * Records the hp of kind 10 and 11 actors in array order. setScene(3) restores them in the
     * same order, which works because loadMap spawns roles cell by cell in the same order each
     * time.
     */
    private void saveBossHp(int slot)
    {
        int n = 0;
        for (int i = 0; i < actors.length; ++i)
        {
            if (actors[i] != null && (actors[i].kind == 10 || actors[i].kind == 11))
            {
                savedBossHp[slot][n] = actors[i].hp;
                ++n;
            }
        }
    }

    /**
     * Tutorial only: draws actors 0 and 1, runs the sequence of actors[0] and lets player hits
     * mark both. Hitting actors[0] while no sequence runs starts one and pauses auto advance until
     * it ends.
     */
    private void drawActors(Canvas canvas)
    {
        for (int i = 0; i < 2; i++)
        {
            // Steps 2 and 6 hide actors[0] while it is away.
            if (i == 1 || i == 0 && cutsceneStep != 2 && cutsceneStep != 6)
            {
                actors[i].draw(canvas);
            }
            if (i == 0)
            {
                // Steps: 1 hurt animation, 2 gone for 1.5 s, 3 back 35 px to the right of the
                // player with a random line, 4 attacks and drains 30 hp, 5 waits for its
                // animation, 6 gone for 1 s, 7 back at x 230, then 0.
                if (cutsceneStep == 1)
                {
                    if (!actors[i].isStatePlaying())
                    {
                        cutsceneStep = 2;
                        timers.startTimer((byte) 7, 1500L);
                    }
                }
                else if (cutsceneStep == 2)
                {
                    if (!timers.isRunning((byte) 7))
                    {
                        cutsceneStep = 3;
                        actors[0].x = player.x + 35;
                        actors[0].setState(2);
                        actors[0].stateMode = 2;
                        timers.startTimer((byte) 7, 1500L);
                        startDialog(randomRange(20, 22));
                    }
                }
                else if (cutsceneStep == 3)
                {
                    if (!actors[i].isStatePlaying())
                    {
                        actors[0].setState(0);
                        actors[0].stateMode = 0;
                    }
                    if (!timers.isRunning((byte) 7))
                    {
                        subState = 4;
                        cutsceneStep = 4;
                        actors[0].setState(1);
                        actors[0].stateMode = 2;
                        // takingDamage with pendingDamage 30 makes drawHud take 1 hp per frame for
                        // 30 frames.
                        takingDamage = true;
                        pendingDamage = 30;
                    }
                }
                else if (cutsceneStep == 4)
                {
                    toggleFlicker();
                    if (!actors[i].isStatePlaying())
                    {
                        // Pushes the player away from actors[0]: drift 1 (toward +x) when
                        // actors[0] stands to the left.
                        startKnockBack(0, actors[0].x < player.x ? 1 : 0);
                        cutsceneStep = 5;
                        actors[0].setState(3);
                        actors[0].stateMode = 2;
                        flickerOffset = 0;
                    }
                }
                else if (cutsceneStep == 5)
                {
                    if (!actors[i].isStatePlaying())
                    {
                        cutsceneStep = 6;
                        actors[0].setState(2);
                        actors[0].stateMode = 2;
                        timers.startTimer((byte) 7, 1000L);
                    }
                }
                else if (cutsceneStep == 6)
                {
                    if (!timers.isRunning((byte) 7))
                    {
                        actors[0].x = 230;
                        actors[0].setState(2);
                        actors[0].stateMode = 2;
                        cutsceneStep = 7;
                    }
                }
                else if (cutsceneStep == 7 && !actors[i].isStatePlaying())
                {
                    actors[0].x = 230;
                    actors[0].setState(0);
                    actors[0].stateMode = 0;
                    cutsceneStep = 0;
                    // Restores the auto advance saved at the start and gives it a fresh 3 s.
                    autoAdvance = savedAutoAdvance;
                    timers.startTimer((byte) 10, 3000L);
                }
                // actors[0] turns toward the player on every frame.
                if (player.x > actors[0].x)
                {
                    actors[0].facing = 1;
                }
                else
                {
                    actors[0].facing = 0;
                }
            }
            if (attackEnabled == 1 && !actors[i].active && playerHits(actors[i]) == 1)
            {
                actors[i].active = true;
                startHitEffect();
                if (i == 0 && cutsceneStep == 0)
                {
                    cutsceneStep = 1;
                    savedAutoAdvance = autoAdvance;
                    autoAdvance = false;
                    actors[0].setState(3);
                    actors[0].stateMode = 2;
                }
            }
        }
    }

    /**
     * Starts play in a scene: the player walks and subState 1 begins. In scenes 5 and 6 actors[0]
     * is also set to facing 1.
     */
    private void beginFight()
    {
        playState = 1;
        player.setState(3);
        if (scene == 5 || scene == 6)
        {
            actors[0].facing = 1;
        }
        subState = 1;
    }

    /**
     * Loads dialog file index into talkLines and resets talkIndex. talkStep counts each successful
     * load, which the scene scripts use to pick the next limit. A missing file leaves talkCount 0.
     */
    private void loadTalk(int index)
    {
        talkCount = 0;
        try
        {
            InputStream stream = MyView.activity.getAssets().open("res/talk/" + index + ".bin");
            DataInputStream in = new DataInputStream(stream);
            talkIndex = 0;
            talkCount = in.readInt();
            for (int i = 0; i < talkCount; i++)
            {
                talkLines[i][0] = in.readUTF();
                talkLines[i][1] = in.readUTF();
            }
            talkStep++;
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Advances the player by one frame: exits in chapters 3 and 4, combo counters, rage time, the
     * attack values for the current state, the playState machine, gravity, the camera and the
     * map's bottom edge. render calls it after the maps and actors are drawn, so hit values set
     * here apply to the next frame.
     */
    private void updateGame()
    {
        if (chapter == 3 || chapter == 4)
        {
            checkExits();
        }
        for (int i1 = 0; i1 < attackCounts.length; i1++)
        {
            if (!timers.isRunning((byte) (i1 + 2)))
            {
                attackCounts[i1] = 0;
            }
        }
        if (rageMode && !timers.isRunning((byte) 11))
        {
            rageMode = false;
        }
        // Attack states set attackEnabled along with their damage and score per hit. For example
        // state 9 deals 15 per hit for 200 score and state 15 deals 20 for 250.
        switch (player.state)
        {
            case 2:
                player.stateMode = 1;
                attackEnabled = 0;
                break;
            case 7:
                player.stateMode = 2;
                attackEnabled = 1;
                hitDamage = 10;
                scoreStep = 100;
                break;
            case 8:
                player.stateMode = 2;
                attackEnabled = 1;
                hitDamage = 10;
                scoreStep = 150;
                break;
            case 9:
                player.stateMode = 2;
                attackEnabled = 1;
                hitDamage = 15;
                scoreStep = 200;
                break;
            case 10:
                player.stateMode = 2;
                attackEnabled = 1;
                hitDamage = 15;
                scoreStep = 200;
                break;
            case 11:
                player.stateMode = 2;
                attackEnabled = 1;
                hitDamage = 15;
                scoreStep = 150;
                break;
            case 12:
                player.stateMode = 2;
                break;
            case 13:
                hitDamage = 2;
                player.stateMode = 2;
                attackEnabled = 1;
                break;
            case 14:
                player.stateMode = 2;
                attackEnabled = 0;
                break;
            case 15:
                player.stateMode = 2;
                attackEnabled = 1;
                hitDamage = 20;
                scoreStep = 250;
                break;
            case 19:
                player.stateMode = 2;
                attackEnabled = 0;
                break;
            default:
                player.stateMode = 0;
                attackEnabled = 0;
                break;
        }
        switch (playState)
        {
            case 0:
                // After 3 s idle (timer 0) the player switches to state 1 for 500 ms (timer 1),
                // then goes back to idle.
                if (!timers.isRunning((byte) 0))
                {
                    setState(5, 1, (byte) 1, 500);
                }
                break;
            case 1:
                if (!locked)
                {
                    moveAhead(4);
                }
                break;
            case 2:
                if (!locked)
                {
                    moveAhead(6);
                }
                if (!timers.isRunning((byte) 5))
                {
                    setState(0, 0, (byte) 0, 3000);
                    attackCounts[0] = 0;
                }
                break;
            case 4:
                if (!timers.isRunning((byte) 6))
                {
                    setState(0, 0, (byte) 0, 3000);
                }
                break;
            case 5:
                if (!timers.isRunning((byte) 1))
                {
                    setState(0, 0, (byte) 0, 3000);
                }
                break;
            case 6:
                // The jump does not move while take-off state 2 plays. When that ends the state
                // becomes 5, and jumpStep runs from the next frame.
                if (player.state != 2)
                {
                    // A jump 52 px high, starting at -10 px per frame.
                    jumpStep(-10, 52);
                    switch (pendingAction)
                    {
                        case 1:
                            moveBack(pendingAmount);
                            break;
                        case 2:
                            driftWithKey();
                            break;
                        case 3:
                            moveForward(pendingAmount);
                            break;
                        default:
                            break;
                    }
                    checkJumpLanding(0);
                }
                if (!player.isStatePlaying())
                {
                    player.setState(5);
                }
                break;
            case 9:
                if (!player.isStatePlaying())
                {
                    setState(0, 0, (byte) 0, 3000);
                }
                break;
            case 10:
                // Airborne state 14 hangs in place until its animation ends, then drops straight
                // down (playState 11) and lands (12).
                if (player.state == 14 && !player.isStatePlaying())
                {
                    playState = 11;
                    jumpSpeed = 0;
                    jumpStarted = false;
                }
                break;
            case 11:
            {
                if (++jumpSpeed > 16)
                {
                    jumpSpeed = 16;
                }
                player.y += jumpSpeed;
                int result = moveActor(0, jumpSpeed, player, 0, 0);
                // Only floor or wall contact ends the drop; collisionY puts the player on the
                // surface.
                if (result != 1 && result != 3)
                {
                    break;
                }
                player.y = collisionY;
                playState = 12;
                jumpSpeed = 0;
                player.setState(15);
                break;
            }
            case 12:
                if (!player.isStatePlaying())
                {
                    setState(0, 0, (byte) 0, 3000);
                }
                break;
            case 13:
                if (!player.isStatePlaying())
                {
                    setState(0, 0, (byte) 0, 3000);
                }
                break;
            case 14:
                // Plays the queued combo hits in order when the current hit ends, otherwise
                // returns to idle.
                if (!player.isStatePlaying())
                {
                    if (queuedBlade)
                    {
                        player.setState(8);
                        queuedBlade = false;
                        break;
                    }
                    if (queuedStrike)
                    {
                        player.setState(9);
                        queuedStrike = false;
                        break;
                    }
                    setState(0, 0, (byte) 0, 3000);
                }
                break;
            case 15:
            case 23:
                if (!player.isStatePlaying())
                {
                    setState(0, 0, (byte) 0, 3000);
                }
                break;
            case 19:
                // A short 10 px hop away from the hit.
                jumpStep(-4, 10);
                if (knockBackDrift == 0)
                {
                    moveBack(4);
                }
                else if (knockBackDrift == 1)
                {
                    moveForward(4);
                }
                checkJumpLanding(1);
                break;
            case 20:
                if (!player.isStatePlaying())
                {
                    // After the death animation the player rises faster each frame, moving 4, 8,
                    // ... up to 340 px per frame. Then a life is used: with lives left the player
                    // respawns with full hp and mp; otherwise scene 12 starts.
                    if (deathDrop < 340)
                    {
                        deathDrop += moveStep;
                        player.y -= deathDrop;
                        break;
                    }
                    if (--lives > 0)
                    {
                        takingDamage = false;
                        hp = 100;
                        mp = 100;
                        respawn();
                        if (scene == 7)
                        {
                            player.facing = 0;
                            player.setState(0);
                            scene = 7;
                            break;
                        }
                        scene = 3;
                        break;
                    }
                    setScene(12);
                }
                break;
            case 21:
                driftWithKey();
                break;
            default:
                break;
        }
        // Gravity for every grounded state. It probes 3 px below the player; finding nothing
        // starts a fall that speeds up to 16 px per frame. Touching ground after a fall snaps to
        // collisionY and plays the landing, except after the air drop.
        if (playState != 6 && playState != 11 && playState != 10 && playState != 19 && playState != 20)
        {
            if (moveActor(0, jumpSpeed, player, 0, 3) == 0)
            {
                if (!falling)
                {
                    playState = 21;
                    player.setState(6);
                    falling = true;
                }
                if (++jumpSpeed > 16)
                {
                    jumpSpeed = 16;
                }
                player.y += jumpSpeed;
            }
            else if (falling)
            {
                falling = false;
                player.y = collisionY;
                jumpSpeed = 1;
                if (playState != 12)
                {
                    setState(9, 2, (byte) 0, 3000);
                }
            }
        }
        // Camera: the player's screen x is kept between 80 and 160 by scrolling 2 px per frame, or
        // 4 px beyond 60 and 180, without scrolling past the map edges. The vertical band is 106
        // to 160. A fall faster than 4 px per frame scrolls at the fall speed, clamped at the map
        // bottom.
        if (playState != 20)
        {
            if (!onPlatform)
            {
                if (player.x + sceneMap.cameraX < 80 && sceneMap.cameraX < 0)
                {
                    if (player.x + sceneMap.cameraX < 60)
                    {
                        sceneMap.cameraX += 4;
                    }
                    else
                    {
                        sceneMap.cameraX += 2;
                    }
                }
                else if (player.x + sceneMap.cameraX > 160 && sceneMap.cameraX + sceneMap.mapWidth * 16 > 240)
                {
                    if (player.x + sceneMap.cameraX > 180)
                    {
                        sceneMap.cameraX -= 4;
                    }
                    else
                    {
                        sceneMap.cameraX -= 2;
                    }
                }
                if (player.y + sceneMap.cameraY < 106 && sceneMap.cameraY < 0)
                {
                    if (player.y + sceneMap.cameraY < 80)
                    {
                        sceneMap.cameraY += 4;
                    }
                    else
                    {
                        sceneMap.cameraY += 2;
                    }
                }
                else if (player.y + sceneMap.cameraY > 160 && sceneMap.cameraY + sceneMap.mapHeight * 16 > 320)
                {
                    if (jumpSpeed > 4)
                    {
                        sceneMap.cameraY -= jumpSpeed;
                        if (sceneMap.cameraY + sceneMap.mapHeight * 16 < 320)
                        {
                            sceneMap.cameraY = -(sceneMap.mapHeight * 16 - 320);
                        }
                    }
                    else
                    {
                        sceneMap.cameraY -= 2;
                    }
                }
                if (hasBgm)
                {
                    // The background scrolls slower. Example: a 100-cell scene over a 20-cell
                    // background gives a divisor of 100 / 20 + 5 = 10, so cameraX -400 becomes
                    // -40.
                    miniMap.cameraX = sceneMap.cameraX / (sceneMap.mapWidth / miniMap.mapWidth + 5);
                    miniMap.cameraY = sceneMap.cameraY / (sceneMap.mapHeight / miniMap.mapHeight + 13);
                }
            }
            else
            {
                // On a platform a finer follow keeps the player near the screen centre.
                followCamera();
            }
        }
        // Falling below the map costs 20 hp and a respawn, or starts the death sequence when hp
        // runs out.
        if (player.y >= sceneMap.mapHeight * 16 && playState != 20)
        {
            if ((hp -= 20) <= 0)
            {
                hp = 0;
                playState = 20;
                player.setState(19);
                deathDrop = 0;
            }
            else
            {
                respawn();
            }
        }
    }

    /**
     * Scrolls 1 px per frame to keep the player within 114 to 126 px horizontally and 154 to 166
     * px vertically on screen, stopping at the map edges. It runs while riding platforms and
     * during scripted dialogs.
     */
    private static void followCamera()
    {
        if (player.x + sceneMap.cameraX > 126)
        {
            if (sceneMap.mapWidth * 16 + sceneMap.cameraX > 240)
            {
                sceneMap.cameraX--;
            }
        }
        else if (player.x + sceneMap.cameraX < 114 && sceneMap.cameraX < 0)
        {
            sceneMap.cameraX++;
        }
        if (player.y + sceneMap.cameraY > 166)
        {
            if (sceneMap.mapHeight * 16 + sceneMap.cameraY > 320)
            {
                sceneMap.cameraY--;
            }
        }
        else if (player.y + sceneMap.cameraY < 154 && sceneMap.cameraY < 0)
        {
            sceneMap.cameraY++;
        }
        if (hasBgm)
        {
            miniMap.cameraX = sceneMap.cameraX / (sceneMap.mapWidth / miniMap.mapWidth + 5);
            miniMap.cameraY = sceneMap.cameraY / (sceneMap.mapHeight / miniMap.mapHeight + 13);
        }
    }

    /**
     * Snaps the camera so the player sits at screen point (120, 160), or as close as the map edges
     * allow. Example: on a 640 px map, x 300 gives cameraX -180 and x 600 gives -(640 - 240) =
     * -400.
     */
    private static void clampCamera()
    {
        if (player.x > 120 && sceneMap.mapWidth * 16 - player.x > 120)
        {
            sceneMap.cameraX = -(player.x - 120);
        }
        else if (player.x <= 120)
        {
            sceneMap.cameraX = 0;
        }
        else if (sceneMap.mapWidth * 16 - player.x <= 120)
        {
            sceneMap.cameraX = -(sceneMap.mapWidth * 16 - 240);
        }
        if (player.y >= 160 && sceneMap.mapHeight * 16 - player.y >= 160)
        {
            sceneMap.cameraY = -(player.y - 160);
        }
        else if (player.y < 160)
        {
            sceneMap.cameraY = 0;
        }
        else if (sceneMap.mapHeight * 16 - player.y < 160)
        {
            sceneMap.cameraY = -(sceneMap.mapHeight * 16 - 320);
        }
        if (hasBgm)
        {
            miniMap.cameraX = sceneMap.cameraX / (sceneMap.mapWidth / miniMap.mapWidth + 5);
            miniMap.cameraY = sceneMap.cameraY / (sceneMap.mapHeight / miniMap.mapHeight + 13);
        }
    }

    /**
     * Puts the player 10 px above the spawn point in the falling state, so gravity lands it over
     * the next frames.
     */
    private static void respawn()
    {
        player.x = spawnX;
        player.y = spawnY - 10;
        clampCamera();
        jumpSpeed = 0;
        playState = 21;
        player.setState(6);
    }

    private void resetStats()
    {
        lives = 5;
        score = 0;
        hp = 100;
        mp = 100;
        chapter = 0;
        stage = 0;
        hasSanmei = false;
        hasSacrifice = false;
        hasFreeze = false;
    }

    /**
     * Like hurtActor, but for the boss. At hp 0 the death dialog for its kind is loaded, raising
     * talkStep to 2, and timer 8 allows 3 s before drawBoss opens it.
     */
    private void hurtBoss()
    {
        boss.hp -= hitDamage;
        score += scoreStep;
        if (boss.hp <= 0)
        {
            boss.start();
            if (boss.kind == 14)
            {
                loadTalk(13);
            }
            else if (boss.kind == 15)
            {
                loadTalk(15);
            }
            else if (boss.kind == 16)
            {
                loadTalk(17);
            }
            timers.startTimer((byte) 8, 3000L);
            boss.resetState();
        }
    }

    /**
     * Lets every living actor and the boss be hit again by the next swing; it runs whenever an
     * attack starts. It also ends a running spark.
     */
    private void clearHitFlags()
    {
        effectState = 0;
        if (actors != null)
        {
            for (int i = 0; i < actors.length; i++)
            {
                if (actors[i] != null && actors[i].hp > 0)
                {
                    actors[i].active = false;
                }
            }
            if (bossMode && boss != null)
            {
                boss.active = false;
            }
        }
    }

    private void driftWithKey()
    {
        // heldDirection holds the last horizontal key: 3 forward, 1 back, 2 none. The drift is 3 px
        // per frame.
        if (heldDirection == 3)
        {
            moveForward(3);
        }
        else if (heldDirection == 1)
        {
            moveBack(3);
        }
    }

    /**
     * Runs when a dialog in scene 3 ends. On boss maps the arrival dialog (talkStep 1) starts the
     * boss's next phase, and the death dialog (talkStep 2) moves on by boss kind: 14 to scene 17,
     * 15 to chapter 4, 16 to story screen 15.
     */
    private void startCutscene()
    {
        if (bossMode)
        {
            if (talkStep == 1)
            {
                boss.configure();
                boss.enterPhase2();
            }
            else if (talkStep == 2)
            {
                if (boss.kind == 14)
                {
                    allyActive = 0;
                    chapter = 0;
                    stageLimits[0] = 200;
                    player.facing = 0;
                    setStage("bm1", "m0_5", "g0");
                    enterStage(0, 230, 143, 1, 17);
                    loadTalk(5);
                }
                else if (boss.kind == 15)
                {
                    loadStage(4, 13, 1, "bm4", "m4_1", "g4");
                }
                else if (boss.kind == 16)
                {
                    setScene(15);
                }
            }
        }
    }

    // Checks whether the player stands at an exit of the map.
    private void checkExits()
    {
        for (int j = 0; j < sceneMap.spriteCount; j++)
        {
            // An exit triggers when the player is within 10 px of its point on both axes.
            if (Math.abs(player.x - sceneMap.sprites[j].x) < 10 && Math.abs(player.y - sceneMap.sprites[j].y) < 10)
            {
                if (chapter == 1 || chapter == 2)
                {
                    for (int i = 0; i < actors.length; i++)
                    {
                        // Chapters 1 and 2 also need a living kind 12 actor inside the visible
                        // window and within 10 px of the player.
                        if (actors[i] != null && actors[i].hp > 0 && actors[i].x < sceneMap.endCol * 16 && actors[i].x > sceneMap.startCol * 16
                                && actors[i].y < sceneMap.endRow * 16 && actors[i].y > sceneMap.startRow * 16 && actors[i].kind == 12
                                && Math.abs(player.x - actors[i].x) < 10 && Math.abs(player.y - actors[i].y) < 10)
                        {
                            // In chapter 1, stages 1 to 3, the exit to the next stage stays shut
                            // until that stage's skill is learned; the shifu then appears with
                            // dialog 22 and grants nothing.
                            if (chapter == 1 && (stage == 1 && !hasSanmei && sceneMap.sprites[j].stage == 2
                                    || stage == 2 && !hasSacrifice && sceneMap.sprites[j].stage == 3
                                    || stage == 3 && !hasFreeze && sceneMap.sprites[j].stage == 4))
                            {
                                subState = 6;
                                shifuStep = 0;
                                loadRoles("shifu");
                                grantSkill(0);
                            }
                            else
                            {
                                actors[i].setState(1);
                                targetIndex = j;
                                exitReached = true;
                            }
                        }
                    }
                }
                else if (chapter == 3 || chapter == 4)
                {
                    targetIndex = j;
                    exitReached = true;
                }
            }
        }
    }

    /**
     * Switches to scene param and prepares it. It returns 0 so onKey can assign the result.
     * musicState is set to 1 first, but the cases that call stopMusic set it back to 0, so those
     * scenes start without music.
     */
    public final int setScene(int param)
    {
        musicState = 1;
        switch (param)
        {
            case 0:
                stopMusic();
                if (gameLogo == null)
                {
                    gameLogo = loadImage("gamelogo");
                }
                timers.startTimer((byte) 8, 3000L);
                timers.startTimer((byte) 2, 300L);
                scene = 0;
                break;
            case 1:
                stopMusic();
                if (splashLogo == null)
                {
                    splashLogo = loadImage("splogo");
                }
                timers.startTimer((byte) 8, 1500L);
                scene = 1;
                break;
            case 2:
                if (cpName == null)
                {
                    cpName = loadImage("cpname");
                    gameName = loadImage("gamename");
                }
                startMenuIndex = 0;
                scene = 2;
                break;
            case 3:
            {
                // Order matters: background map, then roles, then the scene map, because loadMap
                // replaces actors and needs the templates loadRoles has just read.
                if (hasBgm)
                {
                    loadMap(mapBgm, miniMap);
                }
                loadRoles(roleFile);
                loadMap(mapFile, sceneMap);
                player.x = spawnX;
                player.y = spawnY;
                player.facing = 0;
                setState(0, 0, (byte) 0, 3000);
                clampCamera();
                subState = 0;
                sceneTimer = 0;
                talkStep = 0;
                int mapIndex = mapIndex(mapFile);
                // A map visited before gets back its remaining drops, ready to pick up, and the hp
                // of its kind 10 and 11 actors.
                if (savedFlags[mapIndex] == 1)
                {
                    for (int i = 0; i < savedGuaiCount[mapIndex]; i++)
                    {
                        drops[i] = new Actor(sceneMap);
                        copyRole(drops[i], dropTemplate, savedGuais[mapIndex][i].x, savedGuais[mapIndex][i].y);
                        dropStates[i][2] = savedGuaiData[mapIndex][i][0];
                        dropStates[i][0] = savedGuaiData[mapIndex][i][1];
                        dropStates[i][1] = savedGuaiData[mapIndex][i][2];
                        drops[i].setState(dropStates[i][0]);
                        drops[i].stateMode = 0;
                        dropStates[i][5] = 2;
                        savedGuais[mapIndex][i] = null;
                    }
                    int a = 0;
                    for (int i = 0; i < actors.length; i++)
                    {
                        if (actors[i] != null && (actors[i].kind == 10 || actors[i].kind == 11))
                        {
                            actors[i].hp = savedBossHp[mapIndex][a];
                            a++;
                        }
                    }
                }
                scene = 3;
                break;
            }
            case 4:
                menuPage = 0;
                menuIndex = 0;
                scene = 4;
                break;
            case 5:
                allyActive = 0;
                setStage("bm1", "m0_0", "g0");
                // Scene 5: actors[0] walks to x 250 for the first dialog and to 500 for the end
                // (goal 1).
                stageLimits[0] = 250;
                stageLimits[1] = 500;
                enterStage(1, 10, 143, 1, 5);
                player.facing = 0;
                loadTalk(0);
                break;
            case 6:
                allyActive = 0;
                setStage("bm1", "m0_1", "g0");
                stageLimits[0] = 220;
                stageLimits[1] = 220;
                stageLimits[2] = 220;
                enterStage(1, 10, 143, 2, 6);
                loadTalk(1);
                break;
            case 7:
                chapter = 0;
                stage = 0;
                // Scene 7 has no background map.
                setStage("null", "m0_2", "g0");
                enterStage(0, 10, 150, 2, 7);
                stageLimits[0] = 180;
                missionId = 0;
                cutsceneStep = 0;
                player.facing = 0;
                timers.startTimer((byte) 8, 3000L);
                loadTalk(6);
                break;
            case 8:
            case 15:
                releaseAll();
                releaseActors();
                releaseBoss();
                startImageY = 240;
                sceneTimer = 0;
                textY = 320;
                // Timer 7 delays the first particle move by 300 ms.
                timers.startTimer((byte) 7, 300L);
                if (startImage == null)
                {
                    startImage = loadImage("start");
                }
                // Particles start at random points across the 240 by 320 screen.
                for (int i = 0; i < 30; i++)
                {
                    particles[i][1] = randomRange(0, 240);
                    particles[i][2] = randomRange(0, 320);
                }
                scene = param;
                loadTalk(param == 8 ? 8 : 9);
                break;
            case 9:
                setStage("bm1", "m0_3", "g0");
                player.facing = 0;
                allyActive = 0;
                stageLimits[0] = 420;
                enterStage(0, 230, 143, 1, 9);
                loadTalk(3);
                break;
            case 10:
                scene = 10;
                break;
            case 11:
                scene = 11;
                break;
            case 12:
                releaseAll();
                releaseActors();
                releaseBoss();
                // The curtain starts open, and render closes it down to 20 before showing the
                // banner.
                sceneTimer = 160;
                scene = 12;
                break;
            case 13:
                setStage("bm1", "m0_4", "g0");
                allyActive = 1;
                stageLimits[0] = 220;
                stageLimits[1] = 230;
                stageLimits[2] = 230;
                enterStage(0, 190, 143, 1, 13);
                actors[1].facing = 1;
                loadTalk(10);
                break;
            case 14:
                stopMusic();
                pauseIndex = 0;
                scene = 14;
                break;
            case 18:
                stopMusic();
                // The loading scene closes the curtain from the current sceneTimer; nextScene must
                // be set before entering it.
                sceneMap.cameraX = 0;
                sceneMap.cameraY = 0;
                loadRoles("loading");
                scene = 18;
                break;
            case 111:
                stopMusic();
                splashLogo = loadImage("splogo2");
                timers.startTimer((byte) 8, 1500L);
                scene = 111;
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Draws one frame when at least 50 ms have passed since the last one: starts music if
     * requested, then draws and updates the current scene. An exception skips the rest of the
     * frame silently.
     */
    protected final void render(Canvas canvas)
    {
        try
        {
            if ((frameTime = System.currentTimeMillis()) - lastFrameTime >= 50L)
            {
                // The track is chosen by scene and, in play, by chapter and stage. Scenes without
                // a case stay silent.
                if (1 == musicState && musicOn == 1 && music == null)
                {
                    try
                    {
                        if (scene == 2)
                        {
                            musicName = "menu";
                            music = MediaPlayer.create(MainMdt.context, R.raw.menu);
                        }
                        else if (scene == 8 || scene == 15)
                        {
                            musicName = "pass";
                            music = MediaPlayer.create(MainMdt.context, R.raw.pass);
                        }
                        else if (scene == 5 || scene == 6 || scene == 9)
                        {
                            musicName = "road";
                            music = MediaPlayer.create(MainMdt.context, R.raw.road);
                        }
                        else if (scene == 7)
                        {
                            musicName = "miao";
                            music = MediaPlayer.create(MainMdt.context, R.raw.miao);
                        }
                        else if (scene == 12)
                        {
                            musicName = "gameover";
                            music = MediaPlayer.create(MainMdt.context, R.raw.gameover);
                        }
                        else if (scene == 3)
                        {
                            if (chapter == 1)
                            {
                                if (stage == 2 || stage == 4)
                                {
                                    musicName = "hole";
                                    music = MediaPlayer.create(MainMdt.context, R.raw.hole);
                                }
                                else
                                {
                                    musicName = "road";
                                    music = MediaPlayer.create(MainMdt.context, R.raw.road);
                                }
                            }
                            else if (chapter == 2)
                            {
                                musicName = "hole";
                                music = MediaPlayer.create(MainMdt.context, R.raw.hole);
                            }
                            else if (chapter == 3)
                            {
                                musicName = "di";
                                music = MediaPlayer.create(MainMdt.context, R.raw.di);
                            }
                            else if (chapter == 4)
                            {
                                musicName = "air";
                                music = MediaPlayer.create(MainMdt.context, R.raw.air);
                            }
                        }
                        // The new player is stopped, prepared again and started looping.
                        if (music != null)
                        {
                            if (music != null)
                            {
                                music.stop();
                            }
                            music.prepare();
                            music.setLooping(true);
                            music.start();
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                switch (scene)
                {
                    case 0:
                        // Logo: the key prompt blinks every 200 ms, and after 3 s the main menu
                        // opens.
                        Painter.drawBitmap(canvas, gameLogo, 0, 0);
                        if (showPressKey)
                        {
                            drawOutlinedText(canvas, "\u6309\u4efb\u610f\u952e\u8df3\u8fc7",
                                    (240 - "\u6309\u4efb\u610f\u952e\u8df3\u8fc7".length() * 19) / 2, 285, 255, 255, 255, 0, 0, 0);
                        }
                        if (!timers.isRunning((byte) 2))
                        {
                            showPressKey = !showPressKey;
                            timers.startTimer((byte) 2, 200L);
                        }
                        if (!timers.isRunning((byte) 8))
                        {
                            gameLogo = null;
                            System.gc();
                            setScene(2);
                        }
                        break;
                    case 1:
                        Painter.setPaintRgb(255, 255, 255);
                        Painter.fillRect(canvas, 0, 0, 240, 320);
                        Painter.drawBitmap(canvas, splashLogo, (240 - splashLogo.getWidth()) / 2, (320 - splashLogo.getHeight()) / 2);
                        if (!timers.isRunning((byte) 8))
                        {
                            splashLogo = null;
                            System.gc();
                            setScene(111);
                        }
                        break;
                    case 2:
                        drawMenuBg(canvas);
                        Painter.drawBitmap(canvas, gameName, (240 - gameName.getWidth()) / 2, 20);
                        drawMenu(canvas, menuItems, 90, 130, startMenuIndex);
                        break;
                    // Play: background, map, actors, drops and player, then effects, the map's top
                    // layer, updateGame and the HUD, then the overlay of the current subState.
                    case 3:
                        if (hasBgm)
                        {
                            miniMap.drawVisible(canvas);
                        }
                        else
                        {
                            Painter.resetPaint();
                            Painter.fillRect(canvas, 0, 0, 240, 320);
                        }
                        sceneMap.drawVisible(canvas);
                        if (bossMode)
                        {
                            // In chapters 1 and 3 the boss is drawn over the player; otherwise the
                            // player is drawn over it.
                            if (chapter == 1 || chapter == 3)
                            {
                                player.drawState(canvas);
                                drawBoss(canvas);
                                drawDrops(canvas);
                            }
                            else
                            {
                                drawBoss(canvas);
                                drawDrops(canvas);
                                player.drawState(canvas);
                            }
                        }
                        else
                        {
                            if (actors != null)
                            {
                                for (int i = 0; i < actors.length; i++)
                                {
                                    if (actors[i] == null)
                                    {
                                        continue;
                                    }
                                    if (actors[i].hp > 0)
                                    {
                                        // Only actors inside the visible window act; kinds 15 and
                                        // 16 always do.
                                        if (actors[i].x < sceneMap.endCol * 16 && actors[i].x > sceneMap.startCol * 16
                                                && actors[i].y < (sceneMap.endRow + 1) * 16 && actors[i].y > sceneMap.startRow * 16
                                                || actors[i].kind == 15 || actors[i].kind == 16)
                                        {
                                            actors[i].draw(canvas);
                                            if (subState == 1)
                                            {
                                                // Walking enemies: every kind not listed here,
                                                // unless the freeze has hidden it.
                                                if (actors[i].kind != 10 && actors[i].kind != 11 && actors[i].kind != 12
                                                        && actors[i].kind != 9 && actors[i].kind != 18 && actors[i].kind != 14
                                                        && actors[i].kind != 15 && actors[i].kind != 16 && actors[i].kind != 19
                                                        && !actors[i].hidden)
                                                {
                                                    // Within pending px ahead and 8 px vertically, the
                                                    // enemy stops and starts its attack delay (busy,
                                                    // startTime), unless the player is in knock-back.
                                                    if ((actors[i].x >= player.x && actors[i].x - player.x <= actors[i].pending && actors[i].facing == 0
                                                            || actors[i].x <= player.x && player.x - actors[i].x <= actors[i].pending && actors[i].facing == 1)
                                                            && Math.abs(actors[i].y - player.y) < 8 && actors[i].kind != 22 && actors[i].kind != 28)
                                                    {
                                                        if (playState != 19 && !actors[i].busy)
                                                        {
                                                            actors[i].busy = true;
                                                            actors[i].startTime = System.currentTimeMillis();
                                                        }
                                                    }
                                                    else if ((actors[i].x >= player.x && actors[i].x - player.x <= actors[i].pending + 20 && actors[i].facing == 0
                                                            || actors[i].x <= player.x && player.x - actors[i].x <= actors[i].pending + 20 && actors[i].facing == 1)
                                                            && Math.abs(actors[i].y - player.y) < 16)
                                                    {
                                                        if (playState != 19 && !actors[i].busy)
                                                        {
                                                            // Within 20 px more and 16 px vertically, it steps
                                                            // speed px toward the player when it faces the
                                                            // player.
                                                            Actor a = actors[i];
                                                            int x = player.x;
                                                            if (x <= a.x && a.facing == 0)
                                                            {
                                                                a.x -= a.speed;
                                                            }
                                                            else if (x > a.x && a.facing == 1)
                                                            {
                                                                a.x += a.speed;
                                                            }
                                                        }
                                                    }
                                                    else if (!actors[i].busy)
                                                    {
                                                        // Otherwise it follows its own movement.
                                                        actors[i].move();
                                                    }
                                                    // Kinds 5, 23 and 25 always turn toward the player.
                                                    if (actors[i].kind == 5 || actors[i].kind == 23 || actors[i].kind == 25)
                                                    {
                                                        if (actors[i].x >= player.x)
                                                        {
                                                            actors[i].facing = 0;
                                                        }
                                                        else
                                                        {
                                                            actors[i].facing = 1;
                                                        }
                                                    }
                                                    if (actors[i].busy && System.currentTimeMillis() - actors[i].startTime > actors[i].duration
                                                            && !actors[i].animating)
                                                    {
                                                        // After duration ms of busy, the attack animation
                                                        // starts.
                                                        actors[i].setAnimating(true);
                                                    }
                                                    // Edge check 5 px below the feet. No -127 cell there
                                                    // turns the enemy around and steps it back 5 px, and
                                                    // kind 7 in animation 2 also drops its attack.
                                                    if (moveActor(1, 0, actors[i], 0, 5) == 0)
                                                    {
                                                        if (actors[i].facing == 0)
                                                        {
                                                            actors[i].x += 5;
                                                            actors[i].facing = 1;
                                                        }
                                                        else
                                                        {
                                                            actors[i].x -= 5;
                                                            actors[i].facing = 0;
                                                        }
                                                        if (actors[i].kind == 7 && actors[i].anim == 2)
                                                        {
                                                            actors[i].setAnimating(false);
                                                            actors[i].setState(0);
                                                            actors[i].busy = false;
                                                        }
                                                    }
                                                }
                                                else if (actors[i].kind != 9 && actors[i].kind != 19)
                                                {
                                                    // Kind 18 switches to state 1 while the player is
                                                    // within pending px horizontally, and back to 0
                                                    // otherwise.
                                                    if (actors[i].kind == 18)
                                                    {
                                                        if (Math.abs(actors[i].x - player.x) < actors[i].pending)
                                                        {
                                                            if (actors[i].state != 1)
                                                            {
                                                                actors[i].setState(1);
                                                            }
                                                        }
                                                        else if (actors[i].state != 0)
                                                        {
                                                            actors[i].setState(0);
                                                        }
                                                    }
                                                }
                                                else if (Math.abs(actors[i].x - player.x) < actors[i].pending
                                                        && Math.abs(actors[i].y - player.y - 10) < actors[i].pending)
                                                {
                                                    // Kinds 9 and 19 close in 1 px per frame toward the
                                                    // player's x and toward 16 px above its y while in
                                                    // range, except during rage time and the listed
                                                    // player states.
                                                    if (actors[i].kind == 19 && actors[i].state != 1)
                                                    {
                                                        actors[i].setState(1);
                                                    }
                                                    if (playState != 4 && playState != 12 && playState != 10 && playState != 11 && playState != 19 && !rageMode)
                                                    {
                                                        if (actors[i].x > player.x)
                                                        {
                                                            actors[i].facing = 0;
                                                            actors[i].x -= 1;
                                                        }
                                                        else
                                                        {
                                                            actors[i].facing = 1;
                                                            actors[i].x += 1;
                                                        }
                                                        if (actors[i].y > player.y - 16)
                                                        {
                                                            actors[i].y -= 1;
                                                        }
                                                        else
                                                        {
                                                            actors[i].y += 1;
                                                        }
                                                    }
                                                }
                                                // active marks an actor already hit by this swing,
                                                // so the swing cannot hit it again until
                                                // clearHitFlags.
                                                if (attackEnabled == 1 && !actors[i].active && playerHits(actors[i]) == 1)
                                                {
                                                    if (player.state != 13)
                                                    {
                                                        actors[i].active = true;
                                                    }
                                                    startHitEffect();
                                                    hurtActor(i);
                                                }
                                                // The freeze bolt hides the first actor it touches
                                                // (not kinds 10 to 12) for 5 s, which stops its
                                                // walking logic, and the bolt is used up.
                                                if (freezeActive && actors[i].kind != 10 && actors[i].kind != 11 && actors[i].kind != 12)
                                                {
                                                    if (1 == hitTestActor(freezeX - 3, freezeY - 3, 6, 6, actors[i]))
                                                    {
                                                        actors[i].hidden = true;
                                                        actors[i].hiddenTime = System.currentTimeMillis();
                                                        effectX = freezeX;
                                                        effectY = freezeY;
                                                        startHitEffect();
                                                        freezeActive = false;
                                                    }
                                                }
                                                if (actors[i].hidden && System.currentTimeMillis() - actors[i].hiddenTime > 5000L)
                                                {
                                                    actors[i].hidden = false;
                                                }
                                                // Fire deals 1 damage per frame of overlap and
                                                // ignores active.
                                                if (fireActive)
                                                {
                                                    if (1 == hitTestActor(fireX - 25, fireY - 20, 50, 20, actors[i]))
                                                    {
                                                        hitDamage = 1;
                                                        hurtActor(i);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else if (actors[i].started)
                                    {
                                        // Dead actors: started draws the remains, finished frees
                                        // the slot, kind 11 plays animation 1, and kinds 14 to 16
                                        // open their end dialog after timer 8.
                                        actors[i].drawBase(canvas);
                                    }
                                    else if (actors[i].finished)
                                    {
                                        // finished frees the slot.
                                        actors[i] = null;
                                        System.gc();
                                    }
                                    else if (actors[i].kind == 11)
                                    {
                                        actors[i].drawAnim(canvas, 1, actors[i].x, actors[i].y, 0);
                                    }
                                    else if (actors[i].kind == 14 || actors[i].kind == 15 || actors[i].kind == 16)
                                    {
                                        if (!timers.isRunning((byte) 8))
                                        {
                                            subState = 2;
                                        }
                                        actors[i].draw(canvas);
                                    }
                                }
                            }
                            drawDrops(canvas);
                            player.drawState(canvas);
                        }
                        drawEffect(canvas);
                        // Fire plays animation 20 again each time it ends and stops after the
                        // fourth completed play.
                        if (fireActive)
                        {
                            player.drawAnim(canvas, 20, fireX, fireY, 2);
                            if (!player.isAnimPlaying(20))
                            {
                                player.playAnim(20);
                                if (++fireFrame > 3)
                                {
                                    fireFrame = 0;
                                    fireActive = false;
                                }
                            }
                        }
                        // The freeze bolt flies moveStep px per frame and ends past screen x 176
                        // or before screen x 0.
                        if (freezeActive)
                        {
                            player.drawAnim(canvas, 21, freezeX, freezeY, 0);
                            if (freezeDir == 0)
                            {
                                if ((freezeX += moveStep) + sceneMap.cameraX > 176)
                                {
                                    freezeActive = false;
                                }
                            }
                            else if (freezeDir == 1 && (freezeX -= moveStep) + sceneMap.cameraX < 0)
                            {
                                freezeActive = false;
                            }
                        }
                        sceneMap.drawAll(canvas);
                        updateGame();
                        drawHud(canvas);
                        // Opening: the curtain opens over 40 frames. Then boss maps and chapter 4
                        // stage 1 start with a dialog; other maps start play with the banner
                        // (timer 8, 3 s) and the regeneration timer.
                        if (subState == 0)
                        {
                            drawCurtain(canvas);
                            if (sceneTimer < 160 && (sceneTimer += 4) >= 160)
                            {
                                if (bossMode)
                                {
                                    if (chapter == 1)
                                    {
                                        loadTalk(11);
                                    }
                                    else if (chapter == 2)
                                    {
                                        loadTalk(12);
                                    }
                                    else if (chapter == 3)
                                    {
                                        loadTalk(14);
                                    }
                                    else if (chapter == 4)
                                    {
                                        loadTalk(16);
                                    }
                                    subState = 2;
                                }
                                else if (chapter == 4 && stage == 1)
                                {
                                    loadTalk(18);
                                    subState = 2;
                                }
                                else
                                {
                                    subState = 1;
                                    timers.startTimer((byte) 13, 10000L);
                                    timers.startTimer((byte) 8, 3000L);
                                }
                            }
                        }
                        else if (subState == 2)
                        {
                            drawTalk(canvas);
                        }
                        else if (subState == 6)
                        {
                            // Shifu sequence: step 10 waits 1 s with the helper hidden, 0 plays
                            // its arrival, 1 shows its dialog (any key advances), 2 plays its
                            // exit, 3 shows the learned skill rising for 2 s. With no skill name,
                            // step 3 returns to play at once.
                            if (shifuStep != 3 && shifuStep != 10)
                            {
                                shifu.draw(canvas);
                            }
                            if (shifuStep == 10)
                            {
                                if (!timers.isRunning((byte) 9))
                                {
                                    shifuStep = 0;
                                }
                            }
                            else if (shifuStep == 0)
                            {
                                if (!shifu.isStatePlaying())
                                {
                                    shifu.setState(0);
                                    shifu.stateMode = 0;
                                    shifuStep = 1;
                                }
                            }
                            else if (shifuStep == 1)
                            {
                                drawTalk(canvas);
                            }
                            else if (shifuStep == 2)
                            {
                                if (!shifu.isStatePlaying())
                                {
                                    shifuStep = 3;
                                    timers.startTimer((byte) 9, 2000L);
                                }
                            }
                            else if (shifuStep == 3)
                            {
                                if (skillName != null && !skillName.equals(""))
                                {
                                    drawOutlinedText(canvas, "\u4e60\u5f97" + skillName, player.x + sceneMap.cameraX - 30,
                                            skillY + sceneMap.cameraY - 20, 255, 255, 255, 200, 0, 0);
                                    skillY--;
                                    if (!timers.isRunning((byte) 9))
                                    {
                                        subState = 1;
                                    }
                                }
                                else
                                {
                                    subState = 1;
                                }
                            }
                        }
                        else if (subState == 1)
                        {
                            if (mainStage)
                            {
                                if (timers.isRunning((byte) 8))
                                {
                                    drawStageBanner(canvas, chapter);
                                }
                                else if (stageBanner != null)
                                {
                                    stageBanner = null;
                                    System.gc();
                                }
                            }
                        }
                        else if (subState == 3)
                        {
                            drawCurtain(canvas);
                            // Closing after chapter 1 stage 4 goes straight to scene 16 with
                            // chapter 2 set.
                            if ((sceneTimer -= 4) < 0 && chapter == 1 && stage == 4)
                            {
                                allyActive = 0;
                                stageLimits[0] = 200;
                                player.facing = 0;
                                chapter = 2;
                                stage = 1;
                                setStage("bm1", "m0_5", "g0");
                                enterStage(0, 230, 143, 1, 16);
                                loadTalk(4);
                            }
                        }
                        // Taking an exit saves the current map's drops and actor hp under its
                        // slot, adopts the exit's chapter, stage, spawn and files, and opens scene
                        // 3 through the loading scene.
                        if (exitReached)
                        {
                            int index = mapIndex(mapFile);
                            saveGuais(index);
                            saveBossHp(index);
                            chapter = sceneMap.sprites[targetIndex].chapter;
                            stage = sceneMap.sprites[targetIndex].stage;
                            spawnX = sceneMap.sprites[targetIndex].spawnX;
                            spawnY = sceneMap.sprites[targetIndex].spawnY;
                            setStage(sceneMap.sprites[targetIndex].bgmFile, sceneMap.sprites[targetIndex].mapFile,
                                    sceneMap.sprites[targetIndex].roleFile);
                            nextScene = 3;
                            setScene(18);
                            exitReached = false;
                        }
                        break;
                    case 4:
                        drawMenuScreen(canvas);
                        break;
                    // Scripted scenes: the curtain opens to 70, then actors[0] (or the player in
                    // scene 9) walks to the next stageLimits value. Reaching it opens a dialog, or
                    // ends the scene when talkStep - 1 equals goalStage. Example: scene 5 walks to
                    // 250, talks, walks to 500 and moves on to scene 6.
                    case 5:
                    case 6:
                    case 9:
                    case 13:
                    case 16:
                    case 17:
                        try
                        {
                            miniMap.drawVisible(canvas);
                            sceneMap.drawVisible(canvas);
                            actors[0].draw(canvas);
                            if (allyActive == 1)
                            {
                                actors[1].draw(canvas);
                                // When the ally's state 2 ends, actors[0] turns and the ally goes
                                // idle; when its state 3 ends, the ally is no longer drawn.
                                if (actors[1].state == 2)
                                {
                                    if (!actors[1].isStatePlaying())
                                    {
                                        actors[0].facing = 1;
                                        actors[1].setState(0);
                                        actors[1].stateMode = 0;
                                    }
                                }
                                else if (actors[1].state == 3 && !actors[1].isStatePlaying())
                                {
                                    allyActive = 0;
                                }
                            }
                            if (scene == 13)
                            {
                                actors[2].draw(canvas);
                            }
                            player.drawState(canvas);
                            sceneMap.drawAll(canvas);
                            updateGame();
                            drawCurtain(canvas);
                            if (sceneTimer < 70)
                            {
                                if ((sceneTimer += 4) >= 70)
                                {
                                    if (scene == 13)
                                    {
                                        subState = 2;
                                        break;
                                    }
                                    beginFight();
                                }
                                break;
                            }
                            if (subState == 1)
                            {
                                if (scene == 9)
                                {
                                    if (player.x > stageLimits[talkStep - 1])
                                    {
                                        if (talkStep - 1 == goalStage)
                                        {
                                            subState = 3;
                                            break;
                                        }
                                        subState = 2;
                                        setState(0, 0, (byte) 0, 3000);
                                    }
                                    break;
                                }
                                if (scene == 5 && playState != 1)
                                {
                                    playState = 1;
                                    player.setState(3);
                                }
                                if (actors[0].x < stageLimits[talkStep - 1])
                                {
                                    actors[0].x += moveStep;
                                    break;
                                }
                                if (talkStep - 1 == goalStage)
                                {
                                    setState(0, 0, (byte) 0, 3000);
                                    subState = 3;
                                    if (scene == 6)
                                    {
                                        actors[1].setState(3);
                                        actors[1].stateMode = 2;
                                    }
                                    break;
                                }
                                subState = 2;
                                setState(0, 0, (byte) 0, 3000);
                                if (scene == 5)
                                {
                                    actors[0].facing = 0;
                                    break;
                                }
                                if (scene == 6)
                                {
                                    if (talkStep - 1 == 0)
                                    {
                                        actors[0].facing = 0;
                                        break;
                                    }
                                    if (talkStep - 1 == 1)
                                    {
                                        // Scene 6's second stop loads talk 2 and takes back
                                        // loadTalk's count, so the third limit still comes next.
                                        loadTalk(2);
                                        talkStep--;
                                    }
                                }
                                break;
                            }
                            if (subState == 2)
                            {
                                drawTalk(canvas);
                                followCamera();
                                break;
                            }
                            // Each scripted scene leads to the next through the loading scene;
                            // nextScene 19 to 21 start chapters 1 to 3.
                            if (subState == 3)
                            {
                                if (scene == 5)
                                {
                                    nextScene = 6;
                                }
                                else if (scene == 6)
                                {
                                    nextScene = 7;
                                }
                                else if (scene == 9)
                                {
                                    nextScene = 13;
                                }
                                else if (scene == 13)
                                {
                                    nextScene = 19;
                                }
                                else if (scene == 16)
                                {
                                    nextScene = 20;
                                }
                                else if (scene == 17)
                                {
                                    nextScene = 21;
                                }
                                setScene(18);
                            }
                            break;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            break;
                        }
                    // Tutorial: the curtain opens to 100, the player walks to x 180 for the first
                    // dialog, and then lessons run in subStates 5 and 4.
                    case 7:
                        Painter.resetPaint();
                        Painter.fillRect(canvas, 0, 0, 240, 320);
                        sceneMap.drawVisible(canvas);
                        drawActors(canvas);
                        player.drawState(canvas);
                        sceneMap.drawAll(canvas);
                        updateGame();
                        drawEffect(canvas);
                        if (timers.isRunning((byte) 8))
                        {
                            drawStageBanner(canvas, 0);
                        }
                        else if (stageBanner != null)
                        {
                            stageBanner = null;
                            System.gc();
                        }
                        drawCurtain(canvas);
                        drawHud(canvas);
                        if (subState == 0)
                        {
                            if (sceneTimer < 100 && (sceneTimer += 4) >= 100)
                            {
                                beginFight();
                            }
                            break;
                        }
                        if (subState == 1)
                        {
                            if (player.x > stageLimits[talkStep - 1])
                            {
                                if (talkStep - 1 == goalStage)
                                {
                                    setState(0, 0, (byte) 0, 3000);
                                    subState = 3;
                                    break;
                                }
                                subState = 2;
                                setState(0, 0, (byte) 0, 3000);
                            }
                            break;
                        }
                        // Phase 4: with auto advance the next lesson opens when timer 10 ends;
                        // otherwise a random scolding appears every 8 s unless the hit sequence is
                        // running.
                        if (subState == 4)
                        {
                            if (autoAdvance)
                            {
                                if (!timers.isRunning((byte) 10))
                                {
                                    startDialog(++missionId);
                                }
                                break;
                            }
                            if (!timers.isRunning((byte) 9))
                            {
                                if (cutsceneStep == 0)
                                {
                                    startDialog(randomRange(12, 15));
                                }
                                timers.startTimer((byte) 9, 8000L);
                            }
                            break;
                        }
                        if (subState != 2 && subState != 5)
                        {
                            if (subState == 3)
                            {
                                nextScene = 9;
                                setScene(18);
                            }
                            break;
                        }
                        // No dialog is drawn during the death sequence.
                        if (playState != 20)
                        {
                            drawTalk(canvas);
                        }
                        break;
                    case 8:
                    case 15:
                        drawStartScreen(canvas);
                        break;
                    case 10:
                        drawMenuBg(canvas);
                        drawHelpBack(canvas, 0, 55);
                        Painter.setPaintRgb(0, 0, 0);
                        Painter.drawText(canvas, "\u58f0\u97f3", 60, 95);
                        Painter.setPaintRgb(255, 0, 0);
                        Painter.drawText(canvas, soundLabel, 130, 95);
                        drawPrompt(canvas, "\u5207\u6362", 0);
                        drawPrompt(canvas, "\u8fd4\u56de", 1);
                        break;
                    case 11:
                        drawMenuBg(canvas);
                        if (aboutImage == null)
                        {
                            aboutImage = loadImage("about");
                        }
                        Painter.drawBitmap(canvas, aboutImage, (240 - aboutImage.getWidth()) / 2, (320 - aboutImage.getHeight()) / 2);
                        drawPrompt(canvas, "\u8fd4\u56de", 1);
                        break;
                    case 12:
                        // The curtain closes from 160 to 20, then the stage5 banner shows for 2 s
                        // before the main menu.
                        drawCurtain(canvas);
                        if (sceneTimer > 20)
                        {
                            if ((sceneTimer -= 4) <= 20)
                            {
                                timers.startTimer((byte) 8, 2000L);
                            }
                            break;
                        }
                        drawStageBanner(canvas, 5);
                        if (!timers.isRunning((byte) 8))
                        {
                            setScene(2);
                        }
                        break;
                    case 14:
                        drawPause(canvas);
                        drawMenu(canvas, pauseItems, 100, 130, pauseIndex);
                        drawHud(canvas);
                        break;
                    case 18:
                        // Loading: the curtain closes, then the loading sprite shows for 800 ms
                        // before nextScene opens and the sprite is released.
                        drawCurtain(canvas);
                        if (sceneTimer >= 0)
                        {
                            if ((sceneTimer -= 4) < 0)
                            {
                                timers.startTimer((byte) 8, 800L);
                            }
                            break;
                        }
                        loadingSprite.drawAnim(canvas, 0, 120, 160, 0);
                        if (!timers.isRunning((byte) 8))
                        {
                            if (nextScene == 19)
                            {
                                loadStage(1, 17, 1, "bm1", "m1_1", "g1");
                            }
                            else if (nextScene == 20)
                            {
                                loadStage(2, 14, 2, "null", "m2_1", "g2");
                            }
                            else if (nextScene == 21)
                            {
                                loadStage(3, 8, 1, "bm3", "m3_1", "g3");
                            }
                            else
                            {
                                setScene(nextScene);
                            }
                            if (loadingSprite != null)
                            {
                                loadingSprite = null;
                                System.gc();
                            }
                        }
                        break;
                    case 111:
                        Painter.setPaintRgb(255, 255, 255);
                        Painter.fillRect(canvas, 0, 0, 240, 320);
                        Painter.drawBitmap(canvas, splashLogo, (240 - splashLogo.getWidth()) / 2, (320 - splashLogo.getHeight()) / 2);
                        if (!timers.isRunning((byte) 8))
                        {
                            splashLogo = null;
                            System.gc();
                            setScene(0);
                        }
                        break;
                    default:
                        break;
                }
                Painter.resetPaint();
                lastFrameTime = frameTime;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Handles one key press for the current scene. Codes 48 to 57 are the character codes of the
     * digits 0 to 9; the negative codes are other keys, and -7 usually skips or goes back. An
     * exception is printed and the press is dropped.
     */
    protected final void onKey(int keyCode)
    {
        try
        {
            lastKey = keyCode;
            switch (scene)
            {
                case 0:
                    // Any key but code 100 skips the logo.
                    if (lastKey != 100)
                    {
                        setScene(2);
                    }
                    break;
                case 2:
                    startMenuIndex = cycleIndex(startMenuIndex, 5);
                    // -5, -6 and 53 select. menuDepth 1 tells help and settings to return to this
                    // menu.
                    if (lastKey == -5 || lastKey == -6 || lastKey == 53)
                    {
                        menuDepth = 1;
                        switch (startMenuIndex)
                        {
                            case 0:
                                stopMusic();
                                resetStats();
                                releaseImages();
                                loadStage(1, 17, 1, "bm1", "m1_1", "g1");
                                break;
                            case 1:
                                stopMusic();
                                resetStats();
                                releaseImages();
                                setScene(8);
                                break;
                            case 2:
                                setScene(4);
                                break;
                            case 3:
                                setScene(10);
                                break;
                            case 4:
                                setScene(11);
                                break;
                            case 5:
                                exitRequested = true;
                                stopMusic();
                                MainMdt.instance.finish();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 3:
                    // No control during the air drop, knock-back or death.
                    if (playState != 10 && playState != 11 && playState != 12 && playState != 19 && playState != 20)
                    {
                        if (subState == 1)
                        {
                            // 6 and 4 walk; two taps within 300 ms start the fast move.
                            if (lastKey == -4 || lastKey == 54)
                            {
                                startWalk(0);
                                heldDirection = 3;
                            }
                            else if (lastKey == -3 || lastKey == 52)
                            {
                                startWalk(1);
                                heldDirection = 1;
                            }
                            else if (lastKey == -2 || lastKey == 56)
                            {
                                // On the ground, or in the first 16 px of a rising jump, 8 enters
                                // playState 3, and a second press within 300 ms with 10 mp enters
                                // state 14 for 2 s. Higher in the air or while falling it spends
                                // 10 mp on the airborne state 14 drop.
                                if (playState != 21 && (playState != 6 || jumpStartY - player.y < 16 && !jumpPeaked))
                                {
                                    playState = 3;
                                    player.setState(2);
                                    countAttack((byte) 1);
                                    if (attackCounts[1] >= 2 && playState == 3 && mp >= 10)
                                    {
                                        mp -= 10;
                                        setState(4, 14, (byte) 6, 2000);
                                    }
                                }
                                else if (mp >= 10)
                                {
                                    mp -= 10;
                                    player.setState(14);
                                    playState = 10;
                                    jumpStarted = false;
                                    jumpPeaked = false;
                                    clearHitFlags();
                                }
                            }
                            else if (lastKey == -1 || lastKey == 50)
                            {
                                // 2 first checks exits in chapters 1 and 2; if none is taken, the
                                // player jumps straight up, drifting with the held key.
                                if (chapter == 1 || chapter == 2)
                                {
                                    checkExits();
                                }
                                if (!exitReached && subState != 6 && !locked)
                                {
                                    startJump(2, 0);
                                }
                            }
                            else if (lastKey == 49)
                            {
                                if (!locked)
                                {
                                    // 1 and 3 jump back or forward, drifting 4 px per frame right
                                    // after a fast move in that direction, otherwise 3.
                                    if (playState == 2 && player.facing == 1)
                                    {
                                        startJump(1, 4);
                                    }
                                    else
                                    {
                                        startJump(1, 3);
                                    }
                                    player.facing = 1;
                                }
                            }
                            else if (lastKey == 51)
                            {
                                if (!locked)
                                {
                                    if (playState == 2 && player.facing == 0)
                                    {
                                        startJump(3, 4);
                                    }
                                    else
                                    {
                                        startJump(3, 3);
                                    }
                                    player.facing = 0;
                                }
                            }
                            else if (lastKey == 53 || lastKey == -5)
                            {
                                // 5 attacks: during a fast move a dash attack, on the ground a
                                // combo of up to three hits, in the air state 11. Every press
                                // clears the hit flags so the new swing can hit.
                                if (playState == 2)
                                {
                                    playState = 13;
                                    player.setState(10);
                                }
                                else if (playState != 6 && playState != 21)
                                {
                                    playState = 14;
                                    countAttack((byte) 2);
                                    if (attackCounts[2] == 1 && player.state != 9)
                                    {
                                        player.setState(7);
                                    }
                                    else if (attackCounts[2] == 2)
                                    {
                                        queuedBlade = true;
                                    }
                                    else if (attackCounts[2] == 3)
                                    {
                                        queuedStrike = true;
                                    }
                                }
                                else if (player.state != 11)
                                {
                                    player.setState(11);
                                }
                                clearHitFlags();
                            }
                            else if (lastKey == 48)
                            {
                                // 0, 7 and 9 use the learned skills, costing 40, 30 and 30 mp, and
                                // only on the ground.
                                if (hasSanmei && player.state != 13 && playState != 6 && playState != 21 && mp >= 40)
                                {
                                    mp -= 40;
                                    playState = 15;
                                    player.setState(13);
                                    clearHitFlags();
                                }
                            }
                            else if (lastKey == 55)
                            {
                                if (hasSacrifice && !fireActive && playState != 6 && playState != 21 && mp >= 30)
                                {
                                    mp -= 30;
                                    fireX = player.x;
                                    fireY = player.y;
                                    player.playAnim(20);
                                    fireActive = true;
                                }
                            }
                            else if (lastKey == 57)
                            {
                                if (hasFreeze && !freezeActive && playState != 6 && playState != 21 && mp >= 30)
                                {
                                    mp -= 30;
                                    if (player.facing == 0)
                                    {
                                        // The bolt starts 20 px ahead of the player and 10 px
                                        // above its feet.
                                        freezeX = player.x + 20;
                                        freezeDir = 0;
                                    }
                                    else
                                    {
                                        freezeX = player.x - 20;
                                        freezeDir = 1;
                                    }
                                    freezeY = player.y - 10;
                                    player.playAnim(21);
                                    player.setState(12);
                                    playState = 23;
                                    freezeActive = true;
                                }
                            }
                            else if (lastKey == -6)
                            {
                                setScene(14);
                            }
                        }
                        else if (subState == 2)
                        {
                            // In a dialog, 5 advances and -7 skips; either way the end runs
                            // startCutscene.
                            if (lastKey == 53 || lastKey == -5)
                            {
                                talkIndex++;
                                if (talkIndex >= talkCount)
                                {
                                    subState = 1;
                                    startCutscene();
                                }
                            }
                            else if (lastKey == -7)
                            {
                                subState = 1;
                                startCutscene();
                            }
                        }
                        else if (subState == 6 && shifuStep == 1)
                        {
                            // During the shifu dialog any key advances it.
                            talkIndex++;
                            if (talkIndex >= talkCount)
                            {
                                shifuStep = 2;
                                shifu.setState(2);
                                shifu.stateMode = 2;
                            }
                        }
                    }
                    break;
                case 4:
                    if (menuPage == 0)
                    {
                        menuIndex = cycleIndex(menuIndex, 3);
                    }
                    else if (menuPage == 1)
                    {
                        helpIndex = cycleIndex(helpIndex, 1);
                    }
                    else if (menuPage == 3)
                    {
                        optionIndex = cycleIndex(optionIndex, 2);
                    }
                    if (lastKey == -5 || lastKey == -6 || lastKey == 53)
                    {
                        if (menuPage == 0)
                        {
                            menuPage = menuIndex + 1;
                            menuIndex = 0;
                        }
                    }
                    else if (lastKey == -7)
                    {
                        if (menuDepth == 1)
                        {
                            // setScene returns 0, so menuPage becomes 0 either way; on the index
                            // page the call also leaves help for the main or pause menu.
                            menuPage = menuPage == 0 ? setScene(2) : 0;
                        }
                        else
                        {
                            menuPage = menuPage == 0 ? setScene(14) : 0;
                        }
                        menuIndex = 0;
                    }
                    break;
                case 5:
                case 6:
                case 9:
                case 13:
                case 16:
                case 17:
                    // Finishing a dialog resumes the walk and advances talkStep to the next limit.
                    // In scene 6 it also sends the ally off.
                    if (subState == 2 && (lastKey == 53 || lastKey == -5))
                    {
                        talkIndex++;
                        if (talkIndex >= talkCount)
                        {
                            subState = 1;
                            if (scene == 6)
                            {
                                allyActive = 1;
                                actors[0].facing = 1;
                                actors[1].setState(2);
                                actors[1].stateMode = 2;
                            }
                            else if (scene == 5)
                            {
                                playState = 1;
                                player.setState(3);
                                actors[0].facing = 1;
                            }
                            talkStep++;
                        }
                    }
                    if (lastKey == -7)
                    {
                        subState = 3;
                    }
                    break;
                case 7:
                    // Tutorial input is ignored during hit-sequence steps 3 and 4 and in the
                    // player states that block control.
                    if (cutsceneStep != 3 && cutsceneStep != 4 && playState != 10 && playState != 11 && playState != 12
                            && playState != 19 && playState != 20)
                    {
                        if (subState == 2)
                        {
                            if (lastKey == 53 || lastKey == -5)
                            {
                                talkIndex++;
                                if (talkIndex >= talkCount)
                                {
                                    // talkStep 1 is the opening dialog, which the current lesson
                                    // follows; talkStep 2 is talk 7 after the last lesson, which
                                    // ends the tutorial.
                                    if (talkStep == 1)
                                    {
                                        startDialog(missionId);
                                    }
                                    else if (talkStep == 2)
                                    {
                                        nextScene = 9;
                                        setScene(18);
                                    }
                                }
                            }
                        }
                        else if (subState == 5)
                        {
                            if (lastKey == 53 || lastKey == -5)
                            {
                                talkIndex++;
                                if (talkIndex >= talkCount)
                                {
                                    // A scolding (dialogEffect 1) repeats the lesson. Other
                                    // dialogs return to phase 4, with auto advance for
                                    // dialogEffect 2, and restart the 8 s scolding timer.
                                    if (dialogEffect == 1)
                                    {
                                        startDialog(missionId);
                                    }
                                    else
                                    {
                                        if (dialogEffect == 2)
                                        {
                                            autoAdvance = true;
                                        }
                                        subState = 4;
                                    }
                                    timers.startTimer((byte) 9, 8000L);
                                }
                            }
                        }
                        else if (subState == 4 && player.state != 15 && player.state != 14)
                        {
                            if (lastKey == -4 || lastKey == 54)
                            {
                                if (playState != 6)
                                {
                                    player.facing = 0;
                                    playState = 1;
                                    player.setState(3);
                                    // Each lesson's task calls startAutoAdvance when done: 0 walk,
                                    // 1 jump, 2 the 8 key, 3 fast move, 5 third combo hit, 6 dash
                                    // attack, 7 air attack, 9 second 8 press, 10 8 in the air.
                                    if (missionId == 0)
                                    {
                                        startAutoAdvance();
                                    }
                                    countAttack((byte) 0);
                                    if (attackCounts[0] >= 2)
                                    {
                                        if (missionId == 3)
                                        {
                                            startAutoAdvance();
                                        }
                                        setState(2, 4, (byte) 5, 500);
                                    }
                                }
                            }
                            else if (lastKey == -3 || lastKey == 52)
                            {
                                if (playState != 6)
                                {
                                    player.facing = 1;
                                    playState = 1;
                                    player.setState(3);
                                    if (missionId == 0)
                                    {
                                        startAutoAdvance();
                                    }
                                    countAttack((byte) 0);
                                    if (attackCounts[0] >= 2)
                                    {
                                        if (missionId == 3)
                                        {
                                            startAutoAdvance();
                                        }
                                        setState(2, 4, (byte) 5, 500);
                                    }
                                }
                            }
                            else if (lastKey == -2 || lastKey == 56)
                            {
                                if (playState == 6)
                                {
                                    if (mp >= 10)
                                    {
                                        mp -= 10;
                                        playState = 10;
                                        player.setState(14);
                                        if (missionId == 10)
                                        {
                                            startAutoAdvance();
                                        }
                                        clearHitFlags();
                                    }
                                }
                                else
                                {
                                    playState = 3;
                                    player.setState(2);
                                    if (missionId == 2)
                                    {
                                        startAutoAdvance();
                                    }
                                    countAttack((byte) 1);
                                    if (attackCounts[1] >= 2 && mp >= 10)
                                    {
                                        mp -= 10;
                                        if (missionId == 9)
                                        {
                                            startAutoAdvance();
                                        }
                                        setState(4, 14, (byte) 6, 2000);
                                    }
                                }
                            }
                            else if (lastKey == -1 || lastKey == 50)
                            {
                                startJump(2, 0);
                                if (missionId == 1)
                                {
                                    startAutoAdvance();
                                }
                            }
                            else if (lastKey == 49)
                            {
                                if (playState == 2 && player.facing == 1)
                                {
                                    startJump(1, 4);
                                }
                                else
                                {
                                    startJump(1, 3);
                                }
                                player.facing = 1;
                                if (missionId == 1)
                                {
                                    startAutoAdvance();
                                }
                            }
                            else if (lastKey == 51)
                            {
                                if (playState == 2 && player.facing == 0)
                                {
                                    startJump(3, 4);
                                }
                                else
                                {
                                    startJump(3, 3);
                                }
                                player.facing = 0;
                                if (missionId == 1)
                                {
                                    startAutoAdvance();
                                }
                            }
                            else if (lastKey == 53 || lastKey == -5)
                            {
                                if (playState == 2)
                                {
                                    playState = 13;
                                    player.setState(10);
                                    if (missionId == 6)
                                    {
                                        startAutoAdvance();
                                    }
                                }
                                else if (playState == 6)
                                {
                                    if (player.state != 11)
                                    {
                                        player.setState(11);
                                        if (missionId == 7)
                                        {
                                            startAutoAdvance();
                                        }
                                    }
                                }
                                else
                                {
                                    playState = 14;
                                    countAttack((byte) 2);
                                    if (attackCounts[2] == 1 && player.state != 9)
                                    {
                                        player.setState(7);
                                    }
                                    else if (attackCounts[2] == 2)
                                    {
                                        queuedBlade = true;
                                    }
                                    else if (attackCounts[2] == 3)
                                    {
                                        queuedStrike = true;
                                        if (missionId == 5)
                                        {
                                            startAutoAdvance();
                                        }
                                    }
                                }
                                clearHitFlags();
                            }
                        }
                    }
                    // -7 leaves the tutorial for scene 9 through the loading scene.
                    if (lastKey == -7)
                    {
                        nextScene = 9;
                        setScene(18);
                    }
                    break;
                case 8:
                case 15:
                    if (lastKey == -7)
                    {
                        stopMusic();
                        if (scene == 8)
                        {
                            nextScene = 5;
                        }
                        else if (scene == 15)
                        {
                            nextScene = 2;
                        }
                        startImage = null;
                        setScene(18);
                    }
                    break;
                case 10:
                    if (lastKey == -7)
                    {
                        if (menuDepth == 1)
                        {
                            setScene(2);
                        }
                        else
                        {
                            // From the pause menu, back returns to scene 14 directly without
                            // calling setScene.
                            pauseIndex = 0;
                            scene = 14;
                        }
                    }
                    else if (lastKey == -5 || lastKey == -6 || lastKey == 53)
                    {
                        // Toggles music. Turning it on sets musicState so render creates the track
                        // again.
                        if (musicOn == 1)
                        {
                            stopMusic();
                            musicOn = 0;
                        }
                        else if (musicOn == 0)
                        {
                            musicOn = 1;
                            musicState = 1;
                        }
                        if (musicOn == 1)
                        {
                            soundLabel = "\u5f00";
                        }
                        else
                        {
                            soundLabel = "\u5173";
                        }
                    }
                    break;
                case 11:
                    if (lastKey == -7)
                    {
                        aboutImage = null;
                        setScene(2);
                    }
                    break;
                case 14:
                    pauseIndex = cycleIndex(pauseIndex, 3);
                    if (lastKey == -5 || lastKey == -6 || lastKey == 53)
                    {
                        menuDepth = 0;
                        switch (pauseIndex)
                        {
                            // Continue returns straight to scene 3 without reloading the map, and
                            // music restarts.
                            case 0:
                                musicState = 1;
                                scene = 3;
                                break;
                            case 1:
                                setScene(4);
                                break;
                            case 2:
                                setScene(10);
                                break;
                            case 3:
                                setScene(2);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Takes an exit as if the player had reached it; since the loop overwrites targetIndex, the
     * last exit wins. In chapters 1 and 2 a living kind 12 actor must exist somewhere on the map.
     */
    public final void skipStage()
    {
        for (int i = 0; i < sceneMap.spriteCount; i++)
        {
            if (chapter == 1 || chapter == 2)
            {
                for (int j = 0; j < actors.length; j++)
                {
                    if (actors[j] != null && actors[j].hp > 0 && actors[j].kind == 12)
                    {
                        targetIndex = i;
                        exitReached = true;
                    }
                }
            }
            else if (chapter == 3 || chapter == 4)
            {
                targetIndex = i;
                exitReached = true;
            }
        }
    }
}
