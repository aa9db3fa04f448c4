/*
 * Runs four boss behaviours, picked by kind 13, 14, 15 or 16, as state machines that draw advances
 * one step per call. Moves are fixed pixel steps per call, and waits compare
 * System.currentTimeMillis with startTime, lastTime, duration or bombTimes. phase says whether the
 * boss is waiting on a timer or running an attack step, and pattern says which attack is running.
 * enterPhase2 starts phase 1 pattern 0, and resetState goes back to phase 0, which no branch in
 * draw handles. Projectiles sit in fixed-size int arrays in world positions; scene.cameraX and
 * cameraY are added to them before drawing and before hits are tested through checkCollision and
 * triggerEvent. drawBase draws the base animation and clears started once it stops.
 */
package mk.mking;

import android.graphics.Canvas;

/**
 * Boss 单位，按 type 使用不同的攻击模式。
 */
public final class BossStage extends Actor {

    // ==================== phase 的取值 ====================
    protected final int stateIdle = 0;
    protected final int stateWait = 1;
    protected final int stateAim = 2;
    protected final int stateFire = 3;
    /**
     * 0 is idle and 1 waits on a timer. 2 and 3 are attack steps whose meaning differs by kind.
     * Kind 13 has no phase 2 and goes from 1 straight to 3 after 500 ms.
     */
    protected int phase = 0;
    /**
     * Selects the attack within the current kind. Each kind's machine rewrites it when an attack
     * ends, and enterPhase2 sets it back to 0.
     */
    protected int pattern = 0;
    /**
     * Counts finished rounds. Kind 14 only clears it in enterPhase2, so it keeps rising there.
     * Kind 15 clears it at each attack change.
     */
    protected int roundCount = 0;
    /**
     * Kind 13 adds one each time the last rock slot, index 7, spawns. The rock attack ends when
     * that slot lands with the count above 4, which is the fifth wave.
     */
    protected int rockWaves = 0;
    /**
     * 落石槽：[状态, x, y, 方向, 速度, 阶段, 动画, 帧]
     */
    protected int[][] rockSlots = new int[8][8];
    /**
     * 地刺槽：[状态, x, y, 方向, 速度, 阶段, 动画, 帧, 滑行速度]
     */
    private int[][] spikeSlots = new int[20][9];
    /**
     * 冲撞结束后回到哪种攻击：0 = 地刺，1 = 落石
     */
    protected int lastAttack = 0;
    /**
     * 0 until the charge animation starts 1 s after the boss turns toward the player, then 1. It
     * stops the animation from restarting each frame and times the 1 s screen flicker.
     */
    protected int chargeStarted = 0;
    // ==================== 弹幕状态 ====================
    protected int shotCount = 0;
    /**
     * 弹幕：[x, y, 帧, dx, dy]
     */
    protected int[][] shots = new int[8][5];
    /**
     * Column indexes that match the row layout above. shotSpeed equals the 6 px per frame used for
     * the shot velocities. shotHitType is the hitType set when a shot touches the player.
     */
    protected final int shotX = 0;
    protected final int shotY = 1;
    protected final int shotFrame = 2;
    protected final int shotDx = 3;
    protected final int shotDy = 4;
    protected final int shotSpeed = 6;
    protected final int shotHitType = 2;
    // ==================== 石柱与炸弹 ====================
    protected int[] pillarX = new int[14];
    protected int[] pillarY = new int[14];
    /**
     * 炸弹：[状态, x, y]
     */
    protected int[][] bombs = new int[20][3];
    /**
     * 炸弹生成时间（毫秒）
     */
    protected long[] bombTimes = new long[20];
    /**
     * Kind 16 count of volleys in the current attack. Each attack hands over once it passes 2,
     * which is after the third volley. The fan attack aims its third volley at the player.
     */
    protected int volleyCount = 0;
    protected final int rockCount = 4;
    // ==================== 冲撞状态 ====================
    /**
     * 单发子弹位置
     */
    protected int singleShotX = 0;
    protected int singleShotY = 0;
    /**
     * 单发子弹速度分量
     */
    protected int singleShotDx = 0;
    protected int singleShotDy = 0;
    // ==================== 扇形弹 ====================
    private int fanStep = 0;
    private final int fanLaunch = 0;
    private final int fanHover = 1;
    private final int fanFire = 2;
    /**
     * Height the fan has climbed, summed from fanDy on the last shot only. At 80 px, which is 20
     * frames of 4, the shots stop to hover.
     */
    private int fanRise = 0;
    /**
     * Subtracted from every fan shot's y each frame. 4 moves the shots up while rising, and -4
     * moves them down after the hover.
     */
    private int fanDy = 0;
    /**
     * 扇形弹：[x, y, dx]
     */
    private int[][] fanShots = new int[6][3];
    // ==================== 砸地 ====================
    private int slamStep = 0;
    /**
     * Counts the three slams of one attack as 0, 1 and 2. Round 2 skips the swing and drops at x
     * 135.
     */
    private int slamRound = 0;
    // ==================== 波浪弹 ====================
    protected final int waveSize = 9;
    /**
     * 左右两列波浪弹：[状态, x, y, dx, dy]
     */
    protected int[][] waveLeft = new int[9][5];
    protected int[][] waveRight = new int[9][5];
    /**
     * Next pair to launch, one pair every 100 ms. It wraps from 8 back to 0.
     */
    protected int waveIndex = 0;
    protected final int waveActive = 0;
    protected final int waveX = 1;
    protected final int waveY = 2;
    protected final int waveDx = 3;
    protected final int waveDy = 4;

    public BossStage(TileMap worldMap) {
        super(worldMap);
    }

    /**
     * 画出当前所有弹幕
     */
    private void drawShots(Canvas graphics) {
        // Each shot is drawn with animations[4] at its world position plus the camera offset.
        // Column 2 is passed as the frame argument.
        for (int i = 0; i < shotCount; i++) {
            Animation animation = animations[4];
            int absX = shots[i][0] + scene.cameraX;
            int absY = shots[i][1] + scene.cameraY;
            animation.draw(graphics, absX, absY, shots[i][2], 0, 0);
        }
    }

