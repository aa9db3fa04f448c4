/*
 * Runs one enemy or hazard whose kind chooses its animations, its attack and how it hurts the
 * player. setAnimating(true) calls configure to pick anim, animMode, duration, baseAnim and
 * hitType, then restarts that animation; draw is called each frame and either shows the idle state
 * animation or plays the attack and moves it on. Hits are tested against the player's hit box from
 * GameScreen and passed to triggerEvent, which starts a knock-back and stores the pending damage
 * in GameScreen. Positions are kept without the scene's camera offset, which is added when
 * drawing. move walks the actor back and forth within range, and start plays baseAnim until
 * drawBase sees it stop.
 */
package mk.mking;

import android.graphics.Canvas;

public class Actor {
  public boolean animating;
  public byte flags;
  public int[] dropTable;
  public int kind;
  public int speed;
  public int pending;
  public int range;
  public int hp;
  public int hitDamage;
  public int hitType;
  public boolean hidden;
  public int baseAnim;
  public int anim;
  public int animMode;
  public int state;
  public int x;
  public int y;
  public long hiddenTime;
  public boolean started;
  public boolean finished;
  public boolean busy;
  public long startTime;
  public long duration;
  public int cycle;
  public boolean turned;
  public long lastTime;
  public int counter;
  public int phase;
  public int projectileX;
  public int projectileY;
  public int projectileFacing;
  protected TileMap scene;
  /**
   * Ten particles for kind 23, one row each; only entries 0 to 5 are used, as laid out in draw.
   */
  private int[][] slots = new int[10][8];
  /**
   * Distance covered in the current leg of move; it is cleared whenever the direction flips.
   */
  private int walked;
  public int facing;
  public Animation[] animations;
  public int stateMode;
  public int stateFrame;
  public int dropCount;
  public boolean active;

  /**
   * Most assignments here match Java's defaults; baseAnim ends up 2 because the later assignment
   * replaces the first.
   */
  public Actor(TileMap scene) {
    this.kind = 0;
    this.speed = 0;
    this.pending = 0;
    this.range = 0;
    this.hp = 0;
    this.hitDamage = 0;
    this.hitType = 0;
    this.hidden = false;
    this.baseAnim = 0;
    this.anim = 0;
    this.animMode = 0;
    this.x = 0;
    this.y = 0;
    this.hiddenTime = 0L;
    this.started = false;
    this.finished = false;
    this.busy = false;
    this.startTime = 0L;
    this.duration = 0L;
    this.lastTime = 0L;
    this.counter = 0;
    this.phase = 0;
    this.projectileX = 0;
    this.projectileY = 0;
    this.projectileFacing = 0;
    this.facing = 0;
    this.stateMode = 0;
    this.stateFrame = 0;
    this.dropCount = 0;
    this.active = false;
    this.animating = false;
    this.baseAnim = 2;
    this.anim = 0;
    this.animMode = 0;
    this.cycle = 0;
    this.scene = scene;
    this.walked = 0;
    this.turned = false;
  }

  /**
   * Returns 1 if the screen-space box overlaps the player's hit box shifted by the camera, else 0.
   * It also returns 0 in play state 19, in rage mode, or when the player's frame has no hit box.
   * Callers add the camera to their own box first.
   */
  public static int checkCollision(final int x, final int y, final int w, final int h) {
    if (GameScreen.playState == 19 || GameScreen.rageMode) {
      return 0;
    }
    final int[] hitBox = GameScreen.player.getHitBox(0);
    if (hitBox == null) {
      return 0;
    }
    return GameScreen.intersects(x, y, w, h, hitBox[0] + GameScreen.sceneMap.cameraX, hitBox[1] + GameScreen.sceneMap.cameraY, hitBox[2], hitBox[3]) ? 1 : 0;
  }

  /**
   * Ends the attack, restarts state animation 0 through setState and frees busy.
   */
  private void reset() {
    this.animating = false;
    this.setState(0);
    this.busy = false;
  }

