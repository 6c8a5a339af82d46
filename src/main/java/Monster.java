/*
 * Monster runs the per-tick behaviour of many kinds of level object, not only enemies. tickEvents
 * picks one updater per object by looking up GameConfig.classActions[classId]. The object kinds
 * covered are exits and checkpoints, camera zones, containers, ropes, pickups, switches, zones,
 * strikers, patrols, guards, spawners, pushable boxes, bosses and breakables. Most updaters follow
 * the same pattern. While bits 0x40080000 are set, they load setup values into timers[] through
 * getAttr and then clear those bits. On later ticks they run a small state machine that mostly
 * advances once bits 0x44000000 appear. All updaters share the static Actor.scratchRect and
 * scratchRect2, so each box must be loaded right before the overlap test that reads it.
 */
import javax.microedition.lcdui.Graphics;

public class Monster extends Actor {
    // boss 行动 相关成员变量
    private boolean fleeing;
    // 按 timers[7] 类型查表, 由动画状态得到动作号
    public static final int[][] actionTable = {{4, 5, 4, 8, 10, 0, 17, 19, 7, 15, 4, 16, 5, 4, 4, 6, 4}, {4, 5, 4, 9, 10, 0, 15, 21, 7, 13, 20, 14, 5, 18, 19, 6, 17}, {4, 5, 4, 9, 4, 0, 16, 26, 8, 14, 21, 15, 5, 19, 20, 4, 18, 6, 22, 23, 24, 25}};
    /**
     * Set while a row-0 boss is in the follow-up action of its combo, so that the end of that
     * action leads to recovery.
     */
    private boolean waiting;
    /**
     * True while the boss is chasing or attacking the player; case 15 reads it to choose between
     * chasing again and going idle after a turn.
     */
    private boolean attacking;
    /**
     * Set when an attack is started through stage from cases 11, 17, 18, 19 or 20; case 3 then
     * waits only for the action to finish before going to state 4.
     */
    private boolean pending;
    /**
     * Records that the player's rect was touched during a row-0 first attack action, which selects
     * the follow-up action.
     */
    private boolean flag;
    /**
     * Action id of the current boss attack, used directly as an action id and not looked up in
     * actionTable; findTarget and cases 11, 17-20 set it.
     */
    public int stage;
    /**
     * Static, so every boss draw overwrites it, and the most recently drawn boss decides the text
     * shown beside the gauge.
     */
    public static String label;
    /**
     * Tick count toward the boss's appearance; setup resets it to 0, and it grows by one on each
     * tick before the boss appears.
     */
    public int counter;

    public Monster() {
        this.fleeing = false;
        this.waiting = false;
        this.attacking = false;
        this.flag = false;
        this.pending = false;
        this.counter = 0;
    }

    /**
     * Serves classActions 13. Action 10 waits for contact and then switches to 13; action 13
     * requests a level exit once bits 0x44000000 appear. Action 9 is a checkpoint that is consumed
     * on contact. Any other action only tracks contact in bits 0x80000008.
     */
    public void updateExitOrCheckpoint() {
        Actor player = GameConfig.playerActor;
        // Computed once and reused by every branch, so contact is judged against the player's
        // position at the start of this tick.
        boolean touching = overlapsWith(player);
        if (this.actionId == 10) {
            if (touching) {
                this.setAction(13);
                this.clearFlags(0x50000000);
                this.addFlags(0x80000008);
            }
        } else if (this.actionId == 13) {
            if (this.hasFlagBits(0x44000000)) {
                this.remove(false);
                GameConfig.exitRequested = true;
            }
        } else if (touching && this.actionId == 9) {
            if (touching) {
                // Positions carry 8 fraction bits, so >> 8 stores whole units into the player's
                // anim values 8 and 9; the checkpoint is saved only after these writes and the
                // removal.
                GameConfig.playerActor.setAnimValue((short) 8, this.posX >> 8);
                GameConfig.playerActor.setAnimValue((short) 9, this.posY >> 8);
                GameConfig.playerActor.setAnimValue((short) 2, GameConfig.playerActor.stateFlags & 0x300000ff);
                this.remove(false);
                GameConfig.saveCheckpoint();
            }
        } else {
            // Only when bits 0x44000000 and 0x80000008 are both set does waitTimer grow by
            // getSpeed(); the 0x44000000 bits are cleared right away so each occurrence counts
            // once.
            if (this.hasFlagBits(0x44000000) && this.hasFlagBits(0x80000008)) {
                this.waitTimer += this.getSpeed();
                clearFlags(0x44000000);
            }
            // Bits 0x80000008 follow contact tick by tick, so they drop on the first tick the
            // player is no longer touching.
            if (touching) {
                this.addFlags(0x80000008);
            } else {
                this.clearFlags(0x80000008);
            }
        }
    }

    /**
     * Serves classActions 11. Camera-lock zones stay idle until the player's box 1 meets the frame
     * box; from then on active stays true until the zone resets at the end of this method.
     */
    public void updateCameraZone() {
        Actor.loadFrameBox(this.actorId, Actor.scratchRect);
        GameConfig.playerActor.getBox(1, Actor.scratchRect2);
        if (!this.active && !MathUtil.rectsOverlap(Actor.scratchRect, Actor.scratchRect2)) {
            return;
        }
        if (!this.active) {
            this.active = !this.active;
        }
        // Setup: timers[0] and timers[1] pick which camera axes to lock, timers[2] and timers[3]
        // are event nibbles, and timers[5]==1 makes the zone persistent and sets lockCamera.
        // timers[6..9] hold up to four linked actor ids, where a negative id means none.
        if (this.hasFlagBits(0x40080000)) {
            this.timers[0] = this.getAttr(16399);
            this.timers[1] = this.getAttr(16400);
            this.timers[2] = this.getAttr(16401);
            this.timers[3] = this.getAttr(16402);
            this.timers[5] = this.getAttr(16403);
            if (this.timers[5] == 1) {
                PlayerActor.lockCamera = true;
            } else {
                PlayerActor.lockCamera = false;
            }
            this.timers[6] = this.getAttr(16404);
            this.timers[7] = this.getAttr(16405);
            this.timers[8] = this.getAttr(16406);
            this.timers[9] = this.getAttr(16407);
            Actor linked = null;
            // Each linked actor gets bits 1073742848; updateBoss calls clampCamera while those
            // bits are set, so a boss linked here clamps the camera.
            for (int i = 0; i < 4; i += 1) {
                if (this.timers[6 + i] >= 0) {
                    linked = getActorCached(this.timers[6 + i]);
                    linked.clearFlags(0x80000002);
                    linked.addFlags(1073742848);
                }
            }
            this.clearFlags(0x40080000);
        } else if (this.timers[5] != 0) {
            // 所有关联对象都已没血时解除
            boolean allDefeated = true;
            Actor guard = null;
            for (int i = 0; i < 4; i += 1) {
                if (this.timers[6 + i] >= 0 && GameConfig.slotIndex[this.timers[6 + i]] >= 0) {
                    guard = GameConfig.actors[GameConfig.slotIndex[this.timers[6 + i]]];
                    if (guard != null && guard.hitBox[0] > 0) {
                        allDefeated = false;
                        break;
                    }
                }
            }
            // Dissolving zeroes the player's eventFlags and both axis selectors, and returns
            // before the overlap handling below.
            if (allDefeated) {
                this.remove(false);
                GameConfig.playerActor.eventFlags = 0;
                this.timers[0] = 0;
                this.timers[1] = 0;
                return;
            }
        }
        // Reloaded because the loop above may have left other data in the shared scratch rects.
        Actor.loadFrameBox(this.actorId, Actor.scratchRect);
        GameConfig.playerActor.getBox(1, Actor.scratchRect2);
        if (MathUtil.rectsOverlap(Actor.scratchRect, Actor.scratchRect2)) {
            Actor.loadFrameBox(this.actorId, Actor.scratchRect);
            // With no axis locked, only nibbles are posted: timers[2]=3 and timers[3]=5 give
            // eventFlags |= 0x300 | 0x5 = 0x305.
            if (this.timers[0] == 0 && this.timers[1] == 0) {
                GameConfig.playerActor.eventFlags |= (this.timers[2] & 0xf) << 8;
                GameConfig.playerActor.eventFlags |= this.timers[3] & 0xf;
            } else if (this.timers[0] != 0 && this.timers[1] != 0) {
                PlayerActor.cameraLockX = this.posX >> 8;
                PlayerActor.minX = Actor.scratchRect[0];
                PlayerActor.maxX = Actor.scratchRect[2];
                PlayerActor.cameraLockY = this.posY >> 8;
                GameConfig.playerActor.eventFlags |= 0x2000000;
            } else if (this.timers[0] != 0) {
                GameConfig.playerActor.eventFlags |= 0x1000000;
                PlayerActor.cameraLockX = this.posX >> 8;
            } else if (this.timers[1] != 0) {
                GameConfig.playerActor.eventFlags |= 0x8000000;
                PlayerActor.cameraLockY = this.posY >> 8;
            }
            GameConfig.playerActor.eventFlags |= this.actionId << 24;
        } else if (this.timers[5] == 0 && (this.timers[0] != 0 || this.timers[1] != 0)) {
            this.active = false;
            GameConfig.playerActor.eventFlags = 0;
        }
    }

