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
     * 0 is idle. Types 14 to 16 cycle through 1 wait, 2 aim and 3 fire. Type 13 goes from 1
     * straight to 3.
     */
    protected int phase = 0;
    /**
     * The attack in use. Its meaning depends on type.
     */
    protected int pattern = 0;
    /**
     * A per-type counter of volleys, sweeps or rounds that decides when the pattern changes.
     */
    protected int roundCount = 0;
    /**
     * Counts rock refills. More than 4 ends the rock attack.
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
     * 0 while waiting to charge, 1 once the charge animation has started.
     */
    protected int chargeStarted = 0;
    // ==================== 弹幕状态 ====================
    protected int shotCount = 0;
    /**
     * 弹幕：[x, y, 帧, dx, dy]
     */
    protected int[][] shots = new int[8][5];
    /**
     * Column indexes into shots, matching the layout above.
     */
    protected final int shotX = 0;
    protected final int shotY = 1;
    protected final int shotFrame = 2;
    protected final int shotDx = 3;
    protected final int shotDy = 4;
    /**
     * The same speed as the literal 6 used for shot velocities.
     */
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
     * Volleys fired in the current type 16 pattern.
     */
    protected int volleyCount = 0;
    protected final int rockCount = 4;
    // ==================== 冲撞状态 ====================
    /**
     * 单发子弹位置
     */
    protected int rushTargetX = 0;
    protected int rushTargetY = 0;
    /**
     * 单发子弹速度分量
     */
    protected int rushDx = 0;
    protected int rushDy = 0;
    // ==================== 扇形弹 ====================
    private int fanStep = 0;
    private final int fanLaunch = 0;
    private final int fanHover = 1;
    private final int fanFire = 2;
    /**
     * Total climb of the current fan volley. It switches to hover at 80.
     */
    private int fanRise = 0;
    /**
     * Vertical step, subtracted from y each frame.
     */
    private int fanDy = 0;
    /**
     * 扇形弹：[x, y, dx]
     */
    private int[][] fanShots = new int[6][3];
    // ==================== 砸地 ====================
    private int slamStep = 0;
    /**
     * Which of the three slams is in progress, from 0 to 2.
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
     * The next pair of wave shots to launch.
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
        for (int i = 0; i < shotCount; i++) {
            Animation animation = unitAnimations[4];
            // Shots are stored in world coordinates and shifted by the camera only for drawing and
            // hit boxes.
            int absX = shots[i][0] + tileLayer.cameraX;
            int absY = shots[i][1] + tileLayer.cameraY;
            animation.draw(graphics, absX, absY, shots[i][2], 0, 0);
        }
    }

    /**
     * 弹幕攻击的状态机
     */
    private void updateShots(Canvas graphics) {
        // After the 1 s wait in phase 1, the shots for the current pattern are placed around the
        // boss and held still.
        if (phase == 1) {
            if (System.currentTimeMillis() - phaseStart > 1000L) {
                if (pattern == 0) {
                    animState = 1;
                    shotCount = 1;
                    shots[0][0] = entityX;
                    shots[0][1] = entityY - 40;
                } else {
                    animState = 3;
                    if (pattern == 1) {
                        shotCount = 3;
                        shots[0][0] = entityX - 25;
                        shots[0][1] = entityY - 45;
                        shots[1][0] = entityX;
                        shots[1][1] = entityY - 60;
                        shots[2][0] = entityX + 25;
                        shots[2][1] = entityY - 45;
                    } else if (pattern == 2) {
                        shotCount = 4;
                        shots[0][0] = entityX - 45;
                        shots[0][1] = entityY - 20;
                        shots[1][0] = entityX - 25;
                        shots[1][1] = entityY - 45;
                        shots[2][0] = entityX + 25;
                        shots[2][1] = entityY - 45;
                        shots[3][0] = entityX + 45;
                        shots[3][1] = entityY - 20;
                    } else if (pattern == 3) {
                        shotCount = 8;
                        shots[0][0] = entityX - 45;
                        shots[0][1] = entityY - 20;
                        shots[1][0] = entityX - 25;
                        shots[1][1] = entityY - 45;
                        shots[2][0] = entityX;
                        shots[2][1] = entityY - 60;
                        shots[3][0] = entityX + 25;
                        shots[3][1] = entityY - 45;
                        shots[4][0] = entityX + 45;
                        shots[4][1] = entityY - 20;
                        shots[5][0] = entityX + 30;
                        shots[5][1] = entityY + 10;
                        shots[6][0] = entityX;
                        shots[6][1] = entityY + 20;
                        shots[7][0] = entityX - 30;
                        shots[7][1] = entityY + 10;
                    }
                }
                phase = 2;
                // For type 14, attackRate is used here as a timestamp, not as the 700 ms set in
                // configure. It times the 1 s hold before the shots move.
                attackRate = System.currentTimeMillis();
            }
        } else if (phase == 2) {
            drawShots(graphics);
            if (System.currentTimeMillis() - attackRate > 1000L) {
                phase = 3;
                if (pattern == 0) {
                    int dy = Math.abs(shots[0][1] - World.handler.entityY);
                    // A zero vertical gap is bumped to 1 so the division below cannot throw.
                    if (dy == 0) {
                        dy = 1;
                    }
                    if (shots[0][0] > World.handler.entityX) {
                        // Aim the single shot at the player. The horizontal step is scaled so the
                        // shot covers the horizontal gap while it falls the vertical gap at 6 per
                        // frame. For example, a shot at x 100 with the player at x 160 and 120
                        // below gives 60 * 6 / 120 = 3 per frame. Integer division truncates, so
                        // small gaps give 0.
                        shots[0][3] = -(Math.abs(shots[0][0] - World.handler.entityX) * 6 / dy);
                    } else {
                        shots[0][3] = Math.abs(shots[0][0] - World.handler.entityX) * 6 / dy;
                    }
                    shots[0][4] = 6;
                } else if (pattern == 1) {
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
                attackRate = System.currentTimeMillis();
            }
        } else if (phase == 3) {
            drawShots(graphics);
            for (int i = 0; i < shotCount; i++) {
                shots[i][0] += shots[i][3];
                shots[i][1] += shots[i][4];
            }
            // A volley is over only when the last shot in the array leaves the screen. Patterns 0
            // to 2 fall, so they end below screen y 220. In pattern 3 the last shot starts below
            // the boss and moves up, so it ends above -100.
            if (pattern != 3 && shots[shotCount - 1][1] + tileLayer.cameraY > 220
                    || pattern == 3 && shots[shotCount - 1][1] + tileLayer.cameraY < -100) {
                if (pattern == 0) {
                    // roundCount is not cleared between patterns, so each threshold below counts
                    // every finished volley since enterPhase2. Once it passes the last threshold,
                    // patterns 1 to 3 are chosen at random.
                    roundCount++;
                    if (roundCount > 3) {
                        pattern = 1;
                    }
                } else if (pattern == 1) {
                    roundCount++;
                    if (roundCount < 5) {
                        pattern = 2;
                    } else {
                        pattern = World.rangeRandom(1, 3);
                    }
                } else if (pattern == 2) {
                    roundCount++;
                    if (roundCount < 7) {
                        pattern = 3;
                    } else {
                        pattern = World.rangeRandom(1, 3);
                    }
                } else if (pattern == 3) {
                    roundCount++;
                    if (roundCount < 9) {
                        pattern = 3;
                    } else {
                        pattern = World.rangeRandom(1, 3);
                    }
                }
                phase = 1;
                phaseStart = System.currentTimeMillis();
                if (pattern == 0) {
                    animState = 0;
                } else {
                    animState = 2;
                }
            }
        }
        // All 8 rows of shots are hit-tested while shots are visible, not only the first
        // shotCount. Each uses a 10 x 10 box centred on the shot.
        if (phase == 2 || phase == 3) {
            for (int i = 0; i < shots.length; i++) {
                if (1 == isTouch(shots[i][0] + tileLayer.cameraX - 5, shots[i][1] + tileLayer.cameraY - 5, 10, 10)) {
                    attackType = 2;
                    damageEntity(shots[i][0], attackDamage);
                }
            }
        }
    }

    /**
     * 在 160 到 280 之间左右巡游
     */
    private void shiftPosition() {
        // The boss may overshoot 160 or 280 by up to moveSpeed before it turns around.
        if (entityFacing == 0) {
            entityX -= moveSpeed;
            if (entityX < 160) {
                entityFacing = 1;
            }
        } else if (entityFacing == 1) {
            entityX += moveSpeed;
            if (entityX > 280) {
                entityFacing = 0;
            }
        }
    }

    @Override
    protected final void configure() {
        switch (type) {
            case 13:
                mode = 0;
                stateType = 1;
                attackRate = 700L;
                attackType = 0;
                orientType = 4;
                break;
            case 14:
                mode = 0;
                stateType = 1;
            // Type 14 has no break, so it falls through and also gets attackType 0 and orientType
            // 0 from this case.
            case 16:
                attackType = 0;
                orientType = 0;
                break;
            case 15:
                attackType = 0;
                orientType = 0;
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
        drawState(graphics);
        if (type == 13) {
            attackDamage = 10;
            aiUpdate();
            if (phase == 1) {
                if (System.currentTimeMillis() - phaseStart > 500L) {
                    phase = 3;
                }
            } else if (phase == 3) {
                if (pattern == 0) {
                    shiftPosition();
                    for (int i = 0; i < rockSlots.length; i++) {
                        if (rockSlots[i][0] == 0) {
                            rockSlots[i][1] = entityX;
                            rockSlots[i][2] = entityY - 50;
                            rockSlots[i][3] = World.rangeRandom(0, 1);
                            rockSlots[i][4] = World.rangeRandom(0, 4);
                            rockSlots[i][5] = 0;
                            rockSlots[i][0] = 1;
                            rockSlots[i][6] = 5;
                            rockSlots[i][7] = 0;
                            // A wave is counted each time the last of the 8 rock slots is
                            // refilled.
                            if (i == rockSlots.length - 1) {
                                rockWaves++;
                            }
                        }
                        if (rockSlots[i][0] == 1) {
                            Animation animation = unitAnimations[rockSlots[i][6]];
                            int absX = rockSlots[i][1] + tileLayer.cameraX;
                            int absY = rockSlots[i][2] + tileLayer.cameraY;
                            animation.draw(graphics, absX, absY, rockSlots[i][7], 0, entityFacing);
                            if (rockSlots[i][5] == 0) {
                                rockSlots[i][2] -= 3;
                                if (entityY - rockSlots[i][2] > 100) {
                                    rockSlots[i][5] = 1;
                                }
                            } else if (rockSlots[i][5] == 1) {
                                rockSlots[i][2] += 3;
                                if (rockSlots[i][2] > entityY) {
                                    rockSlots[i][6] = 6;
                                    rockSlots[i][7] = 2;
                                    // All rocks share one impact animation, so resetting it for
                                    // one impact restarts the timing for every rock already
                                    // showing the impact.
                                    unitAnimations[rockSlots[i][6]].reset();
                                    rockSlots[i][5] = 2;
                                }
                            }
                            if (rockSlots[i][5] != 2) {
                                if (rockSlots[i][3] == 0) {
                                    rockSlots[i][1] -= rockSlots[i][4];
                                } else {
                                    rockSlots[i][1] += rockSlots[i][4];
                                }
                            }
                            // An impact touching the player sets the world lock. It is released
                            // only when the last slot finishes, or in drawBase.
                            if (!World.lockState && rockSlots[i][6] == 6) {
                                int hitX = rockSlots[i][1] + tileLayer.cameraX - 10;
                                int hitY = rockSlots[i][2] + tileLayer.cameraY - 20;
                                if (1 == isTouch(hitX, hitY, 20, 20)) {
                                    World.lockState = true;
                                }
                            }
                            if (rockSlots[i][6] == 6) {
                                Animation finishAnimation = unitAnimations[rockSlots[i][6]];
                                if (!finishAnimation.playing) {
                                    rockSlots[i][0] = 0;
                                    if (i == rockSlots.length - 1) {
                                        if (World.lockState) {
                                            World.lockState = false;
                                        }
                                        // The rock attack ends only when the last slot finishes
                                        // after more than 4 waves. lastAttack 0 makes the charge
                                        // that follows lead into spikes.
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
                    // Wait until the boss faces the player (player on the side it is moving
                    // toward) before the charge wind-up.
                    if (entityX >= World.handler.entityX && entityFacing == 0 || entityX <= World.handler.entityX && entityFacing == 1) {
                        stateTime = System.currentTimeMillis();
                        pattern = 2;
                        chargeStarted = 0;
                    }
                    shiftPosition();
                } else if (pattern == 2) {
                    attackDamage = 20;
                    attackType = 1;
                    // The charge starts 1 s after the boss turns toward the player. The screen
                    // glows for the first second of the charge, and the next attack begins when
                    // the charge animation stops.
                    if (System.currentTimeMillis() - stateTime > 1000L && chargeStarted == 0) {
                        stateType = 3;
                        animState = 3;
                        frameX = 2;
                        playAnim(animState);
                        chargeStarted = 1;
                        stateTime = System.currentTimeMillis();
                    }
                    if (chargeStarted == 1) {
                        if (System.currentTimeMillis() - stateTime < 1000L) {
                            World.toggleGlow();
                        }
                    }
                    if (!isAnimPlaying(animState)) {
                        animState = 0;
                        stateType = 0;
                        frameX = 0;
                        if (lastAttack == 1) {
                            pattern = 0;
                        } else if (lastAttack == 0) {
                            pattern = 3;
                        }
                    }
                } else if (pattern == 3) {
                    attackDamage = 10;
                    attackType = 0;
                    for (int i = 0; i < spikeSlots.length; i++) {
                        // Spike slot states: 0 free, 1 thrown, 2 landed and sliding, 3 destroyed
                        // with the animation playing, 4 done. Only state 0 is refilled, so each
                        // slot throws once per round.
                        if (spikeSlots[i][0] == 0) {
                            spikeSlots[i][1] = entityX;
                            spikeSlots[i][2] = entityY - 50;
                            spikeSlots[i][3] = World.rangeRandom(0, 1);
                            spikeSlots[i][4] = World.rangeRandom(0, 4);
                            spikeSlots[i][5] = 0;
                            spikeSlots[i][0] = 1;
                            spikeSlots[i][6] = 7;
                            spikeSlots[i][7] = 0;
                            spikeSlots[i][8] = World.rangeRandom(1, 3);
                        }
                        if (spikeSlots[i][0] == 1 || spikeSlots[i][0] == 2 || spikeSlots[i][0] == 3) {
                            Animation animation = unitAnimations[spikeSlots[i][6]];
                            int absX = spikeSlots[i][1] + tileLayer.cameraX;
                            int absY = spikeSlots[i][2] + tileLayer.cameraY;
                            animation.draw(graphics, absX, absY, spikeSlots[i][7], 0, spikeSlots[i][3]);
                            if (spikeSlots[i][0] == 1) {
                                if (spikeSlots[i][5] == 0) {
                                    spikeSlots[i][2] -= 3;
                                    if (entityY - spikeSlots[i][2] > 100) {
                                        spikeSlots[i][5] = 1;
                                    }
                                } else if (spikeSlots[i][5] == 1) {
                                    spikeSlots[i][2] += 3;
                                    if (spikeSlots[i][2] > entityY) {
                                        spikeSlots[i][0] = 2;
                                        spikeSlots[i][5] = 2;
                                    }
                                }
                                if (spikeSlots[i][5] != 2) {
                                    if (spikeSlots[i][3] == 0) {
                                        // While airborne, horizontal drift stops outside 100 to
                                        // 320, so spikes land inside that band.
                                        if (spikeSlots[i][1] > 100) {
                                            spikeSlots[i][1] -= spikeSlots[i][4];
                                        }
                                    } else if (spikeSlots[i][1] < 320) {
                                        spikeSlots[i][1] += spikeSlots[i][4];
                                    }
                                }
                            } else if (spikeSlots[i][0] == 2) {
                                // Landed spikes slide at their own speed of 1 to 3 and bounce
                                // between x 100 and 320.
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
                                Animation finishAnimation = unitAnimations[spikeSlots[i][6]];
                                if (!finishAnimation.playing) {
                                    spikeSlots[i][0] = 4;
                                }
                            }
                            // Every spike that is not destroyed or done is tested against the
                            // player, using a 10 x 10 box above its base.
                            for (int k = 0; k < spikeSlots.length; k++) {
                                if (spikeSlots[k][0] != 3 && spikeSlots[k][0] != 4) {
                                    int hitX = spikeSlots[k][1] + tileLayer.cameraX;
                                    int hitY = spikeSlots[k][2] + tileLayer.cameraY - 10;
                                    if (1 == isTouch(hitX, hitY, 10, 10)) {
                                        attackType = 0;
                                        damageEntity(entityX, attackDamage);
                                    }
                                }
                            }
                            // The spike attack ends only when all 20 slots are done. The slots are
                            // then freed for the next round, and lastAttack 1 makes the following
                            // charge lead into rocks.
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
                            if (World.attackFlag == 1 && spikeSlots[i][0] != 3 && spikeSlots[i][0] != 4) {
                                int spikeX = spikeSlots[i][1] + tileLayer.cameraX;
                                int spikeY = spikeSlots[i][2] + tileLayer.cameraY - 10;
                                int[] playerBox = World.handler.bodyBounds();
                                // A spike touching the player's body while attackFlag is 1 is
                                // destroyed and scores. A null body box never counts as a hit.
                                boolean hitPlayer = playerBox != null && World.isOverlap(spikeX, spikeY, 10, 10, playerBox[0] + tileLayer.cameraX, playerBox[1] + tileLayer.cameraY, playerBox[2], playerBox[3]);
                                if (hitPlayer) {
                                    spikeSlots[i][6] = 8;
                                    spikeSlots[i][7] = 2;
                                    World.worldScore += World.worldScoreStep;
                                    unitAnimations[spikeSlots[i][6]].reset();
                                    spikeSlots[i][0] = 3;
                                }
                            }
                            if (World.attackValid && spikeSlots[i][0] != 3 && spikeSlots[i][0] != 4) {
                                int spikeX = spikeSlots[i][1] + tileLayer.cameraX;
                                int spikeY = spikeSlots[i][2] + tileLayer.cameraY - 10;
                                // The attack box is 50 wide and 20 tall, centred on attackX and
                                // ending at attackY.
                                int leftX = World.attackX - 25 + tileLayer.cameraX;
                                int topY = World.attackY - 20 + tileLayer.cameraY;
                                if (World.isOverlap(spikeX, spikeY, 10, 10, leftX, topY, 50, 20)) {
                                    spikeSlots[i][6] = 8;
                                    spikeSlots[i][7] = 2;
                                    World.worldScore += World.worldScoreStep;
                                    unitAnimations[spikeSlots[i][6]].reset();
                                    spikeSlots[i][0] = 3;
                                }
                            }
                        }
                    }
                    shiftPosition();
                }
            }
        }
        if (type == 16) {
            if (phase == 1) {
                if (pattern == 0) {
                    if (System.currentTimeMillis() - phaseStart > 2000L) {
                        animState = 1;
                        stateType = 1;
                        frameX = 0;
                        playAnim(animState);
                        phase = 2;
                        phaseStart = System.currentTimeMillis();
                    }
                } else if (pattern == 1) {
                    if (System.currentTimeMillis() - phaseStart > 2000L) {
                        animState = 2;
                        stateType = 2;
                        frameX = 0;
                        playAnim(animState);
                        phase = 2;
                        phaseStart = System.currentTimeMillis();
                    }
                } else if (pattern == 2) {
                    if (System.currentTimeMillis() - phaseStart > 2000L) {
                        animState = 3;
                        stateType = 3;
                        frameX = 0;
                        playAnim(animState);
                        phase = 2;
                        phaseStart = System.currentTimeMillis();
                    }
                } else if (pattern == 3 && System.currentTimeMillis() - phaseStart > 1000L) {
                    animState = 4;
                    stateType = 4;
                    frameX = 0;
                    slamStep = 0;
                    slamRound = 0;
                    playAnim(animState);
                    phase = 3;
                    phaseStart = System.currentTimeMillis();
                }
            } else if (phase == 2) {
                if (pattern == 0) {
                    if (System.currentTimeMillis() - phaseStart > 2000L) {
                        rushTargetX = entityX - 30;
                        rushTargetY = entityY - 45;
                        volleyCount++;
                        int distance = Math.abs(rushTargetY - World.handler.entityY);
                        int dy = distance == 0 ? 1 : distance;
                        // Horizontal speed is proportional to the gap-to-height ratio, then
                        // capped. For example, an x gap of 90 over a y gap of 30 gives 12, which
                        // is clamped to 6. Vertical speed is always plus or minus 4.
                        int slope = Math.abs(rushTargetX - World.handler.entityX) * 4 / dy;
                        if (slope > 6) {
                            slope = 6;
                        }
                        if (rushTargetX > World.handler.entityX) {
                            rushDx = -slope;
                        } else {
                            rushDx = slope;
                        }
                        if (rushTargetY > World.handler.entityY) {
                            rushDy = -4;
                        } else {
                            rushDy = 4;
                        }
                        // When the shot is within 10 of the player's y minus 10, it flies flat
                        // instead of climbing or dropping.
                        int deltaY = Math.abs(rushTargetY - (World.handler.entityY - 10));
                        if (deltaY < 10) {
                            rushDy = 0;
                        }
                        phase = 3;
                    }
                } else if (pattern == 1) {
                    if (fanStep == 0) {
                        if (System.currentTimeMillis() - phaseStart > 2000L) {
                            fanRise = 0;
                            for (int i = 0; i < 6; i++) {
                                fanShots[i][0] = entityX + 20;
                                fanShots[i][1] = entityY - 40;
                                if (volleyCount == 0) {
                                    // The first volley spreads the shots with steps 0 to 5 and
                                    // later volleys with 1 to 6, so shot 0 drifts straight only on
                                    // the first.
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
                        for (int i = 0; i < 6; i++) {
                            Animation animation = unitAnimations[6];
                            int absX = fanShots[i][0] + tileLayer.cameraX;
                            int absY = fanShots[i][1] + tileLayer.cameraY;
                            animation.draw(graphics, absX, absY, 0, 0, 0);
                        }
                        if (System.currentTimeMillis() - phaseStart > 300L) {
                            fanDy = -4;
                            if (volleyCount == 3) {
                                for (int i = 0; i < 6; i++) {
                                    int dy = Math.abs(fanShots[i][1] - World.handler.entityY);
                                    if (dy == 0) {
                                        dy = 1;
                                    }
                                    int dx = Math.abs(fanShots[i][0] - World.handler.entityX);
                                    // On the third volley each shot is re-aimed with the same
                                    // capped ratio as the single shot. A shot right of the player
                                    // gets a positive step, which moves it left because x is
                                    // subtracted.
                                    int beam = dx * 4 / dy;
                                    if (beam > 6) {
                                        beam = 6;
                                    }
                                    if (fanShots[i][0] > World.handler.entityX) {
                                        fanShots[i][2] = beam;
                                    } else {
                                        fanShots[i][2] = -beam;
                                    }
                                }
                            }
                            phase = 3;
                        }
                    }
                } else if (pattern == 2 && System.currentTimeMillis() - phaseStart > 300L) {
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
                    for (int i = 0; i < 9; i++) {
                        waveLeft[i][0] = waveRight[i][0] = 0;
                        waveLeft[i][1] = waveRight[i][1] = entityX;
                        waveLeft[i][2] = waveRight[i][2] = entityY - 90;
                        // The right column mirrors the left one's horizontal step, so each pair
                        // leaves symmetrically from 90 above the boss.
                        waveRight[i][3] = -waveLeft[i][3];
                        waveRight[i][4] = waveLeft[i][4];
                    }
                    waveIndex = 0;
                    phase = 3;
                    volleyCount++;
                    phaseStart = System.currentTimeMillis();
                }
            } else if (phase == 3) {
                if (pattern == 0) {
                    Animation animation = unitAnimations[6];
                    int absX = rushTargetX + tileLayer.cameraX;
                    int absY = rushTargetY + tileLayer.cameraY;
                    animation.draw(graphics, absX, absY, 0, 0, 0);
                    int hitX = rushTargetX + tileLayer.cameraX - 3;
                    int hitY = rushTargetY + tileLayer.cameraY - 3;
                    if (1 == isTouch(hitX, hitY, 6, 6)) {
                        attackType = 1;
                        damageEntity(rushTargetX, 20);
                    }
                    rushTargetX += rushDx;
                    rushTargetY += rushDy;
                    // The single shot is retired once it leaves the 240 x 320 screen area. After
                    // the third shot (volleyCount above 2) the boss moves on to the fan attack,
                    // and otherwise it fires again from phase 2.
                    if (rushTargetX + tileLayer.cameraX < 0 || rushTargetX + tileLayer.cameraX > 240 || rushTargetY + tileLayer.cameraY < 0 || rushTargetY + tileLayer.cameraY > 320) {
                        if (volleyCount > 2) {
                            volleyCount = 0;
                            pattern = 1;
                            fanStep = 0;
                            animState = 0;
                            stateType = 0;
                            frameX = 0;
                            phase = 1;
                        } else {
                            phase = 2;
                        }
                        phaseStart = System.currentTimeMillis();
                    }
                } else if (pattern == 1) {
                    for (int i = 0; i < 6; i++) {
                        Animation animation = unitAnimations[6];
                        int absX = fanShots[i][0] + tileLayer.cameraX;
                        int absY = fanShots[i][1] + tileLayer.cameraY;
                        animation.draw(graphics, absX, absY, 0, 0, 0);
                        int hitX = fanShots[i][0] + tileLayer.cameraX - 3;
                        int hitY = fanShots[i][1] + tileLayer.cameraY - 3;
                        if (1 == isTouch(hitX, hitY, 6, 6)) {
                            attackType = 1;
                            damageEntity(fanShots[i][0], 20);
                        }
                        // x and y are subtracted, so a positive column 2 moves a shot left and a
                        // positive fanDy moves it up. fanDy is 4 while rising and -4 when
                        // dropping.
                        fanShots[i][0] -= fanShots[i][2];
                        fanShots[i][1] -= fanDy;
                        // The climb is counted once per frame, on the last shot only. At 4 per
                        // frame, 80 is reached after 20 frames, and then the shots hover for 300
                        // ms.
                        if (fanStep == 0 && i == 5) {
                            fanRise += fanDy;
                            if (fanRise >= 80) {
                                phase = 2;
                                phaseStart = System.currentTimeMillis();
                                fanStep = 1;
                            }
                        }
                        // This is checked per shot inside the loop, so the first shot to pass
                        // screen y 320 ends the volley. The remaining shots are still moved in
                        // this frame.
                        if (fanShots[i][1] + tileLayer.cameraY > 320) {
                            fanStep = 0;
                            if (volleyCount > 2) {
                                volleyCount = 0;
                                pattern = 2;
                                phase = 1;
                                animState = 0;
                                stateType = 0;
                                frameX = 0;
                            } else {
                                phase = 2;
                            }
                            phaseStart = System.currentTimeMillis();
                        }
                    }
                } else if (pattern == 2) {
                    if (System.currentTimeMillis() - phaseStart > 100L) {
                        // One pair is launched every 100 ms. The index wraps after 8, but a pair
                        // that is already active is never relaunched, so each pair fires once per
                        // volley.
                        if (waveLeft[waveIndex][0] == 0) {
                            waveLeft[waveIndex][0] = 1;
                            waveRight[waveIndex][0] = 1;
                            waveIndex++;
                            if (waveIndex > 8) {
                                waveIndex = 0;
                            }
                        }
                        phaseStart = System.currentTimeMillis();
                    }
                    for (int i = 0; i < 9; i++) {
                        if (waveLeft[i][0] == 1) {
                            Animation animation = unitAnimations[6];
                            int aXOffset = waveLeft[i][1] + tileLayer.cameraX;
                            int aY = waveLeft[i][2];
                            animation.draw(graphics, aXOffset, aY + tileLayer.cameraY, 0, 0, 0);
                            Animation second = unitAnimations[6];
                            int bXOffset = waveRight[i][1] + tileLayer.cameraX;
                            int bY = waveRight[i][2];
                            second.draw(graphics, bXOffset, bY + tileLayer.cameraY, 0, 0, 0);
                            waveLeft[i][1] += waveLeft[i][3];
                            waveLeft[i][2] += waveLeft[i][4];
                            waveRight[i][1] += waveRight[i][3];
                            waveRight[i][2] += waveRight[i][4];
                            int hitAX = waveLeft[i][1] + tileLayer.cameraX - 3;
                            int hitAY = waveLeft[i][2] + tileLayer.cameraY - 3;
                            if (1 == isTouch(hitAX, hitAY, 6, 6)) {
                                attackType = 1;
                                damageEntity(waveLeft[i][1], 20);
                            }
                            int hitBX = waveRight[i][1] + tileLayer.cameraX - 3;
                            int hitBY = waveRight[i][2] + tileLayer.cameraY - 3;
                            if (1 == isTouch(hitBX, hitBY, 6, 6)) {
                                attackType = 1;
                                damageEntity(waveRight[i][1], 20);
                            }
                        }
                    }
                    // Row 8 launches last, so the wave attack ends only when that right shot rises
                    // above screen y -50.
                    if (waveRight[8][2] + tileLayer.cameraY < -50) {
                        volleyCount = 0;
                        pattern = 3;
                        phase = 1;
                        animState = 0;
                        stateType = 0;
                        frameX = 0;
                        phaseStart = System.currentTimeMillis();
                    }
                } else if (pattern == 3) {
                    if (slamStep == 0) {
                        if (slamRound == 0) {
                            entityY -= 2;
                        } else {
                            entityY -= 6;
                        }
                        // The boss rises until its screen y is under 40, at 2 per frame on the
                        // first slam and 6 later. The third slam skips tracking and goes straight
                        // to centring.
                        if (entityY + tileLayer.cameraY < 40) {
                            if (slamRound == 2) {
                                slamStep = 2;
                            } else {
                                slamStep = 1;
                            }
                        }
                    } else if (slamStep == 1) {
                        if (slamRound == 0) {
                            // The first slam drifts left until it is both at or left of the player
                            // and at screen x 10 or less. Only then does it turn back toward the
                            // player.
                            boolean reachLeft = entityX <= World.handler.entityX && entityX + tileLayer.cameraX <= 10;
                            if (reachLeft) {
                                slamStep = 2;
                            } else {
                                entityX -= 2;
                            }
                        } else if (slamRound == 1) {
                            boolean reachRight = entityX >= World.handler.entityX && entityX + tileLayer.cameraX >= 200;
                            if (reachRight) {
                                slamStep = 2;
                            } else {
                                entityX += 2;
                            }
                        }
                    } else if (slamStep == 2) {
                        if (slamRound == 2) {
                            // The boss moves 4 per frame toward x 135 and is snapped to exactly
                            // 135 when it passes it. Starting exactly at 135 also works: it steps
                            // to 139 and is snapped back.
                            if (entityX > 135) {
                                entityX -= 4;
                                if (entityX < 135) {
                                    entityX = 135;
                                    slamStep = 4;
                                }
                            } else {
                                entityX += 4;
                                if (entityX > 135) {
                                    entityX = 135;
                                    slamStep = 4;
                                }
                            }
                        } else {
                            if (slamRound == 0) {
                                entityX += 2;
                            } else {
                                entityX -= 2;
                            }
                            // The slam starts once the boss is within 10 of the player's x. It
                            // then hangs for 1 s before dropping.
                            int range = Math.abs(entityX - World.handler.entityX);
                            if (range < 10) {
                                slamStep = 3;
                                phaseStart = System.currentTimeMillis();
                            }
                        }
                    } else if (slamStep == 3) {
                        if (System.currentTimeMillis() - phaseStart > 1000L) {
                            slamStep = 4;
                        }
                    } else if (slamStep == 4) {
                        entityY += 10;
                        // The drop is 10 per frame and clamps to ground y 222 before the landing
                        // animation plays.
                        if (entityY > 222) {
                            entityY = 222;
                            animState = 5;
                            stateType = 5;
                            frameX = 2;
                            playAnim(animState);
                            slamStep = 5;
                        }
                    } else if (slamStep == 5) {
                        World.toggleGlow();
                        aiUpdate();
                        if (!isAnimPlaying(animState)) {
                            animState = 0;
                            stateType = 0;
                            playAnim(animState);
                            World.milestoneGlow = 0;
                            // Slam rounds go 0, 1, 2. After the third slam the boss returns to the
                            // single shot in phase 1. slamStep resets to 0 in every case.
                            if (slamRound == 0) {
                                slamRound = 1;
                            } else if (slamRound == 1) {
                                slamRound = 2;
                            } else if (slamRound == 2) {
                                phase = 1;
                                pattern = 0;
                                volleyCount = 0;
                                phaseStart = System.currentTimeMillis();
                                slamRound = 0;
                                pattern = 0;
                            }
                            slamStep = 0;
                        }
                    }
                }
            }
        }
        if (type == 15) {
            attackDamage = 10;
            aiUpdate();
            if (phase == 1) {
                if (pattern == 0) {
                    if (System.currentTimeMillis() - phaseStart > 500L) {
                        roundCount++;
                        if (roundCount >= 3) {
                            // The pillars are laid out on the third round. Eleven ground pillars
                            // stand at x 50, 80, up to 350, and three raised ones stand 46 higher
                            // at x 128, 193 and 255.
                            for (int i = 0; i < pillarX.length; i++) {
                                if (i < 11) {
                                    pillarX[i] = i * 30 + 50;
                                    pillarY[i] = entityY;
                                } else {
                                    if (i == 11) {
                                        pillarX[i] = 128;
                                    } else if (i == 12) {
                                        pillarX[i] = 193;
                                    } else if (i == 13) {
                                        pillarX[i] = 255;
                                    }
                                    pillarY[i] = entityY - 46;
                                }
                            }
                        }
                        animState = 1;
                        stateType = 1;
                        frameX = 2;
                        playAnim(animState);
                        phase = 2;
                    }
                } else if (pattern == 2) {
                    if (System.currentTimeMillis() - phaseStart > 2000L) {
                        animState = 3;
                        stateType = 3;
                        frameX = 0;
                        playAnim(animState);
                        phase = 2;
                    }
                } else if (pattern == 3 && System.currentTimeMillis() - phaseStart > 2000L) {
                    animState = 4;
                    stateType = 4;
                    frameX = 0;
                    playAnim(animState);
                    phase = 2;
                    stateTime = System.currentTimeMillis();
                }
            } else if (phase == 2) {
                if (pattern == 0) {
                    if (!isBusy()) {
                        // Three attack animations play before the pillars. Each one waits until
                        // the boss is no longer busy.
                        if (roundCount >= 3) {
                            roundCount = 0;
                            pattern = 1;
                            stateTime = System.currentTimeMillis();
                            unitAnimations[2].reset();
                        } else {
                            phase = 1;
                            phaseStart = System.currentTimeMillis();
                        }
                        animState = 0;
                        stateType = 0;
                        frameX = 0;
                    }
                } else {
                    if (pattern == 1) {
                        if (System.currentTimeMillis() - stateTime < 800L) {
                            World.toggleGlow();
                        }
                        for (int i = 0; i < pillarX.length; i++) {
                            Animation animation = unitAnimations[2];
                            int absX = pillarX[i] + tileLayer.cameraX;
                            int absY = pillarY[i] + tileLayer.cameraY;
                            animation.draw(graphics, absX, absY, 2, 0, 0);
                            int hitX = pillarX[i] + tileLayer.cameraX - 10;
                            int hitY = pillarY[i] + tileLayer.cameraY - 30;
                            // Each pillar hurts for 15 through a 20 x 30 box rising from its base.
                            if (1 == isTouch(hitX, hitY, 20, 30)) {
                                attackType = 1;
                                damageEntity(pillarX[i], 15);
                            }
                        }
                        // All pillars share animation 2, so the pillar attack ends when that
                        // single animation stops. The glow is also cleared at that point.
                        if (!unitAnimations[2].playing) {
                            World.milestoneGlow = 0;
                            pattern = 2;
                            roundCount = 0;
                            phase = 1;
                            phaseStart = System.currentTimeMillis();
                        }
                        // Return here so the rest of the pattern handling does not run on the same
                        // frame.
                        return;
                    }
                    if (pattern == 2) {
                        if (entityFacing == 0) {
                            entityX -= 6;
                            if (entityX <= 50) {
                                entityFacing = 1;
                            }
                        } else if (entityFacing == 1) {
                            entityX += 6;
                            if (entityX >= 320) {
                                entityFacing = 0;
                                // Only a turn at the right edge counts, so three full sweeps at
                                // speed 6 lead into the bomb run.
                                roundCount++;
                                if (roundCount >= 3) {
                                    pattern = 3;
                                    roundCount = 0;
                                    animState = 0;
                                    stateType = 0;
                                    frameX = 0;
                                    phase = 1;
                                    phaseStart = System.currentTimeMillis();
                                }
                            }
                        }
                    } else if (pattern == 3) {
                        for (int i = 0; i < bombs.length; i++) {
                            if (bombs[i][0] == 1) {
                                Animation animation = unitAnimations[5];
                                int bombX = bombs[i][1];
                                int bombAbsX = bombX + tileLayer.cameraX;
                                int bombY = bombs[i][2];
                                animation.draw(graphics, bombAbsX, bombY + tileLayer.cameraY, 0, 0, 0);
                                // Bombs fall 4 per frame and come to rest at y 190.
                                if (bombs[i][2] < 190) {
                                    bombs[i][2] += 4;
                                }
                                int hitX = bombs[i][1] + tileLayer.cameraX - 5;
                                int hitY = bombs[i][2] + tileLayer.cameraY - 5;
                                if (1 == isTouch(hitX, hitY, 10, 10)) {
                                    attackType = 2;
                                    damageEntity(bombs[i][1], 10);
                                }
                                // A bomb expires 4 s after it is dropped and its slot is reused.
                                if (System.currentTimeMillis() - bombTimes[i] > 4000L) {
                                    bombs[i][0] = 0;
                                }
                            }
                        }
                        if (roundCount < 2) {
                            if (entityFacing == 0) {
                                entityX -= 4;
                                if (entityX <= 50) {
                                    entityFacing = 1;
                                }
                            } else if (entityFacing == 1) {
                                entityX += 4;
                                if (entityX >= 320) {
                                    entityFacing = 0;
                                    roundCount++;
                                    phaseStart = System.currentTimeMillis();
                                }
                            }
                            // A bomb is dropped every 800 ms, 50 ahead of the boss in its facing
                            // direction. If all 20 are active, none drops, but the timer still
                            // restarts.
                            if (System.currentTimeMillis() - stateTime > 800L) {
                                int i = 0;
                                while (i < bombs.length) {
                                    if (bombs[i][0] != 0) {
                                        i++;
                                        continue;
                                    }
                                    if (entityFacing == 0) {
                                        bombs[i][1] = entityX - 50;
                                    } else {
                                        bombs[i][1] = entityX + 50;
                                    }
                                    bombs[i][2] = entityY - 40;
                                    bombs[i][0] = 1;
                                    bombTimes[i] = System.currentTimeMillis();
                                    break;
                                }
                                stateTime = System.currentTimeMillis();
                            }
                        } else if (System.currentTimeMillis() - phaseStart > 3000L) {
                            pattern = 0;
                            roundCount = 0;
                            animState = 0;
                            stateType = 0;
                            frameX = 0;
                            phase = 1;
                            phaseStart = System.currentTimeMillis();
                        }
                    }
                }
            }
        } else if (type == 14) {
            updateShots(graphics);
        }
    }

    /**
     * 重置Boss状态。
     */
    public final void resetState() {
        phase = 0;
        animState = 0;
        stateType = 0;
    }

    /**
     * 画出Boss动画。
     */
    @Override
    public final void drawBase(Canvas graphics) {
        Animation animation = unitAnimations[orientType];
        int absX = entityX + tileLayer.cameraX;
        int absY = entityY + tileLayer.cameraY;
        animation.draw(graphics, absX, absY, 2, 0, entityFacing);
        // When type 13 is drawn this way, the world lock is released so that it cannot stay set.
        if (type == 13) {
            if (World.lockState) {
                World.lockState = false;
            }
            if (pattern == 0) {
                for (int i = 0; i < spikeSlots.length; i++) {
                    spikeSlots[i][6] = 8;
                    spikeSlots[i][7] = 2;
                    unitAnimations[spikeSlots[i][6]].reset();
                }
            }
        }
        // When the orientType animation stops, finished is cleared. Type 13 also sets bossClear,
        // and any type other than 14, 15 and 16 is marked pending.
        if (!isAnimPlaying(orientType)) {
            finished = false;
            if (type == 13) {
                World.bossClear = true;
            }
            if (type != 14 && type != 15 && type != 16) {
                pending = true;
            }
        }
    }

    /**
     * 进入等待阶段，从第一种攻击开始。
     */
    public final void enterPhase2() {
        // Phase 1 with pattern 0 is the starting point for every boss type. phaseStart times its
        // first wait.
        phase = 1;
        pattern = 0;
        roundCount = 0;
        phaseStart = System.currentTimeMillis();
    }
}