  /**
   * Kinds that have no case keep their earlier values. Kind 5 alternates anim 2 and 1 through
   * cycle: the first call makes cycle 1 (odd, anim 2) and the next makes it 2 (anim 1). hitType 1
   * is used by kinds 6, 17, 18, 19, 23, 27, 28 and 33; the other listed kinds set it to 0 or leave
   * it alone.
   */
  protected void configure() {
    switch (this.kind) {
      case 2: {
        this.anim = 1;
        this.duration = 100L;
        this.animMode = 2;
        break;
      }
      case 5: {
        ++this.cycle;
        if (this.cycle % 2 == 0) {
          this.anim = 1;
        }
        else {
          this.anim = 2;
        }
        this.hitType = 0;
        this.animMode = 2;
        this.duration = 1000L;
        this.baseAnim = 3;
        break;
      }
      case 6: {
        this.anim = 1;
        this.animMode = 0;
        this.baseAnim = 2;
        this.hitType = 1;
        this.duration = 700L;
        break;
      }
      case 9: {
        this.baseAnim = 1;
        this.hitType = 0;
        break;
      }
      case 17: {
        this.anim = 1;
        this.animMode = 0;
        this.baseAnim = 2;
        this.hitType = 1;
        this.duration = 700L;
        break;
      }
      case 33:
      case 25:
      case 29:
      case 30:
      case 31:
      case 32: {
        this.anim = 1;
        this.animMode = 2;
        this.duration = 1000L;
        this.baseAnim = 2;
        this.hitType = 0;
        if (33 == this.kind) {
          this.hitType = 1;
          break;
        }
        break;
      }
      case 19: {
        this.baseAnim = 2;
        this.hitType = 1;
        break;
      }
      case 12: {
        this.baseAnim = 1;
        break;
      }
      case 10: {
        this.baseAnim = 1;
        break;
      }
      case 11: {
        this.baseAnim = 1;
        break;
      }
      case 22: {
        this.baseAnim = 1;
        break;
      }
      case 28: {
        this.baseAnim = 1;
        this.hitType = 1;
        break;
      }
      case 20: {
        this.animMode = 2;
        this.anim = 1;
        this.duration = 200L;
        this.baseAnim = 2;
        this.hitType = 0;
        break;
      }
      case 7: {
        this.baseAnim = 3;
        this.animMode = 0;
        this.duration = 700L;
        this.anim = 1;
        this.hitType = 0;
        break;
      }
      case 18: {
        this.baseAnim = 2;
        // Kind 18 jumps to the effect position stored in GameScreen whenever it is configured.
        this.x = GameScreen.effectX;
        this.y = GameScreen.effectY;
        this.hitType = 1;
        break;
      }
      case 23: {
        this.animMode = 0;
        this.anim = 1;
        this.baseAnim = 2;
        this.hitType = 1;
        break;
      }
      case 24: {
        this.anim = 1;
        this.animMode = 2;
        this.baseAnim = 2;
        this.hitType = 0;
        this.duration = 700L;
        break;
      }
      case 8: {
        this.animMode = 2;
        this.anim = 1;
        this.duration = 700L;
        this.baseAnim = 2;
        this.hitType = 0;
        break;
      }
      case 27:
      case 26: {
        this.animMode = 2;
        this.anim = 1;
        this.duration = 700L;
        this.baseAnim = 2;
        this.hitType = 0;
        if (27 == this.kind) {
          this.hitType = 1;
          break;
        }
        break;
      }
    }
  }

  /**
   * A knock-back starts only outside play states 4, 10, 11, 12 and 19 and outside rage mode. Direction
   * is 0 when the source is right of the player.
   */
  public final void triggerEvent(final int sourceX, final int damage) {
    if (GameScreen.playState != 4 && GameScreen.playState != 12 && GameScreen.playState != 10 && GameScreen.playState != 11 && GameScreen.playState != 19 && !GameScreen.rageMode) {
      GameScreen.startKnockBack(this.hitType, (sourceX > GameScreen.player.x) ? 0 : 1);
      GameScreen.takingDamage = true;
      GameScreen.pendingDamage = damage;
    }
    // turned is set even when no knock-back starts; when a non-looping attack ends, draw uses it
    // to flip facing, and setAnimating clears it.
    this.turned = true;
  }