    /**
     * Serves a container. Setup reads the contents id into timers[1] and starts it at anim 0.
     * Touching the player's box 2 opens it; when the opening action finishes, it spawns the
     * contents and removes itself.
     */
    public void updateContainer() {
        if (this.hasFlagBits(0x40080000)) {
            this.clearFlags(0x40080000);
            this.resetState();
            this.timers[1] = this.getAttr(16399);
            this.hitBox[0] = 1;
            this.setAnimState(0);
        } else {
            this.stepAction();
            PlayerActor player = GameConfig.playerActor;
            switch (this.imageId) {
                case 0:
                    player.getBox(2, Actor.scratchRect);
                    this.getBox(1, Actor.scratchRect2);
                    if (MathUtil.rectsOverlap(Actor.scratchRect, Actor.scratchRect2)) {
                        // Opening moves to the next action id and to anim 1, so the action that
                        // follows the closed one must be the opening action.
                        this.setAction(this.actionId + 1);
                        this.setAnimState(1);
                    }
                    break;
                case 1:
                    if (this.hasFlagBits(0x44000000)) {
                        if (this.timers[1] >= 0) {
                            // A negative timers[1] means the container opens empty; otherwise
                            // spawnOffset gets 12 and timers[1], at a point 20 units above the
                            // container.
                            this.spawnOffset(12, this.timers[1], false, this.posX >> 8, (this.posY >> 8) - 20);
                        }
                        this.remove(false);
                        this.addFlags(0x80000080);
                    }
                    break;
            }
        }
    }

    /**
     * Serves classActions 22. Setup measures the rope once. Each tick it decides whether the
     * player grabs it and writes the rope geometry into the player for the swing code and
     * drawRope.
     */
    public void updateRope() {
        if (this.hasFlagBits(0x40080000)) {
            this.getBox(1, Actor.scratchRect);
            // The segment length is the height of box 1, and the segment count is the frame box
            // height divided by it, rounded down. For example, a frame box 100 high with 16-high
            // segments gives 6 segments. Box 1 must not be zero high, or the division throws
            // ArithmeticException.
            this.timers[3] = Actor.scratchRect[3] - Actor.scratchRect[1];
            Actor.loadFrameBox(this.actorId, Actor.scratchRect);
            int tmp = Actor.scratchRect[3] - Actor.scratchRect[1];
            this.timers[1] = tmp / this.timers[3];
            // The starting angle value is 64, and drawRope resets to this same value when the rope
            // is free.
            this.timers[0] = 64;
            this.clearFlags(0x40080000);
        }
        PlayerActor p = GameConfig.playerActor;
        // Bits 0x80000100 are cleared only while the player is swaying outside imageId 24;
        // otherwise they are set.
        if (p.imageId != 24 && p.swaying) {
            this.clearFlags(0x80000100);
        } else {
            this.addFlags(0x80000100);
        }
        // After any rope sets pendingTeleport, later ropes skip the grab logic until something
        // clears it.
        if (p.pendingTeleport) {
            return;
        }
        // A grab needs overlap while the player is in imageId 5 or 6. lastState stores this rope's
        // actorId, which drawRope compares to decide whose swing angle to draw.
        if (this.overlapsWith(p) && (p.imageId == 5 || p.imageId == 6)) {
            p.pendingTeleport = true;
            p.lastState = this.actorId;
            p.controlsEnabled = this.getAttr(16399) == 1;
            // maxRun is the full rope length: for example, 6 segments of 16 give 96.
            p.maxRun = this.timers[1] * this.timers[3];
            p.ropeX = this.posX;
            p.ropeY = this.posY;
            // && binds tighter than ||, so the hang length is kept if the player is already on a
            // rope, or left one fewer than 10 ticks ago.
            if (p.imageId == 24 || p.prevId == 24 && p.waitTimer < 10) {
                return;
            }
            if (this.getAttr(16399) == 0) {
                p.ropeLength = p.maxRun;
            } else {
                // The hang length snaps to whole segments: if the player's box top is 70 below the
                // anchor with 16-long segments, then 70/16 = 4 segments, so ropeLength is 64.
                p.getBox(1, Actor.scratchRect);
                int tmp = Actor.scratchRect[1] - (this.posY >> 8);
                this.timers[2] = tmp / this.timers[3];
                p.ropeLength = this.timers[2] * this.timers[3];
            }
        }
    }

    /**
     * Serves pickups. An even actionId waits to be collected; overlap applies the effect and moves
     * to the following odd id, and the odd id removes the pickup once bits 0x44000000 appear.
     */
    public void updatePickup() {
        if (this.hasFlagBits(0x40080000)) {
            this.clearFlags(0x40080000);
        } else {
            PlayerActor p = GameConfig.playerActor;
            if (this.actionId % 2 == 0) {
                if (this.overlaps(p)) {
                    if (this.actionId == 0) {
                        // Health is capped at fullHealth: with 70 of 100, adding 50 gives 120,
                        // which is over the cap, so 100 is stored.
                        GameConfig.playerActor.hitBox[0] = (short) (GameConfig.playerActor.hitBox[0] + 50 > PlayerActor.fullHealth ? PlayerActor.fullHealth : GameConfig.playerActor.hitBox[0] + 50);
                    }
                    if (this.actionId == 2) {
                        GameConfig.playerActor.hitBox[0] = (short) (GameConfig.playerActor.hitBox[0] + 10 > PlayerActor.fullHealth ? PlayerActor.fullHealth : GameConfig.playerActor.hitBox[0] + 10);
                    }
                    if (this.actionId == 4) {
                        GameConfig.playerActor.hitBox[0] = PlayerActor.fullHealth;
                    }
                    // Action 12 adds one to pendingCounts[1] and zeroes the player's hitBox[13].
                    // Even ids with no matching effect still advance and vanish.
                    if (this.actionId == 12) {
                        GameConfig.pendingCounts[1]++;
                        GameConfig.playerActor.hitBox[13] = 0;
                    }
                    this.setAction(this.actionId + 1);
                }
            } else if (this.hasFlagBits(0x44000000)) {
                this.remove(false);
                this.addFlags(0x80000080);
            }
        }
    }