    /**
     * 弹幕攻击的状态机
     */
    private void updateShots(Canvas graphics) {
        // Kind 14 cycle. Phase 1 waits 1 s from startTime and spawns shots, and phase 2 shows them
        // still for 1 s. Phase 3 moves them until the last one leaves, then picks the next pattern
        // and goes back to phase 1.
        if (phase == 1) {
            if (System.currentTimeMillis() - startTime > 1000L) {
                // Pattern 0 is a single shot 40 px above the boss with state 1. Patterns 1 to 3
                // set state 3 and spawn 3, 4 or 8 shots around the boss; the 8-shot ring also puts
                // three below it.
                if (pattern == 0) {
                    state = 1;
                    shotCount = 1;
                    shots[0][0] = x;
                    shots[0][1] = y - 40;
                } else {
                    state = 3;
                    if (pattern == 1) {
                        shotCount = 3;
                        shots[0][0] = x - 25;
                        shots[0][1] = y - 45;
                        shots[1][0] = x;
                        shots[1][1] = y - 60;
                        shots[2][0] = x + 25;
                        shots[2][1] = y - 45;
                    } else if (pattern == 2) {
                        shotCount = 4;
                        shots[0][0] = x - 45;
                        shots[0][1] = y - 20;
                        shots[1][0] = x - 25;
                        shots[1][1] = y - 45;
                        shots[2][0] = x + 25;
                        shots[2][1] = y - 45;
                        shots[3][0] = x + 45;
                        shots[3][1] = y - 20;
                    } else if (pattern == 3) {
                        shotCount = 8;
                        shots[0][0] = x - 45;
                        shots[0][1] = y - 20;
                        shots[1][0] = x - 25;
                        shots[1][1] = y - 45;
                        shots[2][0] = x;
                        shots[2][1] = y - 60;
                        shots[3][0] = x + 25;
                        shots[3][1] = y - 45;
                        shots[4][0] = x + 45;
                        shots[4][1] = y - 20;
                        shots[5][0] = x + 30;
                        shots[5][1] = y + 10;
                        shots[6][0] = x;
                        shots[6][1] = y + 20;
                        shots[7][0] = x - 30;
                        shots[7][1] = y + 10;
                    }
                }
                phase = 2;
                // For type 14, duration is used here as a timestamp, not as the 700 ms set in
                // configure. It times the 1 s hold before the shots move.
                duration = System.currentTimeMillis();
            }
        } else if (phase == 2) {
            drawShots(graphics);
            if (System.currentTimeMillis() - duration > 1000L) {
                phase = 3;
                if (pattern == 0) {
                    // Aimed shot: dy is fixed at 6, and dx is the horizontal gap times 6 divided
                    // by the vertical gap. For example, shot x 100, player x 160 and a y gap of
                    // 120 give 60 * 6 / 120 = 3, moving right. A zero gap counts as 1 so the
                    // division is defined. No cap applies here, so a 60 px gap over 1 px gives
                    // 360.
                    int dy = Math.abs(shots[0][1] - GameScreen.player.y);
                    if (dy == 0) {
                        dy = 1;
                    }
                    if (shots[0][0] > GameScreen.player.x) {
                        shots[0][3] = -(Math.abs(shots[0][0] - GameScreen.player.x) * 6 / dy);
                    } else {
                        shots[0][3] = Math.abs(shots[0][0] - GameScreen.player.x) * 6 / dy;
                    }
                    shots[0][4] = 6;
                } else if (pattern == 1) {
                    // Fixed velocities. Pattern 1 fans out by -1, 0 and +1 while falling 6.
                    // Pattern 2 pulls the outer pair in by 2 and the inner pair by 1 toward the
                    // centre line. Pattern 3 sends the five upper ring shots down and the three
                    // lower ones up, all at 6 px, so they cross through the boss.
                    shots[0][3] = -1;
                    shots[1][3] = 0;
                    shots[2][3] = 1;
                    for (int i = 0; i < shotCount; i++) {
                        shots[i][4] = 6;
                    }
                } else if (pattern == 2) {
                    shots[0][3] = 2;
                    shots[1][3] = 1;
                    shots[2][3] = -1;
                    shots[3][3] = -2;
                    for (int i = 0; i < shotCount; i++) {
                        shots[i][4] = 6;
                    }
                } else if (pattern == 3) {
                    shots[0][3] = 6;
                    shots[0][4] = 6;
                    shots[1][3] = 6;
                    shots[1][4] = 6;
                    shots[2][3] = 0;
                    shots[2][4] = 6;
                    shots[3][3] = -6;
                    shots[3][4] = 6;
                    shots[4][3] = -6;
                    shots[4][4] = 6;
                    shots[5][3] = -6;
                    shots[5][4] = -6;
                    shots[6][3] = 0;
                    shots[6][4] = -6;
                    shots[7][3] = 6;
                    shots[7][4] = -6;
                }
                duration = System.currentTimeMillis();
            }
        } else if (phase == 3) {
            drawShots(graphics);
            for (int i = 0; i < shotCount; i++) {
                shots[i][0] += shots[i][3];
                shots[i][1] += shots[i][4];
            }
            // The round ends on the last shot. Falling patterns end when it passes screen y 220.
            // Pattern 3 ends when index 7, which moves up, passes screen y -100.
            if (pattern != 3 && shots[shotCount - 1][1] + scene.cameraY > 220
                    || pattern == 3 && shots[shotCount - 1][1] + scene.cameraY < -100) {
                // From enterPhase2 (roundCount 0), pattern 0 repeats until roundCount reaches 4
                // and then gives pattern 1. The pattern 1 round makes it 5, which is not below 5,
                // so the next pattern comes from randomRange(1, 3). A pattern 2 round gives
                // pattern 3 while the count is below 7, and pattern 3 repeats while below 9. After
                // that every round draws at random, and pattern 0 does not come back.
                if (pattern == 0) {
                    roundCount++;
                    if (roundCount > 3) {
                        pattern = 1;
                    }
                } else if (pattern == 1) {
                    roundCount++;
                    if (roundCount < 5) {
                        pattern = 2;
                    } else {
                        pattern = GameScreen.randomRange(1, 3);
                    }
                } else if (pattern == 2) {
                    roundCount++;
                    if (roundCount < 7) {
                        pattern = 3;
                    } else {
                        pattern = GameScreen.randomRange(1, 3);
                    }
                } else if (pattern == 3) {
                    roundCount++;
                    if (roundCount < 9) {
                        pattern = 3;
                    } else {
                        pattern = GameScreen.randomRange(1, 3);
                    }
                }
                // A fresh startTime makes the next spawn wait 1 s. The idle state is 0 before the
                // single shot and 2 before a spread.
                phase = 1;
                startTime = System.currentTimeMillis();
                if (pattern == 0) {
                    state = 0;
                } else {
                    state = 2;
                }
            }
        }
        // Shots can hit while held still in phase 2 and while moving. Each row is tested with a
        // 10x10 box centred on the shot, and a hit sends the shot's x and hitDamage to
        // triggerEvent.
        if (phase == 2 || phase == 3) {
            for (int i = 0; i < shots.length; i++) {
                if (1 == checkCollision(shots[i][0] + scene.cameraX - 5, shots[i][1] + scene.cameraY - 5, 10, 10)) {
                    hitType = shotHitType;
                    triggerEvent(shots[i][0], hitDamage);
                }
            }
        }
    }