  public void draw(final Canvas canvas) {
    // While idle, only the listed kinds deal contact damage, a fixed 10, tested with anim's frame
    // bounds.
    if (!this.animating) {
      this.drawState(canvas);
      if (this.kind == 5 || this.kind == 13 || this.kind == 9 || this.kind == 19 || this.kind == 15 || this.kind == 18 || this.kind == 22) {
        this.hitDamage = 10;
        if (this.kind == 33) {
          this.anim = 1;
        }
        else if (this.kind == 5 && this.state == 0) {
          this.anim = 0;
        }
        this.checkHit();
      }
    }
    else {
      // In the attacking branch the attack animation is drawn and hit-tested every frame before
      // the per-kind step.
      this.animations[this.anim].draw(canvas, this.scene.cameraX + this.x, this.scene.cameraY + this.y, this.animMode, 0, this.facing);
      this.checkHit();
      if (this.kind == 8) {
        GameScreen.toggleFlicker();
      }
      if (this.kind == 7) {
        // Kind 7 winds up on anim 1 for 1 s, then dashes on anim 2 by speed+1 px per frame.
        // Counter grows by speed+2, so at speed 2 it adds 4 a frame and the dash ends after 10
        // frames and 30 px.
        if (this.anim == 1 && System.currentTimeMillis() - this.lastTime > 1000L) {
          this.anim = 2;
          this.animMode = 0;
          this.playAnim(this.anim);
        }
        if (this.anim == 2) {
          this.x += ((this.facing == 0) ? (-(this.speed + 1)) : (this.speed + 1));
          this.counter += this.speed + 2;
          if (this.counter >= 40) {
            this.reset();
          }
        }
      }
      else if (this.kind == 17 || this.kind == 24) {
        // lastTime is not renewed here, so once 1 s has passed this holds on every frame: the
        // launch happens only while phase is 0, and busy and anim are cleared each time.
        if (System.currentTimeMillis() - this.lastTime > 1000L) {
          if (this.phase == 0) {
            // launch a projectile in front of the actor
            this.phase = 1;
            this.projectileFacing = this.facing;
            if (this.facing == 0) {
              this.projectileX = this.x - 20;
            }
            else {
              this.projectileX = this.x + 20;
            }
            this.projectileY = this.y - 20;
          }
          this.busy = false;
          this.anim = 0;
        }
        // The projectile moves 4 px per frame along its launch facing and is hit-tested as a 2 by
        // 30 box centred on it.
        if (this.phase == 1) {
          this.animations[3].draw(canvas, this.projectileX + this.scene.cameraX, this.projectileY + this.scene.cameraY, 0, 1, this.projectileFacing);
          if (this.projectileFacing == 0) {
            this.projectileX -= 4;
          }
          else {
            this.projectileX += 4;
          }
          if (1 == checkCollision(this.projectileX + this.scene.cameraX - 1, this.projectileY + this.scene.cameraY - 15, 2, 30)) {
            // Kind 17 projectiles knock back with hitType 2 and kind 24 ones with hitType 1.
            this.hitType = ((this.kind == 17) ? 2 : 1);
            this.triggerEvent(this.projectileX, 10);
          }
          // The attack ends only when the projectile's screen x goes past 186 or below -10; phase
          // 0 then allows the next launch.
          if (this.projectileX + this.scene.cameraX > 186 || this.projectileX + this.scene.cameraX < -10) {
            this.phase = 0;
            this.animating = false;
          }
        }
      }
      else if (this.kind == 23) {
        // slot layout: active, x, y, direction, step, phase (0 rising, 1 falling, 2 done)
        for (int i = 0; i < this.slots.length; ++i) {
          // A free slot respawns at once, 50 px above the actor, with a random direction and a
          // random step from randomRange(0, 4).
          if (this.slots[i][0] == 0) {
            this.slots[i][1] = this.x;
            this.slots[i][2] = this.y - 50;
            this.slots[i][3] = GameScreen.randomRange(0, 1);
            this.slots[i][4] = GameScreen.randomRange(0, 4);
            this.slots[i][5] = 0;
            this.slots[i][0] = 1;
          }
          if (this.slots[i][0] == 1) {
            this.animations[3].draw(canvas, this.slots[i][1] + this.scene.cameraX, this.slots[i][2] + this.scene.cameraY, 0, 0, this.facing);
            if (1 == checkCollision(this.slots[i][1] + this.scene.cameraX - 5, this.slots[i][2] + this.scene.cameraY - 5, 10, 10)) {
              this.hitType = 1;
              this.triggerEvent(this.slots[i][1], 10);
            }
            if (this.slots[i][5] == 0) {
              this.slots[i][2] -= 4;
              // A particle rises 4 px per frame until it is more than 100 px above the actor: from
              // 50 px above, that takes 13 frames.
              if (this.y - this.slots[i][2] > 100) {
                this.slots[i][5] = 1;
              }
            }
            else if (this.slots[i][5] == 1) {
              this.slots[i][2] += 4;
              // The first particle to fall below screen y 320 ends the whole attack, but the loop
              // still moves the remaining slots this frame.
              if (this.slots[i][2] + this.scene.cameraY > 320) {
                this.slots[i][5] = 2;
                this.slots[i][0] = 0;
                this.busy = false;
                this.animating = false;
              }
            }
            // Horizontal drift stops only for a finished particle.
            if (this.slots[i][5] != 2) {
              if (this.slots[i][3] == 0) {
                this.slots[i][1] -= this.slots[i][4];
              }
              else {
                this.slots[i][1] += this.slots[i][4];
              }
            }
          }
        }
      }
      else if (this.kind == 6) {
        // Kind 6 stops after 1 s. Until then it moves speed px per frame and reverses each time
        // counter reaches 40.
        if (System.currentTimeMillis() - this.lastTime > 1000L) {
          this.reset();
        }
        this.x += ((this.facing == 0) ? (-this.speed) : this.speed);
        this.counter += this.speed + 2;
        if (this.counter >= 40) {
          this.counter = 0;
          this.facing = ((this.facing == 0) ? 1 : 0);
        }
      }
      else if (!this.isAnimPlaying(this.anim)) {
        this.reset();
        if (this.kind == 8) {
          // Kind 8 toggles the screen flicker while attacking, so the offset is cleared when it
          // ends.
          GameScreen.flickerOffset = 0;
        }
        // Resetting walked makes move() start a full leg in the new direction.
        if (this.turned && this.kind != 5) {
          this.facing = ((this.facing == 0) ? 1 : 0);
          this.walked = 0;
        }
      }
    }
  }