    /**
     * Serves classActions 7 and 8 and drives the linked actor in timers[0] through actions 0, 1
     * and 2 to match its own.
     */
    public void updateSwitch() {
        if (this.hasFlagBits(0x40080000)) {
            this.clearFlags(0x40080000);
            this.timers[0] = this.getAttr(16399);
        } else {
            Monster skipLink = null;
            PlayerActor player = GameConfig.playerActor;
            if (this.actionId == 0) {
                if (this.classId == 8 && this.overlapsWith(player) && KeyInput.isPressed(16384)) {
                    player.setAnimState(49);
                    player.setAction(ActionState.table[49][0]);
                    if (skipLink == null) {
                        this.getLinked(this.timers[0], true).setAction(0);
                        this.setAction(1);
                    }
                } else if (skipLink == null) {
                    this.getLinked(this.timers[0], true).setAction(0);
                }
            }
            if (this.actionId == 1) {
                if (skipLink == null) {
                    this.getLinked(this.timers[0], true).setAction(1);
                }
                this.setAction(2);
            }
            if (this.actionId == 2 && skipLink == null) {
                this.getLinked(this.timers[0], true).setAction(2);
            }
        }
    }

    /**
     * Serves classActions 4 and hands the player the zone's geometry when the player enters.
     * Action 4 zones respond only to player imageId 20; other zones respond only while the
     * player's hasPortal is still false.
     */
    public void updateZone() {
        if (this.hasFlagBits(0x40080000)) {
            if (this.actionId == 3) {
                Actor.loadFrameBox(this.actorId, Actor.scratchRect);
                // The shift applies after the subtraction, so a frame top of 50 puts posY at 49 <<
                // 8.
                this.posY = Actor.scratchRect[1] - 1 << 8;
            }
            this.clearFlags(0x40080000);
        }
        PlayerActor playerActor = GameConfig.playerActor;
        Actor.loadFrameBox(this.actorId, Actor.scratchRect);
        if (this.actionId == 3) {
            // For action 3 the scratch rect top is raised by 2 units before the overlap test.
            Actor.scratchRect[1] -= 2;
        }
        playerActor.getBox(1, Actor.scratchRect2);
        if ((!playerActor.hasPortal && this.actionId != 4 || this.actionId == 4 && playerActor.imageId == 20) && MathUtil.rectsOverlap(Actor.scratchRect, Actor.scratchRect2)) {
            // An action 3 zone ignores a player in imageId 5 or 6 whose box top is more than 50
            // units from the zone's top.
            if (this.actionId == 3 && (playerActor.imageId == 5 || playerActor.imageId == 6) && Math.abs(Actor.scratchRect[1] - Actor.scratchRect2[1]) > 50) {
                return;
            }
            // Setting hasPortal stops other non-4 zones from overwriting these values. The rect's
            // left, top, right and bottom are stored in fixed point into minY, minPosY, maxY and
            // pendingFrame, in that order.
            playerActor.hasPortal = true;
            playerActor.aiTarget = this.actionId;
            playerActor.targetCoord = this.getDirection();
            playerActor.centerX = this.posX;
            playerActor.centerY = this.posY;
            playerActor.minY = Actor.scratchRect[0] << 8;
            playerActor.minPosY = Actor.scratchRect[1] << 8;
            playerActor.maxY = Actor.scratchRect[2] << 8;
            playerActor.pendingFrame = Actor.scratchRect[3] << 8;
        }
    }

    /**
     * Serves classActions 23. It rests in action 0 for more than timers[0] ticks, then strikes in
     * action 1 until that action finishes, dealing timers[1] damage on every tick of overlap.
     */
    public void updateStriker() {
        if (this.hasFlagBits(0x40080000)) {
            this.clearFlags(0x40080000);
            this.timers[0] = this.getAttr(16399);
            this.timers[1] = this.getAttr(16400);
        } else {
            // With timers[0] = 30, action 1 starts when waitTimer reaches 31. The reset to 0
            // becomes 1 because of the increment at the end of this tick.
            if (this.actionId == 0 && this.waitTimer > this.timers[0]) {
                this.setAction(1);
                this.waitTimer = 0;
            }
            if (this.actionId == 1) {
                if (this.hasFlagBits(0x44000000)) {
                    this.setAction(0);
                    this.waitTimer = 0;
                }
                PlayerActor player = GameConfig.playerActor;
                this.getBox(2, Actor.scratchRect);
                player.getBox(1, Actor.scratchRect2);
                if (MathUtil.rectsOverlap(Actor.scratchRect, Actor.scratchRect2)) {
                    // The player is skipped while in action ActionState.table[26][3]; the
                    // knockback plays only when damage returns true.
                    if (player.actionId != ActionState.table[26][3] && player.damage(this.timers[1])) {
                        player.setAnimState(10);
                        player.setAction(ActionState.table[10][0]);
                    }
                }
            }
            ++this.waitTimer;
        }
    }

    /**
     * Serves classActions 24. It flips between action pairs 0 and 1 or 2 and 3 once waitTimer
     * passes timers[0], moves by accX and accY every tick, and damages on overlap.
     */
    public void updatePatrol() {
        if (this.hasFlagBits(0x40080000)) {
            this.clearFlags(0x40080000);
            this.timers[0] = this.getAttr(16399);
            this.timers[1] = this.getAttr(16400);
        } else {
            // After a flip, waitTimer is 0, so the next if cannot flip back in the same tick
            // unless timers[0] is negative.
            if (this.actionId == 0 && this.waitTimer > this.timers[0]) {
                this.setAction(1);
                this.waitTimer = 0;
            }
            if (this.actionId == 1 && this.waitTimer > this.timers[0]) {
                this.setAction(0);
                this.waitTimer = 0;
            }
            if (this.actionId == 2 && this.waitTimer > this.timers[0]) {
                this.setAction(3);
                this.waitTimer = 0;
            }
            if (this.actionId == 3 && this.waitTimer > this.timers[0]) {
                this.setAction(2);
                this.waitTimer = 0;
            }
            PlayerActor player = GameConfig.playerActor;
            this.getBox(2, Actor.scratchRect);
            player.getBox(1, Actor.scratchRect2);
            if (MathUtil.rectsOverlap(Actor.scratchRect, Actor.scratchRect2)) {
                // Damage lands only on ticks where waitTimer is a multiple of 10 (0, 10, 20 and so
                // on). The == 0 test repeats a case the modulo already covers.
                if (this.waitTimer % 10 == 0 || this.waitTimer == 0) {
                    if (player.actionId != ActionState.table[26][3] && player.damage(this.timers[1])) {
                        // The reaction depends on the player's prevId: 0 and 19 play different
                        // knockback actions, and other values take the damage with no reaction.
                        if (player.prevId == 0) {
                            player.setAnimState(10);
                            player.setAction(ActionState.table[10][0]);
                        } else if (player.prevId == 19) {
                            player.setAnimState(10);
                            player.setAction(ActionState.table[19][2]);
                        }
                    }
                }
            }
            this.posX += this.accX;
            this.posY += this.accY;
            ++this.waitTimer;
        }
    }

    /**
     * Serves classActions 25. It never moves or resets waitTimer, so while overlapping, the player
     * takes timers[1] damage on each tick whose count is a multiple of 10.
     */
    public void updateGuard() {
        if (this.hasFlagBits(0x40080000)) {
            this.clearFlags(0x40080000);
            this.timers[0] = this.getAttr(16399);
            this.timers[1] = this.getAttr(16400);
        } else {
            PlayerActor player = GameConfig.playerActor;
            this.getBox(2, Actor.scratchRect);
            player.getBox(1, Actor.scratchRect2);
            if (MathUtil.rectsOverlap(Actor.scratchRect, Actor.scratchRect2)) {
                if (this.waitTimer % 10 == 0 || this.waitTimer == 0) {
                    if (player.actionId != ActionState.table[26][3] && player.damage(this.timers[1])) {
                        player.setAnimState(10);
                        player.setAction(ActionState.table[10][0]);
                    }
                }
            }
            ++this.waitTimer;
        }
    }