    /**
     * 在 160 到 280 之间左右巡游
     */
    private void shiftPosition() {
        // The boss may overshoot 160 or 280 by up to speed before it turns around.
        if (facing == 0) {
            x -= speed;
            if (x < 160) {
                facing = 1;
            }
        } else if (facing == 1) {
            x += speed;
            if (x > 280) {
                facing = 0;
            }
        }
    }

    @Override
    protected final void configure() {
        // Only kind 13 sets duration, and only kinds 13 and 14 set animMode and anim. Kinds 15 and
        // 16 keep their current values for those fields, and any other kind changes nothing.
        switch (kind) {
            case 13:
                animMode = 0;
                anim = 1;
                duration = 700L;
                hitType = 0;
                // drawBase draws animations[baseAnim]. Kind 13 uses index 4, and kinds 14, 15 and
                // 16 use index 0.
                baseAnim = 4;
                break;
            case 14:
                animMode = 0;
                anim = 1;
            // Type 14 has no break, so it falls through and also gets hitType 0 and baseAnim
            // 0 from this case.
            case 16:
                hitType = 0;
                baseAnim = 0;
                break;
            case 15:
                hitType = 0;
                baseAnim = 0;
                break;
            default:
                break;
        }
    }

    /**
     * 画出首领
     */
    @Override
    public final void draw(Canvas graphics) {
        // drawState runs first for every kind. The kind's machine then draws its projectiles and
        // moves the boss for the next frame.
        drawState(graphics);
        if (kind == 13) {
            // Kind 13 sets hitDamage back to 10 each frame, so the charge's 20 holds only while
            // pattern 2 runs. checkHit is called every frame.
            hitDamage = 10;
            checkHit();
            // Kind 13 patterns: 0 rocks, 1 turn toward the player, 2 charge, 3 spikes. Attacks
            // start 500 ms after enterPhase2.
            if (phase == 1) {
                if (System.currentTimeMillis() - startTime > 500L) {
                    phase = 3;
                }
            } else if (phase == 3) {
                if (pattern == 0) {
                    shiftPosition();
                    // Each free slot respawns 50 px above the boss at once, so all eight rocks fly
                    // together. Direction comes from randomRange(0, 1) and drift speed from
                    // randomRange(0, 4).
                    for (int i = 0; i < rockSlots.length; i++) {
                        if (rockSlots[i][0] == 0) {
                            rockSlots[i][1] = x;
                            rockSlots[i][2] = y - 50;
                            rockSlots[i][3] = GameScreen.randomRange(0, 1);
                            rockSlots[i][4] = GameScreen.randomRange(0, 4);
                            rockSlots[i][5] = 0;
                            rockSlots[i][0] = 1;
                            rockSlots[i][6] = 5;
                            rockSlots[i][7] = 0;
                            // Only spawns of the last slot count as a wave.
                            if (i == rockSlots.length - 1) {
                                rockWaves++;
                            }
                        }
                        if (rockSlots[i][0] == 1) {
                            Animation animation = animations[rockSlots[i][6]];
                            int absX = rockSlots[i][1] + scene.cameraX;
                            int absY = rockSlots[i][2] + scene.cameraY;
                            animation.draw(graphics, absX, absY, rockSlots[i][7], 0, facing);
                            // A rock starts 50 px above the boss and rises 3 px per frame until it
                            // is more than 100 above: 17 frames, 50 + 51 = 101. It then falls 3 px
                            // per frame to below the boss's y, about 34 frames, and switches to
                            // landing animation 6 at frame 2.
                            if (rockSlots[i][5] == 0) {
                                rockSlots[i][2] -= 3;
                                if (y - rockSlots[i][2] > 100) {
                                    rockSlots[i][5] = 1;
                                }
                            } else if (rockSlots[i][5] == 1) {
                                rockSlots[i][2] += 3;
                                if (rockSlots[i][2] > y) {
                                    rockSlots[i][6] = 6;
                                    rockSlots[i][7] = 2;
                                    animations[rockSlots[i][6]].reset();
                                    rockSlots[i][5] = 2;
                                }
                            }
                            // Horizontal drift runs during the rise and the fall and stops once
                            // the rock has landed.
                            if (rockSlots[i][5] != 2) {
                                if (rockSlots[i][3] == 0) {
                                    rockSlots[i][1] -= rockSlots[i][4];
                                } else {
                                    rockSlots[i][1] += rockSlots[i][4];
                                }
                            }
                            // Only landing rocks touch the player, in a 20x20 box above the
                            // landing point. A hit sets GameScreen.locked instead of dealing
                            // damage, and the !locked test stops later rocks from setting it
                            // again.
                            if (!GameScreen.locked && rockSlots[i][6] == 6) {
                                int hitX = rockSlots[i][1] + scene.cameraX - 10;
                                int hitY = rockSlots[i][2] + scene.cameraY - 20;
                                if (1 == checkCollision(hitX, hitY, 20, 20)) {
                                    GameScreen.locked = true;
                                }
                            }
                            // When the shared landing animation stops, the slot is freed and
                            // respawns on the next frame. The last slot's landing clears locked
                            // and, once rockWaves passes 4, hands over to the turn toward the
                            // player with lastAttack 0.
                            if (rockSlots[i][6] == 6) {
                                Animation finishAnimation = animations[rockSlots[i][6]];
                                if (!finishAnimation.playing) {
                                    rockSlots[i][0] = 0;
                                    if (i == rockSlots.length - 1) {
                                        if (GameScreen.locked) {
                                            GameScreen.locked = false;
                                        }
                                        if (rockWaves > 4) {
                                            pattern = 1;
                                            lastAttack = 0;
                                            rockWaves = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (pattern == 1) {
                    // The boss keeps pacing until it heads toward the player: moving left with the
                    // player at or left of it, or right with the player at or right of it.
                    // lastTime then starts the 1 s wind-up.
                    if (x >= GameScreen.player.x && facing == 0 || x <= GameScreen.player.x && facing == 1) {
                        lastTime = System.currentTimeMillis();
                        pattern = 2;
                        chargeStarted = 0;
                    }
                    shiftPosition();
                } else if (pattern == 2) {
                    // Damage 20 with hitType 1 applies for the whole pattern. After the 1 s
                    // wind-up, charge animation 3 plays once with stateMode 2, and the screen
                    // flickers for its first second. When isAnimPlaying(state) turns false, the
                    // boss goes idle and lastAttack picks the next attack.
                    hitDamage = 20;
                    hitType = 1;
                    if (System.currentTimeMillis() - lastTime > 1000L && chargeStarted == 0) {
                        anim = 3;
                        state = 3;
                        stateMode = 2;
                        playAnim(state);
                        chargeStarted = 1;
                        lastTime = System.currentTimeMillis();
                    }
                    if (chargeStarted == 1) {
                        if (System.currentTimeMillis() - lastTime < 1000L) {
                            GameScreen.toggleFlicker();
                        }
                    }
                    if (!isAnimPlaying(state)) {
                        state = 0;
                        anim = 0;
                        stateMode = 0;
                        if (lastAttack == 1) {
                            pattern = 0;
                        } else if (lastAttack == 0) {
                            pattern = 3;
                        }
                    }
                } else if (pattern == 3) {
                    // Damage goes back to 10 and hitType to 0. Each of the 20 slots spawns once
                    // per attack, because finished slots stay at state 4 until all of them are
                    // done.
                    hitDamage = 10;
                    hitType = 0;
                    for (int i = 0; i < spikeSlots.length; i++) {
                        // Spikes spawn like rocks, at (x, y - 50) with a random direction and
                        // throw speed. They also get a slide speed from randomRange(1, 3) for use
                        // after landing.
                        if (spikeSlots[i][0] == 0) {
                            spikeSlots[i][1] = x;
                            spikeSlots[i][2] = y - 50;
                            spikeSlots[i][3] = GameScreen.randomRange(0, 1);
                            spikeSlots[i][4] = GameScreen.randomRange(0, 4);
                            spikeSlots[i][5] = 0;
                            spikeSlots[i][0] = 1;
                            spikeSlots[i][6] = 7;
                            spikeSlots[i][7] = 0;
                            spikeSlots[i][8] = GameScreen.randomRange(1, 3);
                        }
                        if (spikeSlots[i][0] == 1 || spikeSlots[i][0] == 2 || spikeSlots[i][0] == 3) {
                            Animation animation = animations[spikeSlots[i][6]];
                            int absX = spikeSlots[i][1] + scene.cameraX;
                            int absY = spikeSlots[i][2] + scene.cameraY;
                            animation.draw(graphics, absX, absY, spikeSlots[i][7], 0, spikeSlots[i][3]);
                            // Flight uses the same 100 px rise and fall as rocks. Drift applies
                            // only while x is inside 100 to 320, and landing switches the spike to
                            // state 2.
                            if (spikeSlots[i][0] == 1) {
                                if (spikeSlots[i][5] == 0) {
                                    spikeSlots[i][2] -= 3;
                                    if (y - spikeSlots[i][2] > 100) {
                                        spikeSlots[i][5] = 1;
                                    }
                                } else if (spikeSlots[i][5] == 1) {
                                    spikeSlots[i][2] += 3;
                                    if (spikeSlots[i][2] > y) {
                                        spikeSlots[i][0] = 2;
                                        spikeSlots[i][5] = 2;
                                    }
                                }
                                if (spikeSlots[i][5] != 2) {
                                    if (spikeSlots[i][3] == 0) {
                                        if (spikeSlots[i][1] > 100) {
                                            spikeSlots[i][1] -= spikeSlots[i][4];
                                        }
                                    } else if (spikeSlots[i][1] < 320) {
                                        spikeSlots[i][1] += spikeSlots[i][4];
                                    }
                                }
                            } else if (spikeSlots[i][0] == 2) {
                                // A sliding spike moves at its slide speed and turns around after
                                // crossing 100 or 320. It can pass the edge by up to that speed.
                                if (spikeSlots[i][3] == 0) {
                                    spikeSlots[i][1] -= spikeSlots[i][8];
                                    if (spikeSlots[i][1] < 100) {
                                        spikeSlots[i][3] = 1;
                                    }
                                } else {
                                    spikeSlots[i][1] += spikeSlots[i][8];
                                    if (spikeSlots[i][1] > 320) {
                                        spikeSlots[i][3] = 0;
                                    }
                                }
                            } else if (spikeSlots[i][0] == 3) {
                                // State 3 waits for break animation 8 to stop, then parks the slot
                                // at 4.
                                Animation finishAnimation = animations[spikeSlots[i][6]];
                                if (!finishAnimation.playing) {
                                    spikeSlots[i][0] = 4;
                                }
                            }
                            // Every spike not in state 3 or 4 is tested against the player with a
                            // 10x10 box above its base, and a hit sends the boss's x to
                            // triggerEvent. This pass runs inside the outer loop, once for each
                            // active slot i.
                            for (int k = 0; k < spikeSlots.length; k++) {
                                if (spikeSlots[k][0] != 3 && spikeSlots[k][0] != 4) {
                                    int hitX = spikeSlots[k][1] + scene.cameraX;
                                    int hitY = spikeSlots[k][2] + scene.cameraY - 10;
                                    if (1 == checkCollision(hitX, hitY, 10, 10)) {
                                        hitType = 0;
                                        triggerEvent(x, hitDamage);
                                    }
                                }
                            }
                            // When all 20 slots reach 4, the boss goes back to the turn toward the
                            // player with lastAttack 1, and every slot is freed for the next spike
                            // attack.
                            boolean allFinished = true;
                            for (int k = 0; k < spikeSlots.length; k++) {
                                if (spikeSlots[k][0] != 4) {
                                    allFinished = false;
                                    break;
                                }
                            }
                            if (allFinished) {
                                pattern = 1;
                                lastAttack = 1;
                                for (int k = 0; k < spikeSlots.length; k++) {
                                    spikeSlots[k][0] = 0;
                                }
                            }
                            if (GameScreen.attackEnabled == 1 && spikeSlots[i][0] != 3 && spikeSlots[i][0] != 4) {
                                int spikeX = spikeSlots[i][1] + scene.cameraX;
                                int spikeY = spikeSlots[i][2] + scene.cameraY - 10;
                                int[] playerBox = GameScreen.player.getBounds();
                                // A spike touching the player's body while attackEnabled is 1 is
                                // destroyed and scores. A null body box never counts as a hit.
                                boolean hitPlayer = playerBox != null && GameScreen.intersects(spikeX, spikeY, 10, 10, playerBox[0] + scene.cameraX, playerBox[1] + scene.cameraY, playerBox[2], playerBox[3]);
                                if (hitPlayer) {
                                    spikeSlots[i][6] = 8;
                                    spikeSlots[i][7] = 2;
                                    GameScreen.score += GameScreen.scoreStep;
                                    animations[spikeSlots[i][6]].reset();
                                    spikeSlots[i][0] = 3;
                                }
                            }
                            // The fire box is 50x20, centred on fireX and reaching 20 px above
                            // fireY. A spike already broken by the body check this frame is
                            // skipped by the state test.
                            if (GameScreen.fireActive && spikeSlots[i][0] != 3 && spikeSlots[i][0] != 4) {
                                int spikeX = spikeSlots[i][1] + scene.cameraX;
                                int spikeY = spikeSlots[i][2] + scene.cameraY - 10;
                                int leftX = GameScreen.fireX - 25 + scene.cameraX;
                                int topY = GameScreen.fireY - 20 + scene.cameraY;
                                if (GameScreen.intersects(spikeX, spikeY, 10, 10, leftX, topY, 50, 20)) {
                                    spikeSlots[i][6] = 8;
                                    spikeSlots[i][7] = 2;
                                    GameScreen.score += GameScreen.scoreStep;
                                    animations[spikeSlots[i][6]].reset();
                                    spikeSlots[i][0] = 3;
                                }
                            }
                        }
                    }
                    // The boss keeps pacing while spikes are out.
                    shiftPosition();
                }
            }
        }
        // Kind 16 cycles single shots (0), fan (1), waves (2) and slam (3). Phase 1 waits 2 s, or
        // 1 s before the slam, then plays the matching animation and restarts startTime. Phase 2
        // times each launch, and phase 3 moves the shots.
        if (kind == 16) {
            if (phase == 1) {
                if (pattern == 0) {
                    if (System.currentTimeMillis() - startTime > 2000L) {
                        state = 1;
                        anim = 1;
                        stateMode = 0;
                        playAnim(state);
                        phase = 2;
                        startTime = System.currentTimeMillis();
                    }
                } else if (pattern == 1) {
                    if (System.currentTimeMillis() - startTime > 2000L) {
                        state = 2;
                        anim = 2;
                        stateMode = 0;
                        playAnim(state);
                        phase = 2;
                        startTime = System.currentTimeMillis();
                    }
                } else if (pattern == 2) {
                    if (System.currentTimeMillis() - startTime > 2000L) {
                        state = 3;
                        anim = 3;
                        stateMode = 0;
                        playAnim(state);
                        phase = 2;
                        startTime = System.currentTimeMillis();
                    }
                } else if (pattern == 3 && System.currentTimeMillis() - startTime > 1000L) {
                    // The slam skips phase 2 and clears its step and round before going to phase
                    // 3.
                    state = 4;
                    anim = 4;
                    stateMode = 0;
                    slamStep = 0;
                    slamRound = 0;
                    playAnim(state);
                    phase = 3;
                    startTime = System.currentTimeMillis();
                }
            } else if (phase == 2) {
                // A shot fires 2 s after phase 1 ended or after the last shot left the screen. The
                // first shot therefore comes about 4 s after phase 1 began.
                if (pattern == 0) {
                    if (System.currentTimeMillis() - startTime > 2000L) {
                        singleShotX = x - 30;
                        singleShotY = y - 45;
                        volleyCount++;
                        // Horizontal speed is the horizontal gap * 4 / the vertical gap, capped at
                        // 6. For example, x 100 to player x 150 over a y gap of 40 gives 50 * 4 /
                        // 40 = 5, and a 100 px gap gives 10, capped to 6. Vertical speed is ±4.
                        int distance = Math.abs(singleShotY - GameScreen.player.y);
                        int dy = distance == 0 ? 1 : distance;
                        int slope = Math.abs(singleShotX - GameScreen.player.x) * 4 / dy;
                        if (slope > 6) {
                            slope = 6;
                        }
                        if (singleShotX > GameScreen.player.x) {
                            singleShotDx = -slope;
                        } else {
                            singleShotDx = slope;
                        }
                        if (singleShotY > GameScreen.player.y) {
                            singleShotDy = -4;
                        } else {
                            singleShotDy = 4;
                        }
                        // If the shot's y is within 10 px of player.y - 10, dy becomes 0 and the
                        // shot flies level.
                        int deltaY = Math.abs(singleShotY - (GameScreen.player.y - 10));
                        if (deltaY < 10) {
                            singleShotDy = 0;
                        }
                        phase = 3;
                    }
                } else if (pattern == 1) {
                    // Six shots leave (x + 20, y - 40) 2 s after the wait began. Column 2 is each
                    // shot's leftward drift, 0 to 5 on the first volley and 1 to 6 after, so the
                    // fan spreads to the left as it rises.
                    if (fanStep == 0) {
                        if (System.currentTimeMillis() - startTime > 2000L) {
                            fanRise = 0;
                            for (int i = 0; i < 6; i++) {
                                fanShots[i][0] = x + 20;
                                fanShots[i][1] = y - 40;
                                if (volleyCount == 0) {
                                    fanShots[i][2] = i;
                                } else {
                                    fanShots[i][2] = i + 1;
                                }
                            }
                            fanDy = 4;
                            phase = 3;
                            volleyCount++;
                        }
                    } else if (fanStep == 1) {
                        // The risen shots hover, drawn only, for 300 ms, then turn down with fanDy
                        // -4. On the third volley each shot is aimed: beam is the horizontal gap *
                        // 4 / the vertical gap, capped at 6. It is positive when the shot is right
                        // of the player, because phase 3 subtracts it from x.
                        for (int i = 0; i < 6; i++) {
                            Animation animation = animations[6];
                            int absX = fanShots[i][0] + scene.cameraX;
                            int absY = fanShots[i][1] + scene.cameraY;
                            animation.draw(graphics, absX, absY, 0, 0, 0);
                        }
                        if (System.currentTimeMillis() - startTime > 300L) {
                            fanDy = -4;
                            if (volleyCount == 3) {
                                for (int i = 0; i < 6; i++) {
                                    int dy = Math.abs(fanShots[i][1] - GameScreen.player.y);
                                    if (dy == 0) {
                                        dy = 1;
                                    }
                                    int dx = Math.abs(fanShots[i][0] - GameScreen.player.x);
                                    int beam = dx * 4 / dy;
                                    if (beam > 6) {
                                        beam = 6;
                                    }
                                    if (fanShots[i][0] > GameScreen.player.x) {
                                        fanShots[i][2] = beam;
                                    } else {
                                        fanShots[i][2] = -beam;
                                    }
                                }
                            }
                            phase = 3;
                        }
                    }
                } else if (pattern == 2 && System.currentTimeMillis() - startTime > 300L) {
                    // Waves start 300 ms after phase 1 ends. The left column's nine velocities run
                    // from straight down, (0, 4), round through (-4, 0) to straight up, (0, -4).
                    // The right column mirrors dx.
                    waveLeft[0][3] = 0;
                    waveLeft[1][3] = -2;
                    waveLeft[2][3] = -3;
                    waveLeft[3][3] = -4;
                    waveLeft[4][3] = -4;
                    waveLeft[5][3] = -4;
                    waveLeft[6][3] = -3;
                    waveLeft[7][3] = -2;
                    waveLeft[8][3] = 0;
                    waveLeft[0][4] = 4;
                    waveLeft[1][4] = 4;
                    waveLeft[2][4] = 3;
                    waveLeft[3][4] = 2;
                    waveLeft[4][4] = 0;
                    waveLeft[5][4] = -2;
                    waveLeft[6][4] = -3;
                    waveLeft[7][4] = -4;
                    waveLeft[8][4] = -4;
                    for (int i = 0; i < waveSize; i++) {
                        waveLeft[i][0] = waveRight[i][0] = 0;
                        waveLeft[i][1] = waveRight[i][1] = x;
                        waveLeft[i][2] = waveRight[i][2] = y - 90;
                        waveRight[i][3] = -waveLeft[i][3];
                        waveRight[i][4] = waveLeft[i][4];
                    }
                    // Every pair starts unlaunched, and phase 3 launches them in order.
                    waveIndex = 0;
                    phase = 3;
                    volleyCount++;
                    startTime = System.currentTimeMillis();
                }
            } else if (phase == 3) {
                // The single shot is drawn, tested with a 6x6 box for 20 damage, then moved. It
                // ends once it leaves the 240x320 screen area. After the third shot the fan
                // follows; otherwise phase 2 waits 2 s for the next shot.
                if (pattern == 0) {
                    Animation animation = animations[6];
                    int absX = singleShotX + scene.cameraX;
                    int absY = singleShotY + scene.cameraY;
                    animation.draw(graphics, absX, absY, 0, 0, 0);
                    int hitX = singleShotX + scene.cameraX - 3;
                    int hitY = singleShotY + scene.cameraY - 3;
                    if (1 == checkCollision(hitX, hitY, 6, 6)) {
                        hitType = 1;
                        triggerEvent(singleShotX, 20);
                    }
                    singleShotX += singleShotDx;
                    singleShotY += singleShotDy;
                    if (singleShotX + scene.cameraX < 0 || singleShotX + scene.cameraX > 240 || singleShotY + scene.cameraY < 0 || singleShotY + scene.cameraY > 320) {
                        if (volleyCount > 2) {
                            volleyCount = 0;
                            pattern = 1;
                            fanStep = 0;
                            state = 0;
                            anim = 0;
                            stateMode = 0;
                            phase = 1;
                        } else {
                            phase = 2;
                        }
                        startTime = System.currentTimeMillis();
                    }
                } else if (pattern == 1) {
                    // Fan shots move by -dx and -fanDy each frame and hurt for 20 in a 6x6 box.
                    // While rising, the last shot's climb is added to fanRise. At 80 px the fan
                    // stops to hover in phase 2 with fanStep 1.
                    for (int i = 0; i < 6; i++) {
                        Animation animation = animations[6];
                        int absX = fanShots[i][0] + scene.cameraX;
                        int absY = fanShots[i][1] + scene.cameraY;
                        animation.draw(graphics, absX, absY, 0, 0, 0);
                        int hitX = fanShots[i][0] + scene.cameraX - 3;
                        int hitY = fanShots[i][1] + scene.cameraY - 3;
                        if (1 == checkCollision(hitX, hitY, 6, 6)) {
                            hitType = 1;
                            triggerEvent(fanShots[i][0], 20);
                        }
                        fanShots[i][0] -= fanShots[i][2];
                        fanShots[i][1] -= fanDy;
                        if (fanStep == 0 && i == 5) {
                            fanRise += fanDy;
                            if (fanRise >= 80) {
                                phase = 2;
                                startTime = System.currentTimeMillis();
                                fanStep = 1;
                            }
                        }
                        // This is checked per shot inside the loop, so the first shot to pass
                        // screen y 320 ends the volley. The remaining shots are still moved in
                        // this frame, but leave the phase that shot set.
                        if (phase == 3 && fanShots[i][1] + scene.cameraY > 320) {
                            fanStep = 0;
                            // After the third volley the waves follow. Otherwise phase 2, with
                            // fanStep back at 0, waits 2 s for another launch.
                            if (volleyCount > 2) {
                                volleyCount = 0;
                                pattern = 2;
                                phase = 1;
                                state = 0;
                                anim = 0;
                                stateMode = 0;
                            } else {
                                phase = 2;
                            }
                            startTime = System.currentTimeMillis();
                        }
                    }
                } else if (pattern == 2) {
                    // Every 100 ms the pair at waveIndex is launched if it has not been yet. Once
                    // all nine are live, the wrapped index finds pair 0 already launched and does
                    // nothing.
                    if (System.currentTimeMillis() - startTime > 100L) {
                        if (waveLeft[waveIndex][0] == 0) {
                            waveLeft[waveIndex][0] = 1;
                            waveRight[waveIndex][0] = 1;
                            waveIndex++;
                            if (waveIndex > 8) {
                                waveIndex = 0;
                            }
                        }
                        startTime = System.currentTimeMillis();
                    }
                    // Launched pairs are drawn, moved, then tested with 6x6 boxes for 20 damage
                    // each.
                    for (int i = 0; i < waveSize; i++) {
                        if (waveLeft[i][0] == 1) {
                            Animation animation = animations[6];
                            animation.draw(graphics, waveLeft[i][1] + scene.cameraX, waveLeft[i][2] + scene.cameraY, 0, 0, 0);
                            animation.draw(graphics, waveRight[i][1] + scene.cameraX, waveRight[i][2] + scene.cameraY, 0, 0, 0);
                            waveLeft[i][1] += waveLeft[i][3];
                            waveLeft[i][2] += waveLeft[i][4];
                            waveRight[i][1] += waveRight[i][3];
                            waveRight[i][2] += waveRight[i][4];
                            int hitAX = waveLeft[i][1] + scene.cameraX - 3;
                            int hitAY = waveLeft[i][2] + scene.cameraY - 3;
                            if (1 == checkCollision(hitAX, hitAY, 6, 6)) {
                                hitType = 1;
                                triggerEvent(waveLeft[i][1], 20);
                            }
                            int hitBX = waveRight[i][1] + scene.cameraX - 3;
                            int hitBY = waveRight[i][2] + scene.cameraY - 3;
                            if (1 == checkCollision(hitBX, hitBY, 6, 6)) {
                                hitType = 1;
                                triggerEvent(waveRight[i][1], 20);
                            }
                        }
                    }
                    // The attack ends when the right column's last pair, which moves straight up,
                    // is more than 50 px above the screen top. The slam then follows after a 1 s
                    // wait.
                    if (waveRight[8][2] + scene.cameraY < -50) {
                        volleyCount = 0;
                        pattern = 3;
                        phase = 1;
                        state = 0;
                        anim = 0;
                        stateMode = 0;
                        startTime = System.currentTimeMillis();
                    }
                } else if (pattern == 3) {
                    // The boss rises 2 px per frame in round 0 and 6 px in later rounds until it
                    // is above screen y 40. Round 2 skips the sideways swing.
                    if (slamStep == 0) {
                        if (slamRound == 0) {
                            y -= 2;
                        } else {
                            y -= 6;
                        }
                        if (y + scene.cameraY < 40) {
                            if (slamRound == 2) {
                                slamStep = 2;
                            } else {
                                slamStep = 1;
                            }
                        }
                    } else if (slamStep == 1) {
                        // Round 0 swings left until the boss is at or left of the player and
                        // within 10 px of the left screen edge. Round 1 swings right until it is
                        // at or right of the player and at screen x 200 or more.
                        if (slamRound == 0) {
                            boolean reachLeft = x <= GameScreen.player.x && x + scene.cameraX <= 10;
                            if (reachLeft) {
                                slamStep = 2;
                            } else {
                                x -= 2;
                            }
                        } else if (slamRound == 1) {
                            boolean reachRight = x >= GameScreen.player.x && x + scene.cameraX >= 200;
                            if (reachRight) {
                                slamStep = 2;
                            } else {
                                x += 2;
                            }
                        }
                    } else if (slamStep == 2) {
                        // Round 2 steps 4 px toward x 135 and clamps to it. At x 137 one step
                        // gives 133, clamped to 135. At x 139 the step lands on 135 without
                        // clamping, so the next frame adds 4 to reach 139 and clamps back, then
                        // drops.
                        if (slamRound == 2) {
                            if (x > 135) {
                                x -= 4;
                                if (x < 135) {
                                    x = 135;
                                    slamStep = 4;
                                }
                            } else {
                                x += 4;
                                if (x > 135) {
                                    x = 135;
                                    slamStep = 4;
                                }
                            }
                        } else {
                            // Rounds 0 and 1 move back toward the player 2 px per frame and stop
                            // within 10 px. Step 3 then holds for 1 s before the drop.
                            if (slamRound == 0) {
                                x += 2;
                            } else {
                                x -= 2;
                            }
                            if (Math.abs(x - GameScreen.player.x) < 10) {
                                slamStep = 3;
                                startTime = System.currentTimeMillis();
                            }
                        }
                    } else if (slamStep == 3) {
                        if (System.currentTimeMillis() - startTime > 1000L) {
                            slamStep = 4;
                        }
                    } else if (slamStep == 4) {
                        // The boss drops 10 px per frame, clamped to y 222, and then plays impact
                        // animation 5 once.
                        y += 10;
                        if (y > 222) {
                            y = 222;
                            state = 5;
                            anim = 5;
                            stateMode = 2;
                            playAnim(state);
                            slamStep = 5;
                        }
                    } else if (slamStep == 5) {
                        // While the impact plays, the screen flickers and checkHit runs each
                        // frame. When it ends, flickerOffset is zeroed and the next round starts
                        // at step 0. After round 2 the boss goes back to phase 1 and the single
                        // shots.
                        GameScreen.toggleFlicker();
                        checkHit();
                        if (!isAnimPlaying(state)) {
                            state = 0;
                            anim = 0;
                            playAnim(state);
                            GameScreen.flickerOffset = 0;
                            if (slamRound == 0) {
                                slamRound = 1;
                            } else if (slamRound == 1) {
                                slamRound = 2;
                            } else if (slamRound == 2) {
                                phase = 1;
                                pattern = 0;
                                volleyCount = 0;
                                startTime = System.currentTimeMillis();
                                slamRound = 0;
                                pattern = 0;
                            }
                            slamStep = 0;
                        }
                    }
                }
            }
        }
        // Kind 15 cycles three stomps that raise pillars (0, then 1), a dash (2) and a bomb run
        // (3). hitDamage is set to 10 each frame for checkHit.
        if (kind == 15) {
            hitDamage = 10;
            checkHit();
            if (phase == 1) {
                if (pattern == 0) {
                    // Each stomp waits 500 ms, then plays animation 1 once in phase 2. On the
                    // third stomp, with roundCount 3, the pillar positions are filled.
                    if (System.currentTimeMillis() - startTime > 500L) {
                        roundCount++;
                        if (roundCount >= 3) {
                            // For i below 11, x = 50 + 30 * i at the boss's y, running 50, 80 up
                            // to 350. Indexes 11 to 13 sit at 128, 193 and 255, 46 px higher.
                            for (int i = 0; i < pillarX.length; i++) {
                                if (i < 11) {
                                    pillarX[i] = i * 30 + 50;
                                    pillarY[i] = y;
                                } else {
                                    if (i == 11) {
                                        pillarX[i] = 128;
                                    } else if (i == 12) {
                                        pillarX[i] = 193;
                                    } else if (i == 13) {
                                        pillarX[i] = 255;
                                    }
                                    pillarY[i] = y - 46;
                                }
                            }
                        }
                        state = 1;
                        anim = 1;
                        stateMode = 2;
                        playAnim(state);
                        phase = 2;
                    }
                } else if (pattern == 2) {
                    if (System.currentTimeMillis() - startTime > 2000L) {
                        state = 3;
                        anim = 3;
                        stateMode = 0;
                        playAnim(state);
                        phase = 2;
                    }
                } else if (pattern == 3 && System.currentTimeMillis() - startTime > 2000L) {
                    state = 4;
                    anim = 4;
                    stateMode = 0;
                    playAnim(state);
                    phase = 2;
                    lastTime = System.currentTimeMillis();
                }
            } else if (phase == 2) {
                if (pattern == 0) {
                    // When the stomp animation ends, the third stomp starts the pillars. Pattern 1
                    // stays in phase 2 and resets shared animation 2, whose playing flag then
                    // times the pillars. Otherwise phase 1 waits for the next stomp.
                    if (!isStatePlaying()) {
                        if (roundCount >= 3) {
                            roundCount = 0;
                            pattern = 1;
                            lastTime = System.currentTimeMillis();
                            animations[2].reset();
                        } else {
                            phase = 1;
                            startTime = System.currentTimeMillis();
                        }
                        state = 0;
                        anim = 0;
                        stateMode = 0;
                    }
                } else {
                    if (pattern == 1) {
                        // The screen flickers for the first 800 ms. Each pillar is drawn with
                        // animation 2 and hurts for 15 in a 20x30 box above its base. When
                        // animation 2 stops, the dash starts after a 2 s wait.
                        if (System.currentTimeMillis() - lastTime < 800L) {
                            GameScreen.toggleFlicker();
                        }
                        for (int i = 0; i < pillarX.length; i++) {
                            Animation animation = animations[2];
                            int absX = pillarX[i] + scene.cameraX;
                            int absY = pillarY[i] + scene.cameraY;
                            animation.draw(graphics, absX, absY, 2, 0, 0);
                            int hitX = pillarX[i] + scene.cameraX - 10;
                            int hitY = pillarY[i] + scene.cameraY - 30;
                            if (1 == checkCollision(hitX, hitY, 20, 30)) {
                                hitType = 1;
                                triggerEvent(pillarX[i], 15);
                            }
                        }
                        if (!animations[2].playing) {
                            GameScreen.flickerOffset = 0;
                            pattern = 2;
                            roundCount = 0;
                            phase = 1;
                            startTime = System.currentTimeMillis();
                        }
                        // Returning here keeps the pattern 2 branch below from moving the boss in
                        // the frame the pillars end.
                        return;
                    }
                    if (pattern == 2) {
                        // The dash runs 6 px per frame between x 50 and 320. Each turn at the
                        // right end counts a lap, and after three laps the bomb run follows a 2 s
                        // wait.
                        if (facing == 0) {
                            x -= 6;
                            if (x <= 50) {
                                facing = 1;
                            }
                        } else if (facing == 1) {
                            x += 6;
                            if (x >= 320) {
                                facing = 0;
                                roundCount++;
                                if (roundCount >= 3) {
                                    pattern = 3;
                                    roundCount = 0;
                                    state = 0;
                                    anim = 0;
                                    stateMode = 0;
                                    phase = 1;
                                    startTime = System.currentTimeMillis();
                                }
                            }
                        }
                    } else if (pattern == 3) {
                        // Bombs fall 4 px per frame until y is 190 or more and hurt for 10 with
                        // hitType 2 in a 10x10 box. They expire 4 s after spawning, also during
                        // the closing wait.
                        for (int i = 0; i < bombs.length; i++) {
                            if (bombs[i][0] == 1) {
                                Animation animation = animations[5];
                                int absX = bombs[i][1] + scene.cameraX;
                                int absY = bombs[i][2] + scene.cameraY;
                                animation.draw(graphics, absX, absY, 0, 0, 0);
                                if (bombs[i][2] < 190) {
                                    bombs[i][2] += 4;
                                }
                                int hitX = bombs[i][1] + scene.cameraX - 5;
                                int hitY = bombs[i][2] + scene.cameraY - 5;
                                if (1 == checkCollision(hitX, hitY, 10, 10)) {
                                    hitType = 2;
                                    triggerEvent(bombs[i][1], 10);
                                }
                                if (System.currentTimeMillis() - bombTimes[i] > 4000L) {
                                    bombs[i][0] = 0;
                                }
                            }
                        }
                        // The boss makes two laps at 4 px per frame. Each turn at the right end
                        // restarts startTime, so the closing 3 s wait counts from the second turn.
                        if (roundCount < 2) {
                            if (facing == 0) {
                                x -= 4;
                                if (x <= 50) {
                                    facing = 1;
                                }
                            } else if (facing == 1) {
                                x += 4;
                                if (x >= 320) {
                                    facing = 0;
                                    roundCount++;
                                    startTime = System.currentTimeMillis();
                                }
                            }
                            // Every 800 ms one bomb goes into the first free slot, 50 px ahead of
                            // the boss in its direction and 40 px above it. If all 20 are live
                            // none is added, but lastTime still restarts.
                            if (System.currentTimeMillis() - lastTime > 800L) {
                                int i = 0;
                                while (i < bombs.length) {
                                    if (bombs[i][0] != 0) {
                                        i++;
                                        continue;
                                    }
                                    if (facing == 0) {
                                        bombs[i][1] = x - 50;
                                    } else {
                                        bombs[i][1] = x + 50;
                                    }
                                    bombs[i][2] = y - 40;
                                    bombs[i][0] = 1;
                                    bombTimes[i] = System.currentTimeMillis();
                                    break;
                                }
                                lastTime = System.currentTimeMillis();
                            }
                        } else if (System.currentTimeMillis() - startTime > 3000L) {
                            pattern = 0;
                            roundCount = 0;
                            state = 0;
                            anim = 0;
                            stateMode = 0;
                            phase = 1;
                            startTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        } else if (kind == 14) {
            updateShots(graphics);
        }
    }

    /**
     * 重置Boss状态。
     */
    public final void resetState() {
        // Phase 0 matches no branch in draw or updateShots, so the boss stands still until
        // enterPhase2. Pattern, counters and projectile arrays keep their values.
        phase = 0;
        state = 0;
        anim = 0;
    }

    /**
     * 画出Boss动画。
     */
    @Override
    public final void drawBase(Canvas graphics) {
        // Draws baseAnim at the boss position with its facing, passing 2 as the frame argument.
        Animation animation = animations[baseAnim];
        int absX = x + scene.cameraX;
        int absY = y + scene.cameraY;
        animation.draw(graphics, absX, absY, 2, 0, facing);
        // Kind 13 clears locked on every call. In the rock pattern it also switches every spike
        // slot to break animation 8 at frame 2 and resets that animation.
        if (kind == 13) {
            if (GameScreen.locked) {
                GameScreen.locked = false;
            }
            if (pattern == 0) {
                for (int i = 0; i < spikeSlots.length; i++) {
                    spikeSlots[i][6] = 8;
                    spikeSlots[i][7] = 2;
                    animations[spikeSlots[i][6]].reset();
                }
            }
        }
        // When the baseAnim animation stops, started is cleared. Type 13 also sets bossPending,
        // and any type other than 14, 15 and 16 is marked finished.
        if (!isAnimPlaying(baseAnim)) {
            started = false;
            if (kind == 13) {
                GameScreen.bossPending = true;
            }
            if (kind != 14 && kind != 15 && kind != 16) {
                finished = true;
            }
        }
    }

    /**
     * 进入等待阶段，从第一种攻击开始。
     */
    public final void enterPhase2() {
        // Phase 1 with pattern 0 is the starting point for every boss type. startTime times its
        // first wait.
        phase = 1;
        pattern = 0;
        // Only these four fields are set; volleyCount, the fan and slam steps and the slot arrays
        // keep their current values.
        roundCount = 0;
        startTime = System.currentTimeMillis();
    }
}