  public final void drawAnim(final Canvas canvas, final int index, final int drawX, final int drawY, final int mode) {
    this.animations[index].draw(canvas, drawX + this.scene.cameraX, drawY + this.scene.cameraY, mode, 0, this.facing);
  }

  /**
   * configure must run before playAnim because it chooses anim. Kinds 7, 6, 17 and 24 also
   * restart their 1 s timer and step counter.
   */
  public final void setAnimating(final boolean animating) {
    this.animating = animating;
    if (animating) {
      this.configure();
      this.playAnim(this.anim);
      this.turned = false;
      if (this.kind == 7 || this.kind == 6 || this.kind == 17 || this.kind == 24) {
        this.lastTime = System.currentTimeMillis();
        this.counter = 0;
      }
    }
  }

  public final boolean isAnimPlaying(final int index) {
    return this.animations[index].playing;
  }

  /**
   * Restarts the animation through Animation.reset.
   */
  public final void playAnim(final int index) {
    this.animations[index].reset();
  }

  /**
   * When the base animation's playing flag is false, started is cleared. Finished is also set,
   * except for kinds 10, 11 and 12.
   */
  public void drawBase(final Canvas canvas) {
    this.animations[this.baseAnim].draw(canvas, this.scene.cameraX + this.x, this.scene.cameraY + this.y, 2, 0, this.facing);
    if (!this.isAnimPlaying(this.baseAnim)) {
      this.started = false;
      if (this.kind != 11 && this.kind != 12 && this.kind != 10) {
        this.finished = true;
      }
    }
  }