    /**
     * Serves classActions 5 and 6. Action 6 waits for contact, and action 2 either boards the
     * player toward a target actor or releases linked actors one at a time.
     */
    public void updateCombat() {
        if (this.hasFlagBits(0x40080000)) {
            this.timers[0] = this.getAttr(16399);
            this.timers[1] = this.getAttr(16400);
            this.timers[2] = this.getAttr(16401);
            this.timers[3] = this.getAttr(16402);
            this.timers[4] = this.getAttr(16403);
            this.timers[5] = this.getAttr(16404);
            this.timers[6] = this.getAttr(16405);
            this.timers[7] = this.getAttr(16406);
            if (this.classId == 5) {
                this.hitBox[0] = 1;
            }
            // timers[9] counts how many of the three linked ids in timers[3..5] are non-negative;
            // the spawner branch releases actors up to that count.
            for (int i = 0; i < 3; i += 1) {
                if (this.timers[3 + i] >= 0) {
                    ++this.timers[9];
                }
            }
            this.clearFlags(0x40080000);
            // The setup tick returns early, so waitTimer starts counting on the next tick.
            return;
        }
        PlayerActor p = GameConfig.playerActor;
        this.waitTimer += this.getSpeed();
        if (this.actionId == 6) {
            if (this.timers[0] != 0 && this.overlapsWith(p)) {
                this.setAction(5);
            }
            return;
        }
        if (this.actionId == 2) {
            if (this.timers[0] != 0) {
                // Boarding needs overlap plus key 1. exitReady follows timers[7] > 0, and
                // boardingX records this actor's x position.
                if (this.overlaps(p) && KeyInput.isPressed(1)) {
                    p.attackFlag = true;
                    if (this.timers[7] > 0) {
                        p.exitReady = true;
                    } else {
                        p.exitReady = false;
                    }
                    p.boardingX = this.posX;
                    if (this.timers[6] < 0) {
                        return;
                    }
                    // timers[6] names the landing actor. If no slot holds it, the landing point
                    // falls back to this actor's own position and the player is not moved.
                    Actor a = GameConfig.slotIndex[this.timers[6]] < 0 ? null : GameConfig.actors[GameConfig.slotIndex[this.timers[6]]];
                    if (a != null) {
                        p.landingX = a.posX;
                        p.landingY = a.posY;
                        // The transfer starts only once. A player already in imageId 45 keeps its
                        // state, and only its landing point is updated.
                        if (p.imageId != 45) {
                            p.posX = p.boardingX;
                            p.setAnimState(45);
                            p.setAction(ActionState.table[45][0]);
                            p.addFlags(0x42000000);
                            GameConfig.setSpeedMode(2);
                            p.updateCamera();
                            GameConfig.setPaused(false);
                        }
                    } else {
                        p.landingX = this.posX;
                        p.landingY = this.posY;
                    }
                }
            } else if (this.timers[1] != 0 && (this.timers[8] < this.timers[9] && this.waitTimer >= this.timers[2] * 2)) {
                for (int i = this.timers[8]; i < this.timers[9]; i += 1) {
                    if (this.timers[3 + i] >= 0) {
                        // The first existing linked actor from index timers[8] onward is aligned
                        // to the player and restarted. Returning right away limits each interval
                        // to one release.
                        Actor a = this.getLinked(this.timers[3 + i], true);
                        if (a != null) {
                            a.alignTo(p);
                            a.addFlags(0x80000008);
                            a.setAction(a.actionId);
                            this.waitTimer = 0;
                            ++this.timers[8];
                            return;
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Serves classActions 2, a pushable box. Its anim state is 0 while resting, 2 while falling
     * and 3 while being removed. While resting it presses the linked actor in timers[0]; while
     * falling it can land on the actor in timers[1].
     */
    public void updateBox() {
        if (this.hasFlagBits(0x40080000)) {
            this.clearFlags(0x40080000);
            this.timers[0] = this.getAttr(16399);
            this.timers[1] = this.getAttr(16400);
            this.resetState();
            this.setAnimState(0);
        } else {
            if (this.hasClassFlag(2)) {
                this.stepAction();
            }
            switch (this.imageId) {
                case 0:
                    // The copy of box 1 lets the player's fitsBox test against this box without
                    // disturbing scratchRect.
                    this.getBoxCopy(1, Actor.scratchRect2);
                    // Actor.onGround is read as the earlier steps of this tick left it. Leaving
                    // the ground switches to falling and sets the player's follow mode to 2.
                    if (!Actor.onGround) {
                        this.setAnimState(2);
                        this.setAction(2);
                        GameConfig.playerActor.setFollowTarget(2, this);
                    } else {
                        if (GameConfig.playerActor.fitsBox(this.posX, this.posY, Actor.scratchRect2, 16)) {
                            GameConfig.playerActor.setFollowTarget(1, this);
                        } else {
                            GameConfig.playerActor.setFollowTarget(2, this);
                        }
                    }
                    // Here 0 means no link, unlike other updaters that accept id 0. Overlap moves
                    // the linked actor from action 0 to 1, and no overlap forces it back to 0.
                    if (this.timers[0] > 0) {
                        Actor m = this.getLinked(this.timers[0], true);
                        this.getBox(1, Actor.scratchRect);
                        m.getBox(1, Actor.scratchRect2);
                        if (MathUtil.rectsOverlap(Actor.scratchRect, Actor.scratchRect2)) {
                            if (m.actionId == 0) {
                                m.setAction(1);
                            }
                        } else {
                            m.setAction(0);
                        }
                    }
                    break;
                case 1:
                    break;
                case 2:
                    if (this.timers[1] > 0) {
                        Actor m = this.getLinked(this.timers[1], true);
                        this.getBox(1, Actor.scratchRect);
                        m.getBox(1, Actor.scratchRect2);
                        // Landing on the linked actor zeroes its hitBox[0] and sets bits
                        // 1074790400. updateBoss clears those same bits before checking health, so
                        // a boss hit this way goes to its death state.
                        if (MathUtil.rectsOverlap(Actor.scratchRect, Actor.scratchRect2)) {
                            m.hitBox[0] = 0;
                            m.addFlags(1074790400);
                        }
                    }
                    if (Actor.onGround) {
                        this.setAnimState(0);
                        this.setAction(0);
                    }
                    break;
                case 3:
                    if (this.hasFlagBits(0x44000000)) {
                        this.remove(false);
                    }
                    break;
            }
        }
    }

    /**
     * Serves bosses and ordinary enemies. Setup loads the behaviour settings, the entry settings
     * wait for the appearance, and then each tick picks the next anim state from imageId.
     */
    public void updateBoss() {
        if (this.hasFlagBits(0x40080000)) {
            this.clearFlags(0x40080000);
            this.counter = 0;
            // hitBox[0] holds health. timers[2] is the patrol range, timers[3] the sight range,
            // timers[4] and timers[14] the near and far attack ranges, timers[6]==1 waits out
            // turns, timers[7] picks the actionTable row, and timers[1]==1 enables trySkill.
            this.hitBox[0] = this.getAttr(16401);
            this.timers[0] = this.getAttr(16399);
            this.timers[2] = this.getAttr(16402);
            this.timers[3] = this.getAttr(16403);
            this.timers[4] = this.getAttr(16405);
            this.timers[1] = this.getAttr(16400);
            this.timers[6] = this.getAttr(16409);
            this.timers[5] = this.getAttr(16408);
            this.timers[14] = this.getAttr(16406);
            this.timers[7] = this.getAttr(16410);
            this.timers[16] = this.getAttr(16407);
            this.timers[15] = this.getAttr(16404);
            // Entry settings are read only before appearing: timers[8] is the mode, timers[9] and
            // timers[10] the delays, timers[11] and timers[12] the entry actions, and timers[13]
            // the variant.
            if (!this.hasFlagBits(0x80000008)) {
                this.timers[8] = this.getAttr(16412);
                this.timers[9] = this.getAttr(16413);
                this.timers[10] = this.getAttr(16414);
                this.timers[11] = this.getAttr(16415);
                this.timers[12] = this.getAttr(16416);
                this.timers[13] = this.getAttr(16411);
            }
            // The actor that fire spawns with action 22 enters anim 24 here and then travels under
            // case 24.
            if (this.actionId == 22) {
                this.setAnimState(24);
                this.setAction(22);
            } else {
                // An actor that has already appeared restarts standing, with resetState.
                if (this.hasFlagBits(0x80000008)) {
                    if (this.timers[7] == 3) {
                        this.setAnimState(18);
                        this.setAction(this.lookupAction(18));
                    } else {
                        this.setAnimState(0);
                    }
                    this.setAction(this.lookupAction(0));
                    this.resetState();
                }
            }
        }
        if (!this.hasFlagBits(0x80000008)) {
            // 尚未出场: 按计数等待登场
            switch (this.timers[8]) {
                case 0: {
                    if (this.counter >= this.timers[9]) {
                        this.addFlags(0x80000008);
                        this.setAnimState(22);
                        this.setAction(this.timers[11]);
                        // Entry variant 0 adds bits 0x42000000, which are the same bits set before
                        // the airborne anim 7 and cleared on landing. Variant 1 resets state
                        // instead.
                        switch (this.timers[13]) {
                            case 0: {
                                this.addFlags(0x42000000);
                                break;
                            }
                            case 1: {
                                this.resetState();
                            }
                        }
                    }
                    ++this.counter;
                    break;
                }
                case 1: {
                    if (this.counter >= this.timers[10]) {
                        this.addFlags(0x80000008);
                    }
                    ++this.counter;
                }
            }
        } else if (this.hasFlagBits(0x80000008)) {
            // Bits 1073742848 are the ones updateCameraZone puts on its linked actors.
            if (this.hasFlagBits(1073742848)) {
                this.clampCamera();
            }
            // These calls come before the state switch, so hazardFlag, onGround and the blocked
            // flags read below reflect this tick.
            this.registerNearby();
            this.applyHit();
            this.stepAction();
            // A hazard forces death anim 6 with the action after the usual death action, unless
            // the actor is already dying.
            if (Actor.hazardFlag && this.imageId != 6) {
                this.setAnimState(6);
                this.attacking = false;
                this.setAction(this.lookupAction(6) + 1);
            } else {
                // Bits 1074790400 mark a new hit: health <= 0 starts death, using the grounded or
                // the airborne action, and otherwise starts hurt anim 5.
                if (this.hasFlagBits(1074790400)) {
                    this.clearFlags(1074790400);
                    if (this.hitBox[0] <= 0) {
                        this.setAnimState(6);
                        this.addFlags(1075838976);
                        this.attacking = false;
                        if (Actor.onGround) {
                            this.setAction(this.lookupAction(6));
                        } else {
                            this.setAction(this.lookupAction(6) + 1);
                        }
                    } else {
                        this.setAnimState(5);
                    }
                }
            }
            PlayerActor player = GameConfig.playerActor;
            switch (this.imageId) {
                case 0: {
                    // Idle: if the player is seen within timers[3], start the chase; otherwise,
                    // when randomRange(0, 100) is below 60, start walking.
                    if (this.canSee(this.timers[3])) {
                        this.attacking = true;
                        this.setAnimState(2);
                        this.setAction(this.lookupAction(2));
                        break;
                    }
                    if (MathUtil.randomRange(0, 100) >= 60) break;
                    this.setAnimState(1);
                    this.setAction(this.lookupAction(1));
                    break;
                }
                case 1: {
                    // isPastRange is true while the actor is still short of spawn ± timers[2] in
                    // its moving direction; once it reaches that limit it turns, with mirrorBoxes
                    // and anim 15.
                    if (this.isPastRange(this.timers[2])) {
                        if (this.canSee(this.timers[3])) {
                            this.attacking = true;
                            this.setAnimState(2);
                            this.setAction(this.lookupAction(2));
                        }
                        // A wall ahead or a missing floor forces a turn. After losing the player
                        // once (fleeing), the actor also turns at random when randomRange(0, 100)
                        // is below 20.
                        if (Actor.blockedFrontR || !Actor.groundAhead) {
                            this.setAction(this.lookupAction(15));
                            this.mirrorBoxes();
                            this.setAnimState(15);
                            break;
                        }
                        if (!this.fleeing || MathUtil.randomRange(0, 100) >= 20) break;
                        this.mirrorBoxes();
                        this.setAnimState(15);
                        this.setAction(this.lookupAction(15));
                        break;
                    }
                    this.mirrorBoxes();
                    this.setAnimState(15);
                    this.setAction(this.lookupAction(15));
                    break;
                }
                case 2: {
                    // Chasing: it faces the player first. The turn action plays only when
                    // timers[6]==1; otherwise only the anim state changes.
                    if (!this.isFacing(player)) {
                        this.alignTo(player);
                        this.setAnimState(15);
                        if (this.timers[6] == 1) {
                            this.setAction(this.lookupAction(15));
                        }
                    }
                    // Losing sight ends the chase and sets fleeing, which from then on allows
                    // random turns while walking.
                    if (!this.canSee(this.timers[3])) {
                        this.attacking = false;
                        this.fleeing = true;
                        this.setAnimState(0);
                        this.setAction(this.lookupAction(0));
                    } else {
                        this.chooseAction();
                    }
                    break;
                }
                case 3: {
                    // Attacking: tryHit runs on every tick of the attack. Attacks started with
                    // pending only wait for their action to finish.
                    if (this.canAct()) {
                        this.refreshHeader();
                        this.finishTurn();
                    }
                    tryHit(player);
                    if (this.pending) {
                        if (!this.hasFlagBits(0x44000000)) break;
                        this.pending = false;
                        this.setAnimState(4);
                        this.setAction(this.lookupAction(4));
                        break;
                    }
                    switch (this.timers[7]) {
                        case 0: {
                            // Row 0 is a combo. Touching the player during the first action, for
                            // example stage 8 (action 8), leads on to action 9 and then to action
                            // 10 with anim 4; a miss goes straight to action 10.
                            if (overlapsRect(player)) {
                                this.flag = true;
                            }
                            if (!this.waiting) {
                                if (!this.hasFlagBits(0x44000000)) break;
                                this.waiting = true;
                                if (this.flag) {
                                    this.flag = false;
                                    this.setAction(this.stage + 1);
                                    break;
                                }
                                this.waiting = false;
                                this.setAnimState(4);
                                this.setAction(this.stage + 2);
                                break;
                            }
                            if (!this.hasFlagBits(0x44000000)) break;
                            this.waiting = false;
                            this.setAnimState(4);
                            this.setAction(this.stage + 2);
                            break;
                        }
                        case 1: {
                            // Row 1 moves from stage 8 to 9 to 10 as each action finishes; stage 9
                            // calls fire whenever canAct allows, and stages 10 and 11 end in anim
                            // 4.
                            switch (this.stage) {
                                case 8: {
                                    if (!this.hasFlagBits(0x44000000)) break;
                                    ++this.stage;
                                    this.setAction(this.stage);
                                    break;
                                }
                                case 9: {
                                    if (this.canAct()) {
                                        this.fire();
                                    }
                                    if (!this.hasFlagBits(0x44000000)) break;
                                    ++this.stage;
                                    this.setAction(this.stage);
                                    break;
                                }
                                case 10: {
                                    if (!this.hasFlagBits(0x44000000)) break;
                                    this.setAnimState(4);
                                    this.setAction(this.lookupAction(4));
                                    break;
                                }
                                case 11: {
                                    if (!this.hasFlagBits(0x44000000)) break;
                                    this.waiting = false;
                                    this.setAnimState(4);
                                    this.setAction(this.lookupAction(4));
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (!this.hasFlagBits(0x44000000)) break;
                            this.setAnimState(4);
                            this.setAction(this.lookupAction(4));
                        }
                    }
                    break;
                }
                // Recovery decision: if not on the ground, it falls (anim 7). isOutOfRange is
                // simply !canSee, so a player out of view within timers[15] leads to a chase 60%
                // of the time.
                case 4: {
                    if (!Actor.onGround) {
                        this.addFlags(0x42000000);
                        this.setAnimState(7);
                        this.setAction(this.lookupAction(7));
                        break;
                    }
                    if (this.timers[15] > 0) {
                        if (this.isOutOfRange(this.timers[15])) {
                            if (MathUtil.randomRange(0, 100) < 60) {
                                this.setAnimState(2);
                                this.setAction(this.lookupAction(2));
                            } else {
                                this.findTarget();
                            }
                        } else {
                            // When the player is within timers[15], anim 8 follows 80% of the
                            // time; otherwise findTarget tries an attack. With timers[15] <= 0,
                            // the anim 8 chance is 40%.
                            if (MathUtil.randomRange(0, 100) < 80) {
                                this.setAnimState(8);
                                this.setAction(this.lookupAction(8));
                            } else {
                                this.findTarget();
                            }
                        }
                    } else {
                        if (MathUtil.randomRange(0, 100) < 40) {
                            this.setAnimState(8);
                            this.setAction(this.lookupAction(8));
                        } else {
                            // findTarget returning false, which includes its own 20% early
                            // refusal, falls back to the chase.
                            if (MathUtil.randomRange(0, 100) < 20) {
                                if (this.findTarget()) break;
                                this.setAnimState(2);
                                this.setAction(this.lookupAction(2));
                            } else {
                                this.setAnimState(2);
                                this.setAction(this.lookupAction(2));
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    // Hurt: after the hurt action ends, the actor falls if airborne, goes to anim
                    // 9 if it is in action 2, and otherwise rolls between anim 8, findTarget and
                    // the chase.
                    if (this.canAct()) {
                        this.refreshHeader();
                        this.finishTurn();
                    }
                    if (!this.hasFlagBits(0x44000000)) break;
                    if (!Actor.onGround) {
                        this.addFlags(0x42000000);
                        this.setAnimState(7);
                        this.setAction(this.lookupAction(7));
                        break;
                    }
                    if (this.actionId == 2) {
                        this.setAnimState(9);
                        this.setAction(this.lookupAction(9));
                        break;
                    }
                    if (MathUtil.randomRange(0, 100) < 40) {
                        this.setAnimState(8);
                        this.setAction(this.lookupAction(8));
                        break;
                    }
                    if (MathUtil.randomRange(0, 100) < 70) {
                        if (this.findTarget()) break;
                        this.setAnimState(2);
                        this.setAction(this.lookupAction(2));
                        break;
                    }
                    this.setAnimState(2);
                    this.setAction(this.lookupAction(2));
                    break;
                }
                case 6: {
                    if (!this.hasFlagBits(0x44000000)) break;
                    this.remove(false);
                    break;
                }
                case 7: {
                    // On landing, the airborne bits are cleared and spawnX and spawnY are moved to
                    // the landing point, so the patrol range re-centres there.
                    if (!Actor.onGround) break;
                    this.setAnimState(9);
                    this.clearFlags(0x42000000);
                    this.spawnX = this.posX;
                    this.spawnY = this.posY;
                    this.setAction(this.lookupAction(9));
                    break;
                }
                case 8: {
                    // When blocked above, free on the left and still inside the patrol range, the
                    // actor waits for the action to finish and then chases 60% of the time;
                    // otherwise it tries findTarget, trySkill and finally anim 12.
                    if (Actor.blockedAbove && !Actor.blockedLeft && this.isPastRange(this.timers[2])) {
                        if (!this.hasFlagBits(0x44000000) || MathUtil.randomRange(0, 100) >= 60) break;
                        this.setAnimState(2);
                        this.setAction(this.lookupAction(2));
                        break;
                    }
                    if (this.findTarget()) break;
                    if (this.trySkill()) break;
                    this.setAnimState(12);
                    this.setAction(this.lookupAction(12));
                    break;
                }
                case 9: {
                    if (!this.hasFlagBits(0x44000000)) break;
                    this.setAnimState(11);
                    this.setAction(this.lookupAction(11));
                    break;
                }
                case 10: {
                    if (!this.hasFlagBits(0x44000000)) break;
                    this.setAnimState(2);
                    this.setAction(this.lookupAction(2));
                    break;
                }
                case 11: {
                    if (!this.hasFlagBits(0x44000000)) break;
                    // After the action ends, a player seen within timers[16] gets the row's attack
                    // as the stage (14, 12 or 13), marked pending; otherwise the chase resumes.
                    if (this.canSee(this.timers[16])) {
                        this.setAnimState(3);
                        switch (this.timers[7]) {
                            case 0: {
                                this.stage = 14;
                                break;
                            }
                            case 1: {
                                this.stage = 12;
                                break;
                            }
                            case 2: {
                                this.stage = 13;
                            }
                        }
                        this.pending = true;
                        this.setAction(this.stage);
                        break;
                    }
                    this.setAnimState(2);
                    this.setAction(this.lookupAction(2));
                    break;
                }
                case 12: {
                    if (!this.isFacing(player)) {
                        this.alignTo(player);
                        this.setAnimState(15);
                        if (this.timers[6] == 1) {
                            this.setAction(this.lookupAction(15));
                        }
                    }
                    if (this.findTarget()) break;
                    if (this.trySkill()) break;
                    // At a wall or a ledge, the chase restarts only when randomRange(0, 100) is
                    // below 20; otherwise anim 12 continues.
                    if (!Actor.groundAhead || Actor.blockedFrontR) {
                        if (MathUtil.randomRange(0, 100) >= 20) break;
                        this.setAnimState(2);
                        this.setAction(this.lookupAction(2));
                        break;
                    }
                    break;
                }
                case 13: {
                    // Waits for the action to end, or for a blocked-below flag, before starting
                    // the airborne anim 14.
                    if (!this.hasFlagBits(0x44000000) && !Actor.blockedBelow) break;
                    this.setAnimState(14);
                    this.addFlags(0x42000000);
                    this.setAction(this.lookupAction(14));
                    break;
                }
                case 14: {
                    if (!Actor.onGround) break;
                    this.clearFlags(0x42000000);
                    this.setAnimState(10);
                    this.setAction(this.lookupAction(10));
                    break;
                }
                case 15: {
                    // Turning: with timers[6]==1 it waits for the turn action to finish, and
                    // otherwise it leaves on the next tick; attacking decides between the chase
                    // and idle.
                    if (this.timers[6] == 1) {
                        if (!this.hasFlagBits(0x44000000)) break;
                        if (this.attacking) {
                            this.setAnimState(2);
                            this.setAction(this.lookupAction(2));
                            break;
                        }
                        this.setAnimState(0);
                        this.setAction(this.lookupAction(0));
                        break;
                    }
                    if (this.attacking) {
                        this.setAnimState(2);
                        this.setAction(this.lookupAction(2));
                        break;
                    }
                    this.setAnimState(0);
                    this.setAction(this.lookupAction(0));
                    break;
                }
                case 16: {
                    if (!this.hasFlagBits(0x44000000)) break;
                    this.setAnimState(13);
                    this.setAction(this.lookupAction(13));
                    break;
                }
                case 17: {
                    // Row-2 approach: a player within timers[4] starts the pending attack stage
                    // 12; otherwise the actor moves on until a wall or ledge sends it back to the
                    // chase.
                    if (this.canSee(this.timers[4])) {
                        this.setAnimState(3);
                        this.stage = 12;
                        this.pending = true;
                        this.setAction(this.stage);
                        break;
                    }
                    if (Actor.groundAhead && !Actor.blockedFrontR) break;
                    this.setAnimState(2);
                    this.setAction(this.lookupAction(2));
                    break;
                }
                case 18:
                case 19: {
                    // Anims 18 and 19 start the pending attack stage 25 when the player is close;
                    // a player who is only visible makes the actor chase in anim 19.
                    if (this.canSee(this.timers[4])) {
                        this.setAnimState(21);
                        this.stage = 25;
                        this.pending = true;
                        this.setAction(this.stage);
                        break;
                    }
                    if (!this.canSee(this.timers[3])) break;
                    this.attacking = true;
                    this.setAnimState(19);
                    this.setAction(this.lookupAction(19));
                    break;
                }
                case 20: {
                    if (!this.hasFlagBits(0x44000000)) break;
                    this.setAnimState(21);
                    this.stage = 25;
                    this.pending = true;
                    this.setAction(this.stage);
                    break;
                }
                case 21: {
                    if (!this.hasFlagBits(0x44000000)) break;
                    this.setAnimState(18);
                    this.setAction(this.lookupAction(18));
                    break;
                }
                case 22: {
                    // Entry variant 0 plays the timers[12] action after the entry action ends.
                    // Variant 1 goes straight into the chase and re-centres spawnX and spawnY.
                    switch (this.timers[13]) {
                        case 0: {
                            if (!this.hasFlagBits(0x44000000)) break;
                            this.clearFlags(0x42000000);
                            this.setAnimState(23);
                            this.setAction(this.timers[12]);
                            break;
                        }
                        case 1: {
                            if (!this.hasFlagBits(0x44000000)) break;
                            this.attacking = true;
                            this.spawnX = this.posX;
                            this.spawnY = this.posY;
                            this.setAnimState(2);
                            this.setAction(this.lookupAction(2));
                        }
                    }
                    break;
                }
                case 23: {
                    switch (this.timers[13]) {
                        case 0: {
                            if (!Actor.onGround) break;
                            this.attacking = true;
                            this.spawnX = this.posX;
                            this.spawnY = this.posY;
                            this.setAnimState(2);
                            this.setAction(this.lookupAction(2));
                        }
                    }
                    break;
                }
                case 24: {
                    // The spawned actor moves by accX each tick and calls tryHit. It is removed on
                    // touching the player, on leaving isWithinBounds(10), or when blocked in
                    // front.
                    this.alignTo(player);
                    this.posX += this.accX;
                    tryHit(player);
                    if (!overlapsRect(player) && this.isWithinBounds(10) && !Actor.blockedFrontR) break;
                    this.remove(false);
                }
            }
        }
    }

    /**
     * Serves classActions 9 and 10. Health comes from attr 16400, and every finished strike
     * removes 10; at zero or below it plays actions 1 and 2 and then removes itself.
     */
    public void updateBreakable() {
        PlayerActor player = GameConfig.playerActor;
        if (this.hasFlagBits(0x40080000)) {
            this.hitBox[0] = this.getAttr(16400);
            this.timers[0] = this.getDirection();
            this.clearFlags(0x40080000);
        } else {
            // The stored direction is re-applied every tick. Touching sets the player's
            // blockedFlag, and the player's box 2 meeting this actor's box 1 starts the struck
            // action 5.
            if (this.actionId == 0) {
                this.setDirection(this.timers[0]);
                if (this.overlapsWith(player)) {
                    player.blockedFlag = true;
                    this.getBox(1, Actor.scratchRect);
                    player.getBox(2, Actor.scratchRect2);
                    if (MathUtil.rectsOverlap(Actor.scratchRect, Actor.scratchRect2)) {
                        this.setAction(5);
                    }
                }
            }
            if (this.actionId == 5 && this.hasFlagBits(0x44000000)) {
                this.setAction(0);
                // For example, health 30 survives two strikes and reaches 0 on the third, which
                // switches to action 1.
                this.hitBox[0] = (short) (this.hitBox[0] - 10);
                if (this.hitBox[0] <= 0) {
                    this.setAction(1);
                    this.setDirection(this.timers[0]);
                }
            }
            if (this.actionId == 1 && this.hasFlagBits(0x44000000)) {
                this.setAction(2);
            }
            // waitTimer is not reset in this method, so the removal test reads the running tick
            // count.
            if (this.actionId == 2 && this.waitTimer > 10) {
                this.remove(false);
                this.addFlags(0x80000080);
            }
            this.waitTimer += 1;
        }
    }

    /**
     * Used while chasing: try a ranged attack, then a skill, then row 2's anim 17 (60% of the
     * time), and otherwise anim 12.
     */
    private void chooseAction() {

        if (findTarget()) return ;
        if (trySkill()) return;
        if (timers[7] == 2 && MathUtil.randomRange(0, 100) < 60) {
            setAnimState(17);
            setAction(lookupAction(17));
        }
        else {
            setAnimState(12);
            setAction(lookupAction(12));
        }
    }

    /**
     * Returns false right away when randomRange(0, 100) is below 20. Otherwise it checks the near
     * range timers[4] before the far range timers[14], and sets stage to an action id that depends
     * on the row.
     */
    private boolean findTarget() {
        if (MathUtil.randomRange(0, 100) < 20) {
            return false;
        }
        if (canSee(timers[4])) {
            setAnimState(3);
            switch (timers[7]) {
                case 0 : stage = 8; break;
                case 1 : stage = 11; break;
                case 2: {
                    // Row 2 uses action 11 near the player only when the player faces the same way
                    // as this actor; otherwise it uses 9.
                    if (GameConfig.playerActor.getDirection() == getDirection() && GameConfig.playerActor instanceof PlayerActor) {
                        stage = 11;
                    } else {
                        stage = 9;
                    }
                    break;
                }
            }
            setAction(stage);
            return true;
        }
        if (canSee(timers[14])) {
            setAnimState(3);
            switch (timers[7]) {
                case 0 : stage = 11; break;
                case 1 : stage = 8; break;
                case 2 : stage = 10; break;
            }
            setAction(stage);
            return true;
        }
        return false;
    }

    /**
     * Spawns an actor of the same class in action 22 at the left-bottom corner of box 2, in fixed
     * point. Its last argument is true when the direction is -1.
     */
    private void fire() {
        getBox(2, Actor.scratchRect);
        if (Actor.scratchRect != null) {
            Actor.spawn(classId, 22, Actor.scratchRect[0] << 8, Actor.scratchRect[3] << 8, getDirection() == -1);
        }
    }

    // a boss that stands or patrols notices the player's attack
    public void notifyAttack(PlayerActor player) {
        // Only idle (anim 0) or walking (anim 1) bosses switch to the chase; other states ignore
        // the notice.
        if (this.imageId == 0 || this.imageId == 1) {
            this.attacking = true;
            this.setAnimState(2);
            this.setAction(this.lookupAction(2));
        }
    }

    /**
     * Row timers[7] of actionTable: for example, row 1 with index 2 gives action 4. Rows 0 and 1
     * hold 17 entries and row 2 holds 22, so indexes 17 to 21 resolve only in row 2.
     */
    private int lookupAction(int index) {
        return actionTable[timers[7]][index];
    }

    public byte[][] getFrameData() {
        // Returns Actor.codes together with an empty second array.
        return new byte[][] {Actor.codes, new byte[0]};
    }

    public void initState() {
        super.initState();
        // Objects with class flag 2 start from reset state with moveFlags bit 0x1000000 added.
        if (this.hasClassFlag(2)) {
            this.resetState();
            this.moveFlags |= 0x1000000;
        }
    }

    /**
     * The eye point is 30 units above the actor's position. The player must be on the side that
     * matches bits -2147483647 (the flip value passed to renderDefault), less than 63 units away
     * vertically, and reachable by stepLine to one of two player points. For example, range 80 at
     * x 200 against a player at 150 sees the player, because 50 <= 80.
     */
    public boolean canSee(int range) {
        // A range of zero or below disables that check, so a setup value of 0 turns off the attack
        // or sight that uses it.
        if (range <= 0) {
            return false;
        } else {
            PlayerActor pa = GameConfig.playerActor;
            int x1 = this.posX >> 8;
            int y1 = this.posY >> 8;
            int x2 = pa.posX >> 8;
            int y2 = pa.posY >> 8;
            y1 -= 30;
            if (x1 > x2 != hasFlagBits(-2147483647)) {
                return false;
            }
            else if (Math.abs(y2 - y1) >= 63) {
                return false;
            }
            else if (!Actor.stepLine(x1, y1, x2, y2 + pa.getAttr(3)) && !Actor.stepLine(x1, y1, x2, y2 + pa.getAttr(1))) {
                return false;
            } else if (Math.abs(x1 - x2) <= range) {
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Fires only when timers[1] is 1 and randomRange(0, 100) is below 30.
     */
    private boolean trySkill() {
        if ((timers[1] == 1) && (MathUtil.randomRange(0, 100) < 30)) {
            setAnimState(16);
            setAction(lookupAction(16));
            return true;
        }
        return false;
    }

    /**
     * For example, moving right from spawn x 100 with range 40, it stays true while posX < 140 <<
     * 8. When accX is 0 it is always false.
     */
    public boolean isPastRange(int range) {
        if (accX > 0 && posX < spawnX + (range << 8) || accX < 0 && posX > spawnX - (range << 8)) {
            return true;
        }
        return false;
    }

    private boolean isOutOfRange(int range) {
        return !canSee(range);
    }

    /**
     * Screen position is the whole-unit position minus the camera. Class 13 in action 13 is drawn
     * at the fixed screen point 120, 160 instead.
     */
    public void draw(Graphics g) {
        if (animId < 0) {
            return;
        }
        if (classId == 22) {
            drawRope(g);
        }
        else {
            Animation anim = GameConfig.animations[animId];
            int x = (posX >> 8) - GameConfig.cameraX;
            int y = (posY >> 8) - GameConfig.cameraY;
            if (actionId == 13 && classId == 13) {
                anim.renderDefault(g, actionId, sequenceIndex, 120, 160, hasFlagBits(-2147483647));
            }
            else {
                anim.renderDefault(g, actionId, sequenceIndex, x, y, hasFlagBits(-2147483647));
            }
        }
        switch (classId) {
            case 17: label = "范帮主"; break;
            case 18: label = "赛尚鄂"; break;
            case 19: label = "1"; break;
            case 20: label = "阎基"; break;
            case 21: label = "苗人凤"; break;
            case 38: label = "范鸣";
        }
        // The name and health gauge appear only for the six listed classes, only in play mode, and
        // only when offsets[22] is above 75.
        if ((classId == 21 || classId == 19 || classId == 20 || classId == 38 || classId == 17 || classId == 18) && GameConfig.offsets[22] > 75 && GameConfig.gameMode == GameConfig.MODE_PLAY) {
            g.setColor(0x00ffff00);
            g.drawString(label, 2, 260, 0);
            GameConfig.drawGauge(g, hitBox[0], GameConfig.offsets[22]);
        }
        this.clearHook();

    }

    /**
     * Angle source: a player swinging on this rope supplies swayPos, and timers[2] becomes
     * ropeLength / segment length. A player on another rope or swaying resets the angle to 64.
     * After the player leaves this rope, updateSway keeps feeding swayPos.
     */
    public void drawRope(Graphics g) {
        if (GameConfig.playerActor.imageId == 24 && GameConfig.playerActor.lastState == actorId) {
            timers[0] = GameConfig.playerActor.swayPos;
            timers[2] = GameConfig.playerActor.ropeLength / timers[3];
        } else if (GameConfig.playerActor.swaying || GameConfig.playerActor.imageId == 24) {
            timers[0] = 64;
        } else if (GameConfig.playerActor.lastState == actorId){
            GameConfig.playerActor.updateSway();
            timers[0] = GameConfig.playerActor.swayPos;
        }

        Animation anim = GameConfig.animations[animId];
        g.setColor(0xff00);
        int x = posX;
        int y = posY;
        int _x1 = x;
        int _y1 = y;
        // The anchor uses action 1 and each segment uses action 0, and every segment is placed one
        // segment length from the previous one.
        anim.renderDefault(g, 1, 0, (x >>8) - GameConfig.cameraX, (y >>8) - GameConfig.cameraY, hasFlagBits(-2147483647));
        // 先沿角度画 timers[2] 节, 其余节竖直向下
        for (int i = 1, x1 = x, y1 = y; i <= timers[1]; i += 1, x1 = _x1, y1 = _y1) {
            if (i == 0) {
                _x1 = x1;
                _y1 = y1;
            } else if (i <= timers[2]) {
                _x1 += MathUtil.cosScaled(timers[3] << 8, timers[0]);
                _y1 += MathUtil.sinScaled(timers[3] << 8, timers[0]);
            } else {
                _x1 = x1;
                _y1 += timers[3] << 8;

            }
            anim.renderDefault(g, 0, 0, (_x1 >>8) - GameConfig.cameraX, (_y1 >>8) - GameConfig.cameraY, hasFlagBits(-2147483647));
        }

    }

    /**
     * Called at the end of draw; it has no body here.
     */
    public void clearHook() {

    }

    // 记录玩家左右两侧最近的怪物
    public void registerNearby() {
        // Compares horizontal box centres: (boxes[2] + boxes[0]) << 7 is the midpoint in fixed
        // point. For example, boxes 0 and 20 give 2560, which is 10 << 8.
        PlayerActor player = GameConfig.playerActor;
        boolean onLeft = (this.posX + ((int)this.boxes[2] + (int)this.boxes[0] << 7) < player.posX + ((int)player.boxes[2] + (int)player.boxes[0] << 7));
        Monster target = onLeft ? player.nearTarget : player.altTarget;
        // A stored target that is as close as or closer than this one stays. A tie keeps the
        // stored target, and this method never clears either field.
        if (target != null && MathUtil.approxHypot(player.posX - target.posX, player.posY - target.posY) <=
                MathUtil.approxHypot(player.posX - this.posX, player.posY - this.posY)) {
            return;
        } else if (onLeft) {
            player.nearTarget = this;
        } else {
            player.altTarget = this;
        }
    }

    /**
     * Runs only in play mode; it skips objects that removedWithParent reports, and objects with
     * bits 0x80000020. Then classActions[classId] chooses the updater, and unlisted values do
     * nothing.
     */
    public void tickEvents() {
        if (GameConfig.gameMode != GameConfig.MODE_PLAY) {
            return;
        }
        if (GameConfig.gameMode != 13 && GameConfig.gameMode != 14 && removedWithParent()) {
            return;
        }
        if (this.hasFlagBits(0x80000020)) {
            return;
        }
        switch (GameConfig.classActions[this.classId]) {
            case 1: {
                this.tryEnter();
                break;
            }
            case 2: {
                this.updateBox();
                break;
            }
            case 4: {
                this.updateZone();
                break;
            }
            case 5: 
            case 6: {
                this.updateCombat();
                break;
            }
            case 7: 
            case 8: {
                this.updateSwitch();
                break;
            }
            case 9: 
            case 10: {
                this.updateBreakable();
                break;
            }
            case 11: {
                this.updateCameraZone();
                break;
            }
            case 12: {
                this.updatePickup();
                break;
            }
            case 13: {
                this.updateExitOrCheckpoint();
                break;
            }
            case 22: {
                this.updateRope();
                break;
            }
            case 14: 
            case 15: 
            case 16: 
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 38: {
                this.updateBoss();
                break;
            }
            case 23: {
                this.updateStriker();
                break;
            }
            case 24: {
                this.updatePatrol();
                break;
            }
            case 25: {
                this.updateGuard();
                break;
            }
            case 26: 
            case 37: {
                this.updateContainer();
            }
        }
    }


}