  /**
   * The state number is also the index of the animation that gets restarted. For kinds 18 and 19,
   * state 1 also switches anim to 1, which checkHit uses while idle.
   */
  public final void setState(final int state) {
    this.state = state;
    if (this.kind == 18 && state == 1) {
      this.anim = 1;
    }
    else if (this.kind == 19 && state == 1) {
      this.anim = 1;
    }
    this.playAnim(state);
  }

  /**
   * Uses stateMode and stateFrame, not animMode.
   */
  public final void drawState(final Canvas canvas) {
    this.animations[this.state].draw(canvas, this.scene.cameraX + this.x, this.scene.cameraY + this.y, this.stateMode, this.stateFrame, this.facing);
  }

  public final boolean isStatePlaying() {
    return this.animations[this.state].playing;
  }

  /**
   * Returns null when the current frame of the state animation has zero width or height. Mode 1
   * ignores facing; otherwise facing 1 mirrors the box about x, so x 100 with box x 5 and width 20
   * gives 100 - 25 = 75. A new array is built on each call.
   */
  public final int[] getHitBox(final int mode) {
    final Animation animation = this.animations[this.state];
    final Frame frame = animation.frames[animation.currentFrame];
    int[] box = null;
    if (frame.hitBoxWidth != 0 && frame.hitBoxHeight != 0) {
      box = new int[] { frame.hitBoxX, frame.hitBoxY, frame.hitBoxWidth, frame.hitBoxHeight };
    }
    if (box != null) {
      if (mode == 1) {
        box[0] += this.x;
      }
      else if (this.facing == 0) {
        box[0] += this.x;
      }
      else {
        box[0] = this.x - (box[0] + box[2]);
      }
      box[1] += this.y;
    }
    return box;
  }

  /**
   * Uses the same early exits as checkCollision, then places anim's frame bounds in the scene with
   * the same mirroring as getHitBox. Kind 15 always knocks back with hitType 2.
   */
  public final void checkHit() {
    if (GameScreen.playState == 19 || GameScreen.rageMode) {
      return;
    }
    final int[] hitBox = GameScreen.player.getHitBox(0);
    if (hitBox == null) {
      return;
    }
    final int[] frameBounds = this.animations[this.anim].getFrameBounds();
    if (frameBounds == null) {
      return;
    }
    if (this.facing == 0) {
      frameBounds[0] += this.x;
    }
    else {
      frameBounds[0] = this.x - (frameBounds[0] + frameBounds[2]);
    }
    frameBounds[1] += this.y;
    if (GameScreen.intersects(frameBounds[0], frameBounds[1], frameBounds[2], frameBounds[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
      if (this.kind == 15) {
        this.hitType = 2;
      }
      this.triggerEvent(this.x, this.hitDamage);
    }
  }

  /**
   * Walks speed px per call, then reverses once walked reaches range. The test is made before
   * stepping, so range 30 at speed 4 takes 8 steps, or 32 px.
   */
  public final void move() {
    // With zero range or speed the actor does not move.
    if (this.range == 0 || this.speed == 0) {
      return;
    }
    if (this.facing == 1) {
      if (this.walked < this.range) {
        this.walked += this.speed;
        this.x += this.speed;
      }
      else {
        // A reversing call flips direction without moving, so each turn costs one call.
        this.walked = 0;
        this.facing = 0;
      }
    }
    else if (this.walked < this.range) {
      this.walked += this.speed;
      this.x -= this.speed;
    }
    else {
      this.walked = 0;
      this.facing = 1;
    }
  }

  /**
   * Like getHitBox(0) but from the state animation's frame bounds, which the code edits in place;
   * it returns null when there are none.
   */
  public final int[] getBounds() {
    int[] frameBounds = this.animations[this.state].getFrameBounds();
    if (frameBounds != null) {
      if (this.facing == 0) {
        frameBounds[0] += this.x;
      }
      else {
        frameBounds[0] = this.x - (frameBounds[0] + frameBounds[2]);
      }
      frameBounds[1] += this.y;
    }
    return frameBounds;
  }

  /**
   * configure must run first because it can change baseAnim, for example to 3 for kind 5.
   */
  public final void start() {
    this.started = true;
    this.configure();
    this.playAnim(this.baseAnim);
  }
}
