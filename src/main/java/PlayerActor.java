/*
 * Drives the player character as a per-tick state machine built on Actor. tick() runs the shared
 * steps (push against neighbours, movement with a linked object, hit and damage handling, combo
 * timing) and then dispatches on imageId to one handler. Each handler reads KeyInput and the
 * static collision and trigger flags on Actor, then changes state with setAnimState followed by
 * setAction or moveRelative on an entry of ActionState.table[state][index]. Most handlers leave an
 * action only when hasFlagBits(1140850688) reports true, the condition used throughout for moving
 * on. Positions and speeds are fixed point with 8 fractional bits, so pixel values are shifted by
 * 8. Combo progress lives in static fields, and the trigger booleans hasPortal, pendingTeleport,
 * ledgeFlag, attackFlag and blockedFlag are cleared at the end of every tick that reaches the
 * dispatch.
 */
import javax.microedition.lcdui.Graphics;

public class PlayerActor extends Actor{
	/**
	 * Magnitude of the sway acceleration on a rope: rope pumping and state 24 entry copy it into
	 * swaySpeed with a sign; the constructor sets it to 2.
	 */
	public int jumpSpeed;
	/**
	 * Each row is a chain of action ids that tryCombo plays in order; the row is picked by
	 * comboIndex and the position in it by comboStep.
	 */
	public static final int [][] comboSequences ={
		{40,41,42},{61,62,63}
	};
	/**
	 * Number of combo rows (2 here); bit i of pendingCombo stands for row i.
	 */
	public static final int comboCount = comboSequences.length;
	/**
	 * Key code that updateCombo must see pressed for row i at step comboStep; every entry is
	 * 16384, the same key that checkAttack treats as the attack key.
	 */
	public static final int [][]comboThresholds ={
		{16384,16384,16384},{16384,16384,16384}
	};
	/**
	 * When true, the 0x2000000 camera mode in updateCamera also calls clampCamera.
	 */
	public static boolean lockCamera = false;
	/**
	 * Cap on the absolute sway velocity in updateSway; with the constructor value 15, a velocity
	 * of 16 is cut back to 15.
	 */
	public int maxSwing;
	/**
	 * Tick count handed to tickCounter in handleStand; when that reports true with no key pressed,
	 * standing switches to the table[0][1] action.
	 */
	public int attackWindow;
    public static int stepSize = 10;
	/**
	 * Bitmask of combo rows still allowed; startCombo sets it, updateCombo drops rows that lose
	 * out, and tryCombo clears a row once its last step has played.
	 */
	public static int pendingCombo;
	/**
	 * Position inside the current combo row; reset to 0 by startCombo and advanced by tryCombo.
	 */
	public static byte comboStep;
	/**
	 * Row chosen by updateCombo for the next tryCombo, or -1 when none is waiting; tryCombo resets
	 * it to -1 after use.
	 */
	public static int comboIndex;
	/**
	 * Health written to hitBox[0] by restoreHealth and when handleDying continues the game.
	 */
	public static short fullHealth = 100;
	/**
	 * Swing angle used by handleRopeClimb, kept between 0 and 128 by updateSway; 64 is the value
	 * set on entering the rope, where the player hangs straight below the anchor.
	 */
	public int swayPos;
	/**
	 * Added to swayVelocity every tick by updateSway; its sign is flipped when the swing passes
	 * the centre after a turn.
	 */
	public int swaySpeed;
	/**
	 * Added to swayPos every tick by updateSway, limited to plus or minus maxSwing.
	 */
	public int swayVelocity;
	public boolean attackFlag;
	public boolean blockedFlag;
	/**
	 * Gates rope climbing: handleRopeClimb changes ropeLength only while this is true.
	 */
	public boolean controlsEnabled;
	/**
	 * Rope length at which climbing down in handleRopeClimb lets go and switches to the fall
	 * state.
	 */
	public int maxRun;
	public int boardingX;
	/**
	 * Position handleBoat moves the player to when GameConfig.focusIdx is 11 and exitReady is
	 * false.
	 */
	public int landingX;
	public int landingY;
	/**
	 * Static selector for attackNearby: while nonzero, every actor in the GameConfig list is
	 * tested; at 0 only nearTarget or altTarget is.
	 */
	public static int facing = 1;
	/**
	 * Makes handleSpawnTriggers enter the rope state 24; cleared at the end of every dispatched
	 * tick, so it lasts one tick.
	 */
	public boolean pendingTeleport;
	public int lastState;
	public boolean hasPortal;
	public static int debugLevel=0;
	/**
	 * Lower y limit in pixels used with ledgeLeft: handleSpawnTriggers may snap posY to it,
	 * handleWallClimb grabs only near it, and handleSpring drops into the fall state once the box
	 * bottom passes below it.
	 */
	public int ledgeRight;
	/**
	 * Direction applied with setDirection when a ledge is grabbed.
	 */
	public int ledgeGrip;
	/**
	 * Upper y limit in pixels for the ledge states: climbing in table[23][2] stops (accY 0) when
	 * the box bottom rises above it.
	 */
	public int ledgeLeft;
	/**
	 * Fixed-point x of the ledge grab; one pixel is added when the grab direction is -1.
	 */
	public int ledgeX;
	/**
	 * Ledge trigger read by handleSpawnTriggers and handleWallClimb; cleared at the end of every
	 * dispatched tick.
	 */
	public boolean ledgeFlag;
	/**
	 * Set by updateSway when the swing turns at an end; the next pass through the centre consumes
	 * it to decide whether to settle or reverse acceleration.
	 */
	public boolean swayFlip;
	public static boolean paused;
    /**
     * True while in the cutscene state 36; handleCutscene sets it each tick and tick clears it as
     * soon as imageId is anything else.
     */
    public boolean inSpecialMove = false;
    /**
     * Attack candidate used when flag bits -2147483647 are set (nearTarget) or clear (altTarget);
     * both are set to null after every tick in tickEvents.
     */
    public Monster nearTarget;
    /**
     * Fixed-point anchor of the rope; the swing offset from cosScaled and sinScaled is added to it
     * each rope tick.
     */
    public int ropeX;
    public int ropeY;
    /**
     * When set, reaching GameConfig.focusIdx 11 in the boat state ends the game with
     * setGameResult(false) instead of landing.
     */
    public boolean exitReady;
    public static long lastMoveTick=-1;
    public static long lastSwapTick=-1;
    /**
     * One-shot latches for pumping the swing: a direction key adds speed once, then must wait
     * until updateSway turns or settles the swing and sets the latch again.
     */
    public boolean swapLeftReady;
    public boolean swapRightReady;
    /**
     * Rope length in pixels; shifted by 8 to give the fixed-point swing radius, and never
     * shortened below 5.
     */
    public int ropeLength;
    public Monster altTarget;
    public int pendingFrame;
    /**
     * Direction given to setDirection when handleSpawnTriggers enters state 20.
     */
    public  int targetCoord;
    /**
     * minY and maxY bound posX (fixed point) in the bars and swim entries; handleBars keeps the
     * collision box between them.
     */
    public int minY;
    public int maxY;
    /**
     * Floor for posY when handleSpawnTriggers enters state 18: a smaller posY is raised to it.
     */
    public int minPosY;
    /**
     * Picks the state a hasPortal trigger enters: 0 gives 19, 1 gives 18, 2 gives 20, 3 gives 30;
     * handleDive also drops to the fall state at 4.
     */
    public int aiTarget;
    /**
     * Fixed-point point that the bars, dive and swim entries snap to; swim places the player one
     * pixel (256) below centerY.
     */
    public  int centerX;
    public int centerY;
    /**
     * Counts qualifying ticks in handleRun before it stands the player up; reset to 0 when it
     * does.
     */
    public  int idleCounter = 0;
    /**
     * posY recorded by setAnimState on entering states 5, 6 and 14.
     */
    public int lastY;
    /**
     * True while the rope swing is at rest; updateSway does nothing then, and the first pump
     * starts it.
     */
    public boolean swaying;
    /**
     * Direction of the current half-swing; updateSway flips it when the velocity turns against it.
     */
    public boolean swayDirRight;
    /**
     * Ticks left for updateCombo to look for the next combo key: 10 after startCombo or tryCombo,
     * -1 once a row has been chosen, so the search stops until reset.
     */
    public int comboCooldown;
    public int [] history= new int[400];
    /**
     * Passed unchanged to Animation.renderWithPalette in draw.
     */
    public short[] drawFlags;
    
    
    /**
     * Starts with the rope at rest (swaying true) and the sway parameters the rope code relies on:
     * acceleration 2, swing cap 15, and an idle window of 60 for handleStand.
     */
    public PlayerActor(){
        swaySpeed=2;
        swaying=true;
        maxSwing=15;jumpSpeed=2;
        attackWindow=60;
    }

	/**
	 * Runs the attack states 8 and 9; while canAct allows, the frame event is applied through
	 * refreshHeader and attackNearby(17) hits anything overlapping before finishTurn.
	 */
	public void handleAttack() { //states 8 and 9
        if (canAct()) {
            refreshHeader();
            attackNearby(17);
            finishTurn();
            
        }

        // Outside the three finishing actions table[8][7], [8][8] and [8][9] a special move can be
        // bought from GameConfig.pendingCounts[1]: key 1024 costs 1 (action 44), key 2048 costs 2
        // (action 65), key 16 costs 3 (action 66); the checks run in that order, so at most one is
        // bought per tick, and with a count of 2 only the first two are affordable.
        if (actionId != ActionState.table[8][7] && actionId != ActionState.table[8][8] && actionId != ActionState.table[8][9]) {
            if (KeyInput.isPressed(1024) && GameConfig.pendingCounts[1] > 0) {
                GameConfig.pendingCounts[1]--;
                setAction(44);
                return;
            } else if (KeyInput.isPressed(2048) && GameConfig.pendingCounts[1] > 1) {
                GameConfig.pendingCounts[1] -= 2;
                setAction(65);
                return;
            } else if (KeyInput.isPressed(16) && GameConfig.pendingCounts[1] > 2) {
                GameConfig.pendingCounts[1] -= 3;
                setAction(66);
                return;
            }
            // When the action ends in the air the player falls; on the ground tryCombo may chain
            // the next step, otherwise the player stands.
            if (!Actor.onGround && this.hasFlagBits(1140850688)) {
                this.setAnimState(6);
                this.setAction(ActionState.table[6][0]);
                return;
            }
            else if (this.hasFlagBits(1140850688)) {
                if (!this.tryCombo()) {
                    this.setAnimState(0);
                    this.setAction(ActionState.table[0][0]);
                }

                // Clears the hit bits that attackNearby sets, so tryCombo can only continue past
                // step 0 if the new step lands a hit again.
                this.clearFlags(1073807360);
            }
        } else if (this.hasFlagBits(1140850688)) {
            if (!Actor.onGround) {
                this.setAnimState(6);
                this.setAction(ActionState.table[6][0]);
                return;
            }
            else {
                this.setAnimState(0);
                this.setAction(ActionState.table[0][0]);
             }
        }

    }
	/**
	 * State 12 has two directions: table[12][1] (entered from stand or crouch with key 2 under
	 * hitCeiling) ends in the hang state 13 keeping the current facing, while table[12][0] ends
	 * through standUp.
	 */
	public void handleLedgeClimb() { //state 12
        if (this.actionId == ActionState.table[12][1]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAnimState(13);
                this.setDirection(this.getDirection());
                this.setAction(ActionState.table[13][0]);
            }
        }
        else if (this.actionId == ActionState.table[12][0]) {
            if (this.hasFlagBits(1140850688)) {
                this.standUp();
            }
        }

    }
	/**
	 * At the end of the box climb the triggers are checked and the player is placed standing;
	 * 1107296256 is cleared before and again after checkTriggers and moveRelative, so neither call
	 * leaves those bits set.
	 */
	public void handleClimbBox() { //state 27
        if (actionId == ActionState.table[27][0] && hasFlagBits(1140850688)) {
            clearFlags(1107296256);
            this.checkTriggers();
            setAnimState(0);
            moveRelative(ActionState.table[0][0], 8, 3);
            clearFlags(1107296256);
        }
    }
	/**
	 * Ladder state 28; action table[28][0] is the climb itself, [1] and [2] leave at the bottom
	 * and top, [3] attacks, [4] slides, [5] jumps off sideways and then continues as table[5][4]
	 * without leaving imageId 28, which is why that jump action is handled here.
	 */
	public void handleClimb() { //state 28
        if (this.actionId == ActionState.table[28][0]) {
            // A key counts when either held or newly pressed this tick.
            boolean keyUp = KeyInput.isDown(1) | KeyInput.isPressed(1);
            boolean keyDown = KeyInput.isDown(2) | KeyInput.isPressed(2);
            boolean keyLeft = KeyInput.isDown(4) | KeyInput.isPressed(4);
            boolean keyRight = KeyInput.isDown(8) | KeyInput.isPressed(8);
            // Moving up with slopeFlag and blockedAbove both clear tops out: posY snaps to the
            // last pixel of the tile row holding the box top, e.g. box top 37 gives 37/16*16 + 15
            // = 47, stored as 47*256.
            if (this.accY < 0 && !Actor.slopeFlag && !Actor.blockedAbove) {
                this.getBox(1, Actor.scratchRect);
                this.posY = 256 * (Actor.scratchRect[1] / 16 * 16 + 16 - 1);
                this.clearFlags(1241513984);
                this.setAction(ActionState.table[28][2]);
                return;
            } 

            // Moving down onto ground forces the down key and sets the 1140850688 bits so the
            // step-off branch below runs this tick.
            if (this.accY > 0 && Actor.onGround) {
                keyDown = true;
                this.addFlags(1140850688);
            }
            else if (this.accY > 0 && !Actor.slopeFlag) {
                this.setAnimState(6);
                this.moveRelative(ActionState.table[6][0], -1, 1);
            }
            

            // Clears the bits that the loop-back from [1], [2] and the ladder grab set together
            // with timers[0].
            this.clearFlags(1342177280);
            // A double tap of key 2 starts the slide table[28][4].
            if (KeyInput.isDoubleTapped(2)) {
                this.clearFlags(1509949440);
                this.setAction(ActionState.table[28][4]);
                return;
            }

            // The ladder attack only starts if findNearest returns an actor whose hitBox[0] is
            // still positive.
            if (KeyInput.isPressed(16384)) { 
                this.getBoxCopy(1, Actor.scratchRect);
                Actor hit = findNearest(-1, 1, 20, 0, -1);
                if (hit != null && hit.hitBox[0] > 0) {
                    this.setAction(ActionState.table[28][3]);
                }
            }

            // timers[0] is 1 right after re-entering [0] from a loop-back or a grab; it sets the
            // 1140850688 bits once so movement input is read at once instead of waiting.
            if (this.timers[0] == 1) {
                this.addFlags(1140850688);
                this.timers[0] = 0;
            }

            // Movement input is read only while the 1140850688 bits hold.
            if (!this.hasFlagBits(1140850688)) {
                return;
            }

            // Up is honoured unless already moving down, down unless already moving up; with
            // blockedAbove an up press does not restart the climb cycle.
            if (keyUp && this.accY <= 0 || keyDown && this.accY >= 0) {
                if (!keyUp || !Actor.blockedAbove) {
                    // A nonzero sequenceIndex at this moment adds 1207959552, which later lets [1]
                    // or [2] loop back into climbing instead of leaving the ladder.
                    if (this.sequenceIndex == 0) {
                        this.addFlags(1107296256);
                        this.clearFlags(1207959552);
                        this.setAction(ActionState.table[28][0]);
                    }
                    else {
                        this.addFlags(1107296256);
                        this.addFlags(1207959552);
                        this.setAction(ActionState.table[28][0]);
                    }

                    // Vertical speed of 1024, that is 4 pixels in fixed point, upward for key up
                    // and downward otherwise.
                    this.accY = keyUp ? -1024 : 1024;
                }

                // Reaching ground while going down snaps posY to the last pixel of the row holding
                // the box bottom and plays the bottom exit [1].
                if (keyDown) { 
                    if (Actor.onGround) {
                        this.getBox(1, Actor.scratchRect);
                        this.posY = 256 * (Actor.scratchRect[3] / 16 * 16 + 16 - 1);
                        this.clearFlags(1241513984);
                        this.addFlags(1107296256);
                        this.setAction(ActionState.table[28][1]);
                    } 
                }
                else if (keyUp && !Actor.slopeFlag && !Actor.blockedAbove) {
                    this.getBox(1, Actor.scratchRect);
                    this.posY = 256 * (Actor.scratchRect[1] / 16 * 16 + 16 - 1);
                    this.clearFlags(1241513984); 
                    this.setAction(ActionState.table[28][2]);
                    return;
                }
            }
            else if (!keyLeft && !keyRight) {
                this.actionTimer = -1;
                this.accY = 0;
            }
            else if (keyLeft) {
                this.setDirection(-1);
                this.clearFlags(1509949440);
                this.setAction(ActionState.table[28][5]);
            }
            else { 
                this.clearFlags(1509949440);
                this.setDirection(1);
                this.setAction(ActionState.table[28][5]);
            }
        }
        else if (this.actionId == ActionState.table[28][1]) {
            if (this.hasFlagBits(1140850688)) {
                this.clearFlags(1107296256);
                if (this.hasFlagBits(1207959552)) {
                    this.clearFlags(1207959552);
                    this.addFlags(1342177280);
                    this.setAction(ActionState.table[28][0]);
                    this.posY -= this.boxes[3] + 1 << 8;
                    this.timers[0] = 1;
                    return;
                }

                this.setAnimState(0);
                this.setAction(ActionState.table[0][0]);
            }
        }
        else if (this.actionId == ActionState.table[28][2]) {
            if (this.hasFlagBits(1207959552)) {
                if (this.hasFlagBits(1140850688)) {
                    this.addFlags(1342177280);
                    this.timers[0] = 1;
                    this.setAction(ActionState.table[28][0]);
                }
            }
            else if(this.hasFlagBits(1140850688)) {
                this.setAnimState(0);
                this.setAction(ActionState.table[0][0]);
                return;
            }
        }
        else if (this.actionId == ActionState.table[28][4]) {
            this.attackNearby(100);
            if (this.accY > 0 && !Actor.slopeFlag) {
                this.setAnimState(6);
                this.moveRelative(ActionState.table[6][0], -1, 1);
            }

            if (Actor.onGround) {
                this.getBox(1, Actor.scratchRect);
                this.posY = 256 * (Actor.scratchRect[3] / 16 * 16 + 16 - 1);
                this.setAnimState(0);
                this.setAction(ActionState.table[0][0]);
            }
        }
        else if (this.actionId == ActionState.table[28][5]) {
            this.handleSpawnTriggers();
            if (this.hasFlagBits(1140850688)) {
                this.posY += this.boxes[3] << 8;
                this.addFlags(1107296256);
                this.setAction(ActionState.table[5][4]);
            }
        }
        else if (this.actionId == ActionState.table[5][4]) { 
            this.handleSpawnTriggers();
            if (this.hasFlagBits(1140850688)) {
                this.setAnimState(6);
                this.clearFlags(1090519040);
                this.moveRelative(ActionState.table[6][0], -1, 1);
                return;
            }
            if (Actor.onGround) {
                this.clearFlags(1107296256);
                this.setAnimState(7);
                this.setAction(ActionState.table[7][0]);
            }
            if (Actor.slopeFlag) {
                this.setAnimState(28);
                this.addFlags(1342177280);
                this.timers[0] = 1;
                this.setAction(ActionState.table[28][0]);
                this.posX = Actor.tileDestX;
                // Aligns to the ladder with the box bottom at tileLimitY: the box height (boxes[3]
                // - boxes[1]) is subtracted in fixed point, e.g. a height of 30 subtracts 7680.
                this.posY = Actor.tileLimitY - (this.boxes[3] - this.boxes[1] << 8);
                return;
            }
        }
        else if (this.actionId == ActionState.table[28][6]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[28][0]);
            }
        }
        else if (this.actionId == ActionState.table[28][3]) {
            this.attackNearby(0);
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[28][0]);
            }
        }
    }
	/**
	 * State 11: the first action leads into table[11][1]; when that ends,
	 * GameConfig.pendingCounts[0] is reduced by one and clamped at 0.
	 */
	public void handleDying() { //state 11
        if (this.actionId == ActionState.table[11][0]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[11][1]);
            }
        }
        else if (this.hasFlagBits(1140850688)) {
            GameConfig.pendingCounts[0]--;
            GameConfig.pendingCounts[0] = GameConfig.pendingCounts[0] < 0 ? (byte)0 : GameConfig.pendingCounts[0];
            // With a count still above 0 the player is healed to fullHealth and stands; a count of
            // 1 or 0 before the decrement ends the game with setGameResult(true) and MODE_RESULT.
            if (GameConfig.pendingCounts[0] > 0) {
                this.hitBox[0] = fullHealth;
                this.setAnimState(0);
                this.setAction(ActionState.table[0][0]);
                return;
            } else {
                GameConfig.setPaused(false);
                GameConfig.setGameResult(true);
                GameConfig.changeState(GameConfig.MODE_RESULT);
            }
        }

    }
	/**
	 * Falling checks, in order: a slopeFlag grab onto the ladder, the triggers in
	 * handleSpawnTriggers, then landing.
	 */
	public void handleFall() { //state 6
        if (Actor.slopeFlag) {
            this.setAnimState(28);
            this.addFlags(1342177280);
            this.timers[0] = 1;
            this.setAction(ActionState.table[28][0]);
            this.posX = Actor.tileDestX;
            // Same ladder alignment as in handleClimb: box bottom placed at tileLimitY by
            // subtracting the box height in fixed point.
            this.posY = Actor.tileLimitY - (this.boxes[3] - this.boxes[1] << 8);
            return;
        }
        if (handleSpawnTriggers()) {return;}

        if (Actor.onGround) {
            this.setAnimState(7);
            this.setAction(ActionState.table[7][0]);
        }
    }
	/**
	 * Bars state 19; the next x position (posX + accX) is tested so the box edge is held inside
	 * minY..maxY before moving, e.g. minY 25600 and box left -8 clamp posX to 25600 + 2048 = 27648
	 * with accX zeroed.
	 */
	public void handleBars() { //state 19
        this.getBoxCopy(1, Actor.scratchRect);
        if (this.posX + this.accX + (Actor.scratchRect[0] << 8) < this.minY) {
            this.posX = this.minY - (Actor.scratchRect[0] << 8);
            this.accX = 0;
        }
        else if (this.posX + this.accX + (Actor.scratchRect[2] << 8) > this.maxY) {
            this.posX = this.maxY - (Actor.scratchRect[2] << 8);
            this.accX = 0;
        }


        // posY is held at centerY every tick while on the bars.
        this.posY = this.centerY;
        // This runs before the action checks below, so any ending action on the bars returns to
        // the idle table[19][1] in the same tick.
        if (this.hasFlagBits(1140850688)) {
            this.setAction(ActionState.table[19][1]);
        }

        if (this.actionId == ActionState.table[19][1]) {
            // From idle: the forward key starts moving [0]; the back key mirrors first; the attack
            // key 16384 attacks [3]; key 2, or hasPortal not set this tick, drops into the fall
            // state.
            if (!KeyInput.isPressed(this.getSideKey(true)) && !KeyInput.isDown(this.getSideKey(true))) {
                if (!KeyInput.isPressed(this.getSideKey(false)) && !KeyInput.isDown(this.getSideKey(false))) {
                    if (KeyInput.isPressed(16384)) {
                        this.setAction(ActionState.table[19][3]);
                    }
                    else if (KeyInput.isPressed(2) || !this.hasPortal){
                        this.setAnimState(6);
                        this.moveRelative(ActionState.table[6][0], -1, 1);
                    }
                }
                else {
                    this.mirrorBoxes();
                    this.setAction(ActionState.table[19][0]);
                }
            }
            else {
                this.setAction(ActionState.table[19][0]); 
            }
        }
        else if (this.actionId == ActionState.table[19][0]) {
            if (!KeyInput.isDown(this.getSideKey(true)) && !KeyInput.isDown(this.getSideKey(false))) {
                this.setAction(ActionState.table[19][1]);
            }
            else if (KeyInput.isPressed(16384)) { 
                this.setAction(ActionState.table[19][3]);
            }
        }
        else if (this.actionId == ActionState.table[19][3]) {
            this.attackNearby(10);
           
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[19][1]);
            }
        }
        else if (this.actionId == ActionState.table[19][2]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[19][1]);
            }
        }

    }
	// checks the tile column in front of the player and the attached box for a spot to climb onto
	private boolean canClimbBox() {
        // Column next to the front edge of the box 15 pixels out, then one column back toward the
        // player: facing 1 at pixel x 100 with boxes[2] 10 gives (125)/16 - 1 = 6; facing -1 with
        // boxes[0] -10 gives 75/16 + 1 = 5.
        int column = ((this.posX >> 8) + (this.getDirection() == -1 ? this.boxes[0] - 15 : this.boxes[2] + 15)) / 16 + (this.getDirection() == -1 ? 1 : -1);
        int bottomRow = ((this.posY >> 8) + this.boxes[3]) / 16;
        int topRow = ((this.posY >> 8) + this.boxes[1]) / 16;
        // Scans from one box height above the box top down to the box bottom; any tile with
        // attribute 10 in that column forbids the climb.
        for (int row = topRow - (bottomRow - topRow); row <= bottomRow; row++) {
            if (TileMap.getTileAttr(column, row) == 10) {
                return false;
            }
        }
        // The climb also needs a linked object with class flag 16 at the same pixel y; the result
        // goes into the static tileLimit and tileSize, which callers copy into posX and posY.
        if (this.relative != null && this.relative.hasClassFlag(16)) {
            this.relative.getBoxCopy(1, Actor.scratchRect);
            short[] box = Actor.scratchRect;
            if (this.posY >> 8 == this.relative.posY >> 8) {
                // With flag bits -2147483647 set the player must be right of the object and lands
                // at its right box edge; otherwise left of it and at its left edge, in both cases
                // one pixel above the object's box top.
                if (this.hasFlagBits(-2147483647) && this.posX > this.relative.posX) {
                    Actor.tileLimit = this.relative.posX + (box[2] << 8);
                    Actor.tileSize = this.relative.posY + (box[1] << 8) - 256;
                    return true;
                }
                if (!this.hasFlagBits(-2147483647) && this.posX < this.relative.posX) {
                    Actor.tileLimit = this.relative.posX + (box[0] << 8);
                    Actor.tileSize = this.relative.posY + (box[1] << 8) - 256;
                    return true;
                }
            }
        }
        return false;
    }
	/**
	 * Stays in state 15 only while swapFlag is set, nothing is above or ahead, and the combined
	 * key mask 1 | getOppositeKey(true) is held; otherwise the player falls.
	 */
	public void handleRollWait() { //state 15
        if (!Actor.swapFlag || Actor.blockedAbove || Actor.groundAhead || !KeyInput.isDown(1 | this.getOppositeKey(true))) {
            this.setAnimState(6);
            this.setAction(ActionState.table[6][0]);
        }

    }
	/**
	 * Hanging: key 1 climbs up through table[12][0], key 2 lets go with no horizontal speed, and
	 * the remaining actions return to [0] when they end.
	 */
	public void handleHang() { //state 13
        if (KeyInput.isPressed(1)) {
            this.setAnimState(12);
            this.setAction(ActionState.table[12][0]);
            this.addFlags(1107296256);
            return;
        }
        else if (KeyInput.isPressed(2)) {
            this.setAnimState(6);
            this.moveRelative(ActionState.table[6][0], 8, 1);
            this.accX = 0;
            return;
        }
        else if (this.actionId == ActionState.table[13][3]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[13][0]);
            }
        }
        else if (this.actionId == ActionState.table[13][1]) {
            // The table[13][1] hold lasts at most 30 ticks of waitTimer before the player drops.
            if (this.waitTimer >= 30) {
                this.setAnimState(6);
                this.moveRelative(ActionState.table[6][0], 8, 1);
                this.accX = 0;
            }
        }
        else if (this.actionId == ActionState.table[13][2]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[13][0]);
            }
        }
    }
	/**
	 * Maps to the key codes 64 and 32 by facing: with flag bits -2147483647 clear, true gives 64
	 * and false gives 32; with the bits set the results swap.
	 */
	public int getOppositeKey(boolean key) {
        return key != this.hasFlagBits(-2147483647) ? 64 : 32;
    }
	
	/**
	 * Cutscene state 36: [0] leads to [1], key 2 from [1] leaves through [3], [2] returns to [1],
	 * and [3] ends standing.
	 */
	public void handleCutscene() { //state 36
        inSpecialMove=true;
        if (this.actionId == ActionState.table[36][0]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[36][1]);
            }
        }
        else if (this.actionId == ActionState.table[36][1]) {
            if (!KeyInput.isPressed(2) && !KeyInput.isDown(2)) {
                if (KeyInput.isPressed(16384)) {

                }
            }
            else {
                this.setAction(ActionState.table[36][3]);
            }
        }
        else if (this.actionId == ActionState.table[36][2]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[36][1]);
            }
        }
        else if (this.actionId == ActionState.table[36][3]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAnimState(0);
                this.setAction(ActionState.table[0][0]);
            }
        }

    }
	/**
	 * State 23: with pitFlag set, key 1 moves the player onto the tile target and into the ledge
	 * climb table[12][0] before the action checks run.
	 */
	public void handleSpring() { //state 23
        if (Actor.pitFlag && (KeyInput.isPressed(1) || KeyInput.isDown(1))) {
            this.posX = Actor.tileDestX;
            this.posY = Actor.tileLimitY;
            this.setAnimState(12);
            this.setAction(ActionState.table[12][0]);
            this.addFlags(1107296256);
        }
        // The check for [1] below is a separate if, so [0] ending moves on to [1] and is handled
        // as [1] in the same tick.
        if (this.actionId == ActionState.table[23][0]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[23][1]);
            }
        }
        // From [1], key 1 starts climbing [2] and key 2 descending [3]; if both are pressed, key 2
        // wins because it is applied last.
        if (this.actionId == ActionState.table[23][1]) {
            if (KeyInput.isPressed(1)) { 
                this.setAction(ActionState.table[23][2]);
            }
            if (KeyInput.isPressed(2)) {
                this.setAction(ActionState.table[23][3]);
            }
        }
        else if (this.actionId == ActionState.table[23][2]) {
            // Climbing stops as soon as key 1 is released, and the vertical speed is zeroed while
            // the box bottom is above ledgeLeft.
            if (!KeyInput.isDown(1)) {
                this.setAction(ActionState.table[23][1]);
                return;
            }

            this.getBox(1, Actor.scratchRect);
            if (Actor.scratchRect[3] < this.ledgeLeft) {
                this.accY = 0;
            }
        }
        else if (this.actionId == ActionState.table[23][3]) {
            // Descending returns to [1] on release, and drops into the fall state once the box
            // bottom goes below ledgeRight.
            if (!KeyInput.isDown(2)) {
                this.setAction(ActionState.table[23][1]);
            }

            this.getBox(1, Actor.scratchRect);
            if (Actor.scratchRect[3] > this.ledgeRight) {
                this.setAnimState(6);
                this.moveRelative(ActionState.table[6][0], -1, 1);
            }
        }
        else if (this.actionId == 11) {
            this.getBox(0, Actor.scratchRect);
            this.setAnimState(8);
            this.setAction(ActionState.table[36][1]);
        }

    }  
	/**
	 * Stun state 35 attacks with mode 1000 every tick and stands up when its action ends.
	 */
	public void handleStun() { //state 35
        this.attackNearby(1000);
        if (this.actionId == ActionState.table[35][0]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAnimState(0);
                this.moveRelative(ActionState.table[0][0], 8, -1);
            }
        }
    }

   
	
	/**
	 * Hurt state 10: frame events are applied while canAct allows; at the end the player returns
	 * to state 0 or 4 if that was prevId, otherwise standUp picks the posture.
	 */
	public void handleHurt() { //state 10
        if (this.canAct()) {
            this.refreshHeader();
            this.finishTurn();
        }

        if (this.hasFlagBits(1140850688)) {
            this.clearFlags(1509949440);
            if (this.prevId == 0) {
                this.setAnimState(this.prevId);
                this.setAction(ActionState.table[0][0]);
            } else if (this.prevId == 4) {
                this.setAnimState(this.prevId);
                this.setAction(ActionState.table[4][0]);
            } else {
                this.standUp();
            }
        }

    }
	
	/**
	 * Boat state 45: [0] leads into [1]; the check on GameConfig.focusIdx 11 runs every tick and
	 * either ends the game or lands the player.
	 */
	public void handleBoat() { //state 45
        if (this.actionId == ActionState.table[45][0]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[45][1]);
            }
        }

        if (GameConfig.focusIdx == 11) {
            if (this.exitReady) {
                GameConfig.setGameResult(false);
                GameConfig.changeState(GameConfig.MODE_RESULT);
            } else {
                // Lands at landingX/landingY, steps physics and the camera once at the new place,
                // then resumes normal speed and play with cutsceneFlag set before the landing
                // action [2].
                this.posX = this.landingX;
                this.posY = this.landingY;
                this.stepPhysics();
                this.updateCamera();
                GameConfig.setSpeedMode(1);
                GameConfig.setPaused(false);
                GameConfig.cutsceneFlag = true;
                this.setAction(ActionState.table[45][2]);
            }
        }

        // When the landing action ends the player stands and the two tiles (0,12) and (0,13) are
        // cleared through GameConfig.
        if (this.actionId == ActionState.table[45][2]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAnimState(0);
                this.setAction(ActionState.table[0][0]);
                GameConfig.clearTile(0, 12);
                GameConfig.clearTile(0, 13);
            }
        }
    }
	/**
	 * Jump state 5; triggers come first and stop the handler when one fires; the back key mirrors
	 * and keys 4 and 8 set horizontal speed to 2048, that is 8 pixels in fixed point.
	 */
	public void handleJump() { //state 5
        if (handleSpawnTriggers()) {return;}
        if (KeyInput.isPressed(this.getSideKey(false))) {
            this.mirrorBoxes();
        }
        if (KeyInput.isPressed(4)) {  this.accX = -2048; }
        if (KeyInput.isPressed(8)) { this.accX = 2048;  }

        // A pit grab needs the player not to have just left the hang (prevId not 13, or waitTimer
        // over 5) and accY below tileHeight << 9, twice the tile height in pixels, e.g. 8192 for
        // 16-pixel tiles.
        if (Actor.pitFlag && (this.prevId != 13 || this.waitTimer > 5) && this.accY < TileMap.tileHeight << 9) {
            this.posX = Actor.tileDestX;
            this.posY = Actor.tileLimitY;
            this.setAnimState(13);
            this.setAction(ActionState.table[13][0]);
            return;
        }
        // With swapFlag set, the combined key mask held and the player not falling, the jump turns
        // into the state 15 wait.
        if (Actor.swapFlag && KeyInput.isDown(1 | this.getOppositeKey(true)) && this.accY <= 0) {
            this.setAnimState(15);
            this.setAction(ActionState.table[15][0]);
            this.clearFlags(1107296256);
        }

        // Start action [0] branches on 1073743872: set (handleRun adds it when table[5][5] is
        // refused) leads to [1] and [2], clear (handleStand clears it) leads to [3] and [4].
        if (this.actionId == ActionState.table[5][0]) {
            if (this.hasFlagBits(1140850688)) {
                if (this.hasFlagBits(1073743872)) {
                    this.setAction(ActionState.table[5][1]);
                }
                else {
                    this.setAction(ActionState.table[5][3]);
                }
            }
        }
        else if (this.actionId == ActionState.table[5][1]) {
            if (this.hasFlagBits(1140850688)) {
                this.clearFlags(1090519040);
                this.setAction(ActionState.table[5][2]);
            }
        }
        else if (this.actionId == ActionState.table[5][3]) {
            if (this.hasFlagBits(1140850688)) {
                this.clearFlags(1090519040);
                this.setAction(ActionState.table[5][4]);
            }
        }
        else if (this.actionId != ActionState.table[5][4] && this.actionId != ActionState.table[5][11]) {
            if (this.actionId == ActionState.table[5][8]) {
                if (this.hasFlagBits(1140850688)) {
                    this.setAction(ActionState.table[5][9]);
                }
            }
            else if (this.actionId == ActionState.table[5][9]) {
                if (this.hasFlagBits(1140850688)) {
                    this.clearFlags(1090519040);
                    this.setAction(ActionState.table[5][10]);
                }
            }
            else if (this.actionId == ActionState.table[5][10]) {
                if (Actor.onGround) {
                    this.setAnimState(7);
                    this.setAction(ActionState.table[7][0]);
                }
            }
        }
        else if (Actor.onGround) {
            this.setAnimState(7);
            this.setAction(ActionState.table[7][0]);
        }

        // The chain [5], [6], [7] is checked on its own after the others and lands into
        // table[7][1] instead of [7][0].
        if (this.actionId == ActionState.table[5][5]) {
            if (this.hasFlagBits(1140850688)) {
                
                this.setAction(ActionState.table[5][6]);
            }
        }
        else if (this.actionId == ActionState.table[5][6]) {
            if (this.hasFlagBits(1140850688)) {
                
                this.clearFlags(1090519040);
                this.setAction(ActionState.table[5][7]);
            }
        }
        else if (this.actionId == ActionState.table[5][7] && Actor.onGround) {
            this.setAnimState(7);
            this.setAction(ActionState.table[7][1]);
        }
        
    }
	// switches into the wall, rope, ledge, hang or launch states when their triggers are set
	public boolean handleSpawnTriggers() {
        // With hasPortal set this always returns true, even when no aiTarget branch runs, e.g.
        // aiTarget 0 with prevId 19 and waitTimer 2; each branch waits a few ticks (3 or 5) before
        // re-entering a state just left.
        if (this.hasPortal) {
            if (this.aiTarget == 0 && (this.prevId != 19 || this.waitTimer > 3)) {
                System.out.println(new StringBuffer().append("m_y============================").append(this.posY).toString());
                this.posY = this.centerY;
                if (this.posX < this.minY) {
                    this.posX = this.minY;
                } else if (this.posX > this.maxY) {
                    this.posX = this.maxY;
                }
                this.setAnimState(19);
                this.setAction(ActionState.table[19][1]);
            } else if (this.aiTarget == 2 && (this.prevId != 20 || this.waitTimer > 3)) {
                this.posX = this.centerX;
                this.posY = this.centerY;
                this.setDirection(this.targetCoord);
                this.setAnimState(20);
                this.setAction(ActionState.table[20][0]);
            } else if (this.aiTarget == 1 && (this.prevId != 18 || this.waitTimer > 3)) {
                this.posX = this.centerX;
                this.setAnimState(18);
                this.moveRelative(ActionState.table[18][1], -1, 1);
                if (this.posY < this.minPosY) {
                    this.posY = this.minPosY;
                }
            } else if (this.aiTarget == 3 && (this.prevId != 30 || this.waitTimer > 5)) {
                // The swim entry sits one pixel (256) below centerY and keeps posX inside
                // minY..maxY.
                this.posY = this.centerY + 256;
                this.setAnimState(30);
                if (this.posX < this.minY) {
                    this.posX = this.minY;
                } else if (this.posX > this.maxY) {
                    this.posX = this.maxY;
                }
                // Entering with a downward speed of at least fallSpeed pixels plays the splash
                // action [4] with particles; slower entries start at [0].
                if (this.accY - (fallSpeed << 8) >= 0) {
                    this.setAction(ActionState.table[30][4]);
                    GameConfig.spawnParticles(false, (this.posX >> 8) - 30, this.posY >> 8, 0, 1, 35, 6, 34, 5, 255, 2, 2, 1);
                } else {
                    this.setAction(ActionState.table[30][0]);
                }
            }
            this.clearFlags(1107296256);
            return true;
        }
        // The remaining triggers are tried in a fixed order: rope, ledge, pit, then wall; the
        // first match wins.
        if (this.pendingTeleport && (this.prevId != 24 || this.waitTimer > 5)) {
            this.moveRelative(ActionState.table[24][0], -1, 1);
            this.setAnimState(24);
            this.clearFlags(1107296256);
            return true;
        }
        if (this.ledgeFlag && (this.prevId != 23 || this.waitTimer > 10)) {
            // Falling toward the ledge picks the nearer limit: at pixel y 100 with ledgeRight 120
            // and ledgeLeft 90, |100 - 120| = 20 is greater than |100 - 90| = 10, so posY snaps to
            // 90; otherwise it snaps to ledgeRight.
            if (this.accY > 0 && Math.abs((this.posY >> 8) - this.ledgeRight) > Math.abs((this.posY >> 8) - this.ledgeLeft)) {
                this.posY = this.ledgeLeft << 8;
            } else {
                this.posY = this.ledgeRight << 8;
            }
            this.setDirection(this.ledgeGrip);
            // Facing -1 shifts the grab one pixel right of ledgeX.
            this.posX = this.ledgeX + ((this.getDirection() == -1 ? 1 : 0) << 8);
            this.moveRelative(ActionState.table[23][0], -1, 3);
            this.setAnimState(23);
            this.clearFlags(1107296256);
            return true;
        }
        if (Actor.pitFlag && (this.prevId != 13 || this.waitTimer > 5)) {
            this.posX = Actor.tileDestX;
            this.posY = Actor.tileLimitY;
            if (this.prevId == 0) {
                this.setAnimState(13);
                this.setAction(ActionState.table[13][3]);
            } else {
                this.setAnimState(13);
                this.setAction(ActionState.table[13][0]);
            }
            return true;
        }
        // A wall ahead stops horizontal motion; with edgeFlag and key 1 (or the 1074003968 bits)
        // the wall jump state 16 starts.
        if (Actor.blockedFrontR) {
            this.accX = 0;
            if ((KeyInput.isPressed(1) || this.hasFlagBits(1074003968)) && Actor.edgeFlag) {
                this.setAnimState(16);
                this.setAction(ActionState.table[16][0]);
                this.moveRelative(34, 8, -1);
                // A fresh key 1 press also moves the player 8 pixels (2048) in the facing
                // direction and sets a horizontal speed of 3840, 15 pixels.
                if (KeyInput.isPressed(1)) {
                    if (this.getDirection() == 1) {
                        this.posX += 2048;
                    } else {
                        this.posX -= 2048;
                    }
                    this.accX = this.getDirection() == 1 ? 3840 : -3840;
                }
                return true;
            }
        }
        // Hitting something above while rising cancels the upward speed; no state change is made,
        // so the result is false.
        if (Actor.blockedAbove && this.accY < 0) {
            this.accY = 0;
        }
        return false;
    }
	/**
	 * State 46 only waits for its action to end and then stands.
	 */
	public void handleStationary() { //state 46
        if (this.actionId == ActionState.table[46][0]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAnimState(0);
                this.setAction(ActionState.table[0][0]);
            }
        }
    }
	/**
	 * Landing falls again if the ground is gone, otherwise hands the posture choice to standUp
	 * when the action ends.
	 */
	public void handleLand() { //state 7
        if (!Actor.onGround) {
            this.setAnimState(6);
            this.setAction(ActionState.table[6][0]);
        }
        else if (this.hasFlagBits(1140850688)) {
	            standUp();
	        
            
        }
    }
	/**
	 * Push state 26 with the linked object in relative: [1] grips without moving, [0] is entered
	 * from walk or run, [2] pushes and [3] pulls; any loss of ground drops into the fall state
	 * first.
	 */
	public void handlePush() { //state 26
        if (!Actor.onGround) {
            this.setAnimState(6);
            this.setAction(ActionState.table[6][0]);
            return;
        }

        if (this.actionId == ActionState.table[26][1]) {
            // With no side key held, the attack key or key 2 lets go: the object is stopped, the
            // player steps 4 pixels (1024) away from it in the direction set by the flag bits, and
            // stands; key 1 may instead climb onto the box.
            if (!KeyInput.isDown(4) && !KeyInput.isDown(8)) {
                if (!KeyInput.isPressed(16384) && !KeyInput.isPressed(2)) {
                    if (KeyInput.isDown(1) && canClimbBox()) {
                        // canClimbBox left the climb target in the static tileLimit and tileSize.
                        posX=Actor.tileLimit; posY=Actor.tileSize;
                        setAnimState(27);
                        addFlags(1107296256);
                        setAction(ActionState.table[27][0]);
                       
                    }
                }
                else {
                    this.relative.accX = 0;
                    this.posX += (this.hasFlagBits(-2147483647) ? -1024 : 1024);
                    this.setAnimState(0);
                    this.setAction(ActionState.table[0][0]);
                }
            }
            else {
                // Holding the side key toward the object (key 4 while right of it, or key 8 while
                // left of it) pushes [2]; the other side pulls [3], but only when canStepBack
                // allows, otherwise nothing changes this tick.
                final boolean leftKey = KeyInput.isDown(4);
                if ((leftKey && this.posX > this.relative.posX) || (!leftKey && this.posX < this.relative.posX)) {
                    this.setAction(ActionState.table[26][2]);
                }
                else {
                    if (!this.canStepBack()) {
                        return;
                    }
                    this.setAction(ActionState.table[26][3]);
                }
                this.followRelative();
            }
        }
        else if (this.actionId == ActionState.table[26][0]) {
            if (!KeyInput.isDown(4) && !KeyInput.isDown(8)) {
                if (KeyInput.isDown(1) && canClimbBox()) {
                    posX=Actor.tileLimit; posY=Actor.tileSize;
                    setAnimState(27);
                    addFlags(1107296256);
                    setAction(ActionState.table[27][0]);
                    
                }
            }
            else {
                final boolean leftKey = KeyInput.isDown(4);
                if ((leftKey && this.posX > this.relative.posX) || (!leftKey && this.posX < this.relative.posX)) {
                    this.setAction(ActionState.table[26][2]);
                }
                else {
                    if (!this.canStepBack()) {
                        return;
                    }
                    this.setAction(ActionState.table[26][3]);
                }
                this.followRelative();
            }
        }
        else if (this.actionId == ActionState.table[26][2]) {
            // followRelative may unlink the object through setFollowTarget(2), so relative is
            // checked again afterwards.
            this.followRelative();
            if (this.relative == null) {
                return;
            }
            // Pushing stops, back to [0], when the speed drops to 0 or the key for the facing
            // direction is released; the object's speed is zeroed.
            if (this.accX == 0 || (this.actionId == ActionState.table[26][2] && ((this.getDirection() == -1 && !KeyInput.isDown(4)) || (this.getDirection() == 1 && !KeyInput.isDown(8))))) {
                this.setAction(ActionState.table[26][0]);
                this.relative.accX = 0;
            }
        }
        else if (this.actionId == ActionState.table[26][3]) {
            // Pulling continues while the key opposite the facing is held (key 4 when facing 1,
            // key 8 when facing -1) and canStepBack allows; releasing it or being blocked returns
            // to the grip [1] with the object stopped.
            if (this.actionId != ActionState.table[26][3] || (this.getDirection() != 1 || KeyInput.isDown(4)) && (this.getDirection() != -1 || KeyInput.isDown(8))) {
                if (!this.canStepBack()) {
                    this.setAction(ActionState.table[26][1]);
                    this.relative.accX = 0;
                }
            }else {  
                this.setAction(ActionState.table[26][1]);
                this.relative.accX = 0;
            }
            
        }
    }
	/**
	 * Item state 48: the table[48][1] use attacks with mode 17 each tick until it ends; other
	 * actions just end standing.
	 */
	public void handleItemUse() { //state 48
        if (this.actionId == ActionState.table[48][1]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAnimState(0);
                this.setAction(ActionState.table[0][0]);
            }
            else {
                this.attackNearby(17);
            }
        }
        else if (this.hasFlagBits(1140850688)) {
            this.setAnimState(0);
            this.setAction(ActionState.table[0][0]);
        }
    }
	/**
	 * Run state 2; a fresh attack press becomes the running attack table[8][5] before any other
	 * check.
	 */
	public void handleRun() { //state 2
        if (KeyInput.isPressed(16384) && this.imageId == 2) {
            this.setAnimState(8);
            this.setAction(ActionState.table[8][5]);
            return;
        }

        if (!Actor.onGround) {
            this.setAnimState(6);
            this.setAction(ActionState.table[6][0]);
            return;
        }
        this.handleCommonInput();
        this.handleItemSlot();

        // Key 2 rolls into the crouch state through table[4][1].
        if (KeyInput.isPressed(2)) {
            this.setAnimState(4);
            this.setAction(ActionState.table[4][1]);
            return;
        }
        else if (KeyInput.isPressed(1)) {
            // A run jump tries table[5][5]; if setAction refuses it, table[5][0] is used with
            // 1073743872 added, which makes handleJump take the [1] and [2] path.
            this.setAnimState(5);
            if (!this.setAction(ActionState.table[5][5])) {
                this.setAction(ActionState.table[5][0]);
                this.addFlags(1073743872);
            }

            // The jump lifts the player 2 pixels (512) and unlinks any object through
            // setFollowTarget(2).
            this.posY -= 512;
            this.setFollowTarget(2, this.relative);
            this.addFlags(1107296256);
            return;
        }
        else if (this.hasFlagBits(1140850688) && (!KeyInput.isDown(this.getSideKey(true)) && this.idleCounter++ > 6)) {
        	standUp();
            this.idleCounter = 0;
        }

        // A door tile ahead while pushing forward starts the wall climb state 14 with the box's
        // boxes[8] offset placed against tileWallX.
        if (Actor.doorFlag && KeyInput.isDown(this.getSideKey(true))) { 
            this.setAnimState(14);
            this.posX = Actor.tileWallX - (this.boxes[8] << 8);
            this.moveRelative(ActionState.table[14][0], 8, -1);
            return;
        }
    }
	/**
	 * Dive state 20 attacks with mode 20 each tick; key 1 jumps out, and a wall ahead or aiTarget
	 * 4 drops into the fall state.
	 */
	public void handleDive() { //state 20
        this.attackNearby(20);
        if (KeyInput.isPressed(1)) {
            this.setAnimState(5);
            this.moveRelative(ActionState.table[5][1], 0, 1);
            this.addFlags(1107296256);
            return;
        }
        if (Actor.blockedFrontR || this.aiTarget == 4) {
            this.setAnimState(6);
            this.moveRelative(ActionState.table[6][0], 8, 3);
        }
    }
	/**
	 * State 29 attacks with mode 10 until its action ends, then stands and clears the hit bits
	 * used by tryCombo.
	 */
	public void handleDeath() { //state 29
        this.attackNearby(10);
        if (this.hasFlagBits(1140850688)) {
            this.setAnimState(0);
            this.setAction(ActionState.table[0][0]);
            this.clearFlags(1073807360);
        }
    }
	/**
	 * Crouch state 4; leaving the ground mirrors the box when the motion points to the side
	 * without ground, then switches to the fall state.
	 */
	public void handleCrouch() { //state 4
        if (!Actor.onGround) {
            this.setAnimState(6);
            if (!Actor.groundBehind && this.getDirection() == 1 && this.accX < 0) {
                this.mirrorBoxes();
            }
            else if (!Actor.groundAhead && this.getDirection() == -1 && this.accX > 0) {
                this.mirrorBoxes();
            }
            this.setAction(ActionState.table[6][0]);
        }
        if (this.actionId == ActionState.table[4][0]) {
            // In the crouch idle [0] the back key only turns around this tick.
            if (KeyInput.isPressed(this.getSideKey(false))) {
                this.mirrorBoxes();
                return;
            }
            // The attack key starts the crouch attack [3] unless blockedFlag was set this tick, in
            // which case the normal attack input runs instead.
            if (KeyInput.isPressed(16384) || KeyInput.isDown(16384)) {
                if (!this.blockedFlag) {
                    this.setAction(ActionState.table[4][3]);
                }
                else {
                    this.handleCommonInput();
                }
            }

            // A double tap forward rolls only when waitTimer is over 5; handleStand and standUp
            // set it to 5 on entry, and the roll end resets it to 0, so a new roll needs six more
            // ticks.
            if (KeyInput.isDoubleTapped(this.getSideKey(true)) && this.waitTimer > 5) {
                this.setAction(ActionState.table[4][1]);
                return;
            }
            else if (KeyInput.isPressed(this.getSideKey(true)) || KeyInput.isDown(this.getSideKey(true))) {
                this.clearFlags(1107296256);
                this.setAction(ActionState.table[4][2]);
                return;
            }
            // handleRoll is reached from waitTimer 5 onward, one tick earlier than the double-tap
            // roll.
            if (this.waitTimer >= 5) this.handleRoll();
            // Key 2 with hitCeiling set lowers the player onto the tile below through
            // table[12][1], at the position and facing stored by the tile check.
            if (KeyInput.isPressed(2) && Actor.hitCeiling) {
                this.setAnimState(12);
                this.posX = Actor.tileCol;
                this.posY = Actor.tileDestY;
                this.setDirection(Actor.tileDir);
                this.setAction(ActionState.table[12][1]);
                return;
            }
            if (KeyInput.isPressed(1)) {
                this.standUp();
            }
        }
        else if (this.actionId == ActionState.table[4][3]) {
            // The crouch attack keeps hitting with mode 17 and returns to [0] only when the action
            // has ended and the attack key is no longer active.
            this.attackNearby(17);
            if (this.hasFlagBits(1140850688) && (!KeyInput.isPressed(16384) && !KeyInput.isDown(16384))) {
                this.setAction(ActionState.table[4][0]);
            }
        }
        else if (this.actionId == ActionState.table[4][2]) {
            // Crawling [2] stops when the action ends with the forward key up, and can be cut into
            // a roll by a double tap.
            if (this.hasFlagBits(1140850688) && !KeyInput.isDown(this.getSideKey(true))) {
                this.setAction(ActionState.table[4][0]);
                return;
            }
            if (KeyInput.isDoubleTapped(this.getSideKey(true)) && this.waitTimer > 5) {
                this.setAction(ActionState.table[4][1]);
                return;
            }
        }
        else if (this.actionId == ActionState.table[4][1]) {
            if (this.hasFlagBits(1140850688)) {
                this.waitTimer = 0;
                this.setAction(ActionState.table[4][0]);
            }
            else if(this.actionId == ActionState.table[10][0] || this.actionId == ActionState.table[10][0]){
                this.standUp();
            }
        }
    }
	/**
	 * At the end of the wall jump the player turns around through mirrorBoxes and jumps from
	 * table[5][1] with 15 pixels of speed (3840) in the new facing direction.
	 */
	public void handleWallJump() { //state 16
        if (this.actionId == ActionState.table[16][0]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAnimState(5);
                this.moveRelative(ActionState.table[5][1], 8, -1);
                this.mirrorBoxes();
                this.accX = this.getDirection() == 1 ? 3840 : -3840;
            }
        }
    }
	/**
	 * Skid state 3 falls when the ground is gone and stands when its action ends.
	 */
	public void handleSkid() { //state 3
       
        if (!Actor.onGround) {
            this.setAnimState(6);
            this.setAction(ActionState.table[6][0]);
            return;
        }
        if (this.hasFlagBits(1140850688)) {
            this.setAnimState(0);
            this.setAction(ActionState.table[0][0]);
        }
    }
	/**
	 * State 34: [0] leads to [1]; after that the checks run in order: fall, turn around on the
	 * back key, stun or stand on key 1, then walk on the forward key.
	 */
	public void handleSpringAttack() { //state 34
        if (this.actionId == ActionState.table[34][0]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[34][1]);
            }
            
        }
        if (!Actor.onGround) {
            this.setAnimState(6);
            this.setAction(ActionState.table[6][0]);
            return;
        }

        if (KeyInput.isPressed(this.getSideKey(false)) || KeyInput.isDown(this.getSideKey(false))) {
            this.mirrorBoxes();
            return;
        }
        
        if (KeyInput.isPressed(1) && Actor.spikeFlag) {
            this.setAnimState(35);
            this.setAction(ActionState.table[35][0]);
            this.addFlags(1107296256);
            return;
        }
        else if (KeyInput.isPressed(1)) {
            this.setAnimState(0);
            this.setAction(ActionState.table[0][0]);
            return;
        }
        // Key 1 pressed has already returned above, so here only a double tap of key 4 goes on to
        // stand, and only with nothing above; if blocked ahead or below, the box is mirrored and
        // setPos is applied at the current pixel position first.
        if (!KeyInput.isDown(this.getSideKey(true)) && !KeyInput.isPressed(this.getSideKey(true)) || Actor.blockedFrontR) {
            if (!KeyInput.isPressed(1) && !KeyInput.isDoubleTapped(4)) {
                return;
            }
            if (Actor.blockedAbove) {
                return;
            }
            if (Actor.blockedFrontR || Actor.blockedBelow) {
                this.mirrorBoxes();
                this.setPos(this.posX >> 8, this.posY >> 8);
            }
            this.setAnimState(0);
            this.setAction(ActionState.table[0][0]);
           
        }
        else {
            this.setAnimState(1);
            this.setAction(ActionState.table[1][0]);
            this.clearFlags(1107296256);
            return;
        }
    }
	/**
	 * Rope state 24; once an action ends, a move action returns to the hang [0] when its key is
	 * released: [1] with key 4, [2] with key 8, [3] with key 1, [4] with key 2.
	 */
	public void handleRopeClimb() { //state 24
        if (this.hasFlagBits(1140850688) && ((this.actionId == ActionState.table[24][1] && !KeyInput.isDown(4)) || (this.actionId == ActionState.table[24][2] && !KeyInput.isDown(8)) || (this.actionId == ActionState.table[24][4] && !KeyInput.isDown(2)) || (this.actionId == ActionState.table[24][3] && !KeyInput.isDown(1)))) {
            this.setAction(ActionState.table[24][0]);
        }
        // The attack key jumps off the rope and reverses the moveFlags change made by
        // setAnimState(24): 0x1000000 is set again and 0x20 cleared.
        if (KeyInput.isPressed(16384)) { 
            this.setAnimState(5);
            this.moveRelative(ActionState.table[5][1], 0, 1);
            this.addFlags(1107296256);
            this.moveFlags |= 0x1000000;
            this.moveFlags &= ~0x20;
            return;
        }
        // Climbing up shortens the rope by 2 pixels per tick, never below 5; climbing down
        // lengthens it by 5 and lets go into the fall state once it reaches maxRun.
        if (this.controlsEnabled && (KeyInput.isPressed(1) || (KeyInput.isDown(1)))) {
            this.ropeLength -= 2;
            if (this.ropeLength < 5) {
                this.ropeLength = 5;
            }
            if (this.actionId != ActionState.table[24][3]) {
                this.setAction(ActionState.table[24][3]);
                this.clearFlags(1107296256);
            }
        }
        if (this.controlsEnabled && (KeyInput.isPressed(2) || KeyInput.isDown(2))) {
            this.ropeLength += 5;
            if (this.actionId != ActionState.table[24][4]) {
                this.setAction(ActionState.table[24][4]);
                this.clearFlags(1107296256);
            }
            if (this.ropeLength >= this.maxRun) {
                this.setAnimState(6);
                this.moveRelative(ActionState.table[6][0], -1, 3);
                this.moveFlags |= 0x1000000;
                this.moveFlags &= ~0x20;
                return;
            }
        }
        // A left pump starts a resting swing at velocity 8 with acceleration -jumpSpeed; on a
        // moving swing it grows a negative velocity by half (e.g. -6 becomes -9) and otherwise
        // adds 4, then waits for swapLeftReady to be set again.
        if (KeyInput.isDown(4) && this.swapLeftReady) {
            if (this.actionId != ActionState.table[24][1]) {
                this.setAction(ActionState.table[24][1]);
                this.addFlags(1107296256);
            }
            if (this.swaying) {
                this.swayVelocity = 8;
                this.swaying = false;
                this.swayDirRight = true;
                this.swayFlip = false;
                this.swaySpeed = -this.jumpSpeed;
            }
            else if (this.swayVelocity <= 0) {
                this.swayVelocity += -Math.abs(this.swayVelocity / 2);
            }
            else {
                this.swayVelocity += 4;
            }
            this.swapLeftReady = false;
        }
        // Mirror of the left pump: start at -8 with acceleration +jumpSpeed, grow a positive
        // velocity by half (e.g. 6 becomes 9), or subtract 4.
        if (KeyInput.isDown(8) && this.swapRightReady) {
            
            if (this.actionId != ActionState.table[24][2]) {
                this.setAction(ActionState.table[24][2]);
                this.addFlags(1107296256);
            }
            if (this.swaying) {
                this.swayVelocity = -8;
                this.swaying = false;
                this.swayDirRight = false;
                this.swayFlip = false;
                this.swaySpeed = this.jumpSpeed;
            }
            else if (this.swayVelocity >= 0) {
                this.swayVelocity += Math.abs(this.swayVelocity / 2);
            }
            else {
                this.swayVelocity -= 4;
            }
            this.swapRightReady = false;
        }
        // After the swing step the position is the anchor plus an offset from MathUtil at radius
        // ropeLength << 8 and angle swayPos, so posX and posY are rebuilt every tick rather than
        // integrated.
        this.updateSway();        
        final int ox = MathUtil.cosScaled(this.ropeLength << 8, this.swayPos);
        final int oy = MathUtil.sinScaled(this.ropeLength << 8, this.swayPos);
        this.posX = this.ropeX + ox;
        this.posY = this.ropeY + oy;
    }
	
	public void handleWallClimb() { //state 14
        // A ledge is grabbed from the wall only while posY is at most 10 pixels below ledgeRight,
        // e.g. ledgeRight 80 allows posY up to 90 << 8 = 23040.
        if (this.ledgeFlag && (this.prevId != 23 || this.waitTimer > 10) && this.posY <= this.ledgeRight + 10 << 8) {
            this.posY = this.ledgeRight << 8;
            this.setDirection(this.ledgeGrip);
            this.posX = this.ledgeX + ((this.getDirection() == -1 ? 1 : 0) << 8);
            this.moveRelative(ActionState.table[23][0], -1, 3);
            this.setAnimState(23);
            this.clearFlags(1107296256);
            this.setDirection(this.ledgeGrip);
        }
        // On the wall [0]: key 1 wall-jumps, pitFlag grabs the hang, and releasing the forward key
        // or the action ending slides down [1].
        if (this.actionId == ActionState.table[14][0]) {
            if (KeyInput.isPressed(1)) {
                this.setAnimState(16);
                this.moveRelative(ActionState.table[16][0], 8, -1);
                return;
            }
            if (Actor.pitFlag) {
                this.posX = Actor.tileDestX;
                this.posY = Actor.tileLimitY;
                this.setAnimState(13);
                this.setAction(ActionState.table[13][0]);
                return;
            }
            if (!KeyInput.isDown(this.getSideKey(true)) || this.hasFlagBits(1140850688)) {
                this.addFlags(1107296256);
                this.setAction(ActionState.table[14][1]);
            }
        }
        else if (this.actionId == ActionState.table[14][1]) {
            if (KeyInput.isPressed(1)) { 
                this.setAnimState(16);
                this.moveRelative(ActionState.table[16][0], 8, -1);
                return;
            }
            if (Actor.onGround) {
                this.setAnimState(7);
                this.moveRelative(ActionState.table[7][0], 8, -1);
            }
        }
        else if (this.actionId == ActionState.table[14][2]){
            if (this.hasFlagBits(1140850688)) {
                this.setAnimState(5);
                this.moveRelative(ActionState.table[5][1], 8, -1);
                this.mirrorBoxes();
            }
        }
    }
	

	/**
	 * Standing state 0; ground loss, the common attack and special inputs, the item keys and the
	 * back key are checked first, and each of them can end the tick's handling.
	 */
	public void handleStand() { //state 0
        if (!Actor.onGround) {
            this.setAnimState(6);
            this.setAction(ActionState.table[6][0]);
            return;
        }
        this.handleCommonInput();
        this.handleItemSlot();

        if (KeyInput.isPressed(this.getSideKey(false)) || KeyInput.isDown(this.getSideKey(false))) {
            this.mirrorBoxes();
            return;
        }
        
        if (this.actionId == ActionState.table[0][0]) {
            // Nothing pressed for the attackWindow ticks switches to the idle action table[0][1],
            // which returns to [0] when it ends.
            if (this.tickCounter(this.attackWindow) && !KeyInput.anyPressed()) {
                this.setAction(ActionState.table[0][1]);
            }
            // Key 2 picks, in order: the ladder descent table[28][2] at the ladder tile when
            // ladderFlag is set, the drop onto a tile below when hitCeiling is set, or crouching
            // with waitTimer preset to 5.
            if (KeyInput.isPressed(2)) {
                if (Actor.ladderFlag) {
                    this.setAnimState(28);
                    this.posX = Actor.tileDestX;
                    this.posY = Actor.tileLimitY;
                    this.addFlags(1241513984);
                    this.setAction(ActionState.table[28][2]);
                }
                else {
                    if (Actor.hitCeiling) {
                        this.setAnimState(12);
                        this.posX = Actor.tileCol;
                        this.posY = Actor.tileDestY;
                        this.setDirection(Actor.tileDir);
                        this.setAction(ActionState.table[12][1]);
                        return;
                    }
                    if (this.setAnimState(4)) {
                        this.setAction(ActionState.table[4][0]);
                        this.waitTimer = 5;
                        return;
                    }
                }
            }
            // A double tap forward runs if setAnimState(2) is accepted; a held or pressed forward
            // key walks.
            if (KeyInput.isDoubleTapped(this.getSideKey(true)) && this.setAnimState(2)) {
                this.setAction(ActionState.table[2][0]);
                this.clearFlags(1107296256);
                return;
            } 
            else if (KeyInput.isDown(this.getSideKey(true)) || KeyInput.isPressed(this.getSideKey(true))){
                this.setAnimState(1);
                this.setAction(ActionState.table[1][0]);
                this.clearFlags(1107296256);
                return;
            }
            else if (KeyInput.isDown(1) && this.canClimbBox()) {
                posX=Actor.tileLimit; posY=Actor.tileSize;
                this.setAnimState(27);
                this.addFlags(1107296256);
                this.setAction(ActionState.table[27][0]);
                return;
            }
            else if (Actor.triggerFlag && (KeyInput.isPressed(1) || KeyInput.isDown(1))) {
                this.setAnimState(36);
                this.setAction(ActionState.table[36][0]);
                this.posX = Actor.currentTile;
                return;
            }
            else if (KeyInput.isPressed(1)) {
                this.setAnimState(5);
                this.setAction(ActionState.table[5][0]);
                this.addFlags(1107296256);
                // The plain jump clears 1073743872 so handleJump takes the [3] and [4] path, lifts
                // the player 2 pixels and unlinks any object.
                this.clearFlags(1073743872);
                this.posY -= 512;
                this.setFollowTarget(2, this.relative);
            }
            else {
                // With no other input this tick the roll keys are checked.
                this.handleRoll();
            }
            
        }
        else if (this.actionId == ActionState.table[0][1]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[0][0]);
            }
        }
	
    }

	/**
	 * Walk state 1; hasPortal switches to swimming at centerY unless aiTarget is 3 and fewer than
	 * 3 ticks have passed.
	 */
	public void handleWalk() { //state 1
        if (this.hasPortal && (this.aiTarget != 3 || this.waitTimer >= 3)) {
            this.posY = this.centerY;
            this.setAnimState(30);
            this.setAction(ActionState.table[30][8]);
            return;
        }
        if (!Actor.onGround) {
            this.setAnimState(6);
            this.setAction(ActionState.table[6][0]);
            return;
        }
        this.handleCommonInput();
        // A double tap forward runs; key 1 jumps, lifting 2 pixels and unlinking any object.
        if (KeyInput.isDoubleTapped(this.getSideKey(true)) && this.setAnimState(2)) {
            this.setAction(ActionState.table[2][0]);
            this.clearFlags(1107296256);
        }
        else if (KeyInput.isPressed(1)) {
            this.setAnimState(5);
            this.setAction(ActionState.table[5][0]);
            this.addFlags(1107296256);
            this.posY -= 512;
            this.setFollowTarget(2, this.relative);
        }
        else if (!KeyInput.isDown(this.getSideKey(true))) {
            if (this.waitTimer <= 3) {
                return;
            }
            this.setAnimState(0);
            this.setAction(ActionState.table[0][0]);
        }
    }

	/**
	 * Swim state 30; waitTimer grows by getSpeed on top of the increment in tick.
	 */
	public void handleSwim() { //state 30
        this.waitTimer += this.getSpeed();
        if (this.actionId == ActionState.table[30][4]) {
            // From the splash [4] a double tap of key 1 with nothing above starts the surfacing
            // action [5] and a transition; when the transition is done the player falls.
            if (KeyInput.isDoubleTapped(1) && !Actor.blockedAbove) {
                this.setAction(ActionState.table[30][5]);
                GameConfig.startTransition();
                this.posY = this.centerY;
                return;
            }
            if (GameConfig.transitionDone()) {
                this.setAnimState(6);
                this.moveRelative(ActionState.table[6][0], -1, 1);
            }
        }
        else if (this.actionId == ActionState.table[30][5]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[30][7]);
            }
        }
        else if (this.actionId == ActionState.table[30][0]) {
            // Underwater idle [0]: the forward key swims [1], the back key turns around, and key 2
            // or losing hasPortal drops into the fall state.
            if (!KeyInput.isPressed(this.getSideKey(true)) && !KeyInput.isDown(this.getSideKey(true))) {
                if (KeyInput.isPressed(this.getSideKey(false))) {
                    this.mirrorBoxes();
                }
                else if (KeyInput.isPressed(2) || !this.hasPortal) {
                    this.setAnimState(6);
                    this.moveRelative(ActionState.table[6][0], -1, 1);
                }
            }
            else {
                this.setAction(ActionState.table[30][1]);
            }
        }
        else if (this.actionId == ActionState.table[30][1]) {
            // Swimming [1] needs hasPortal every tick and returns to [0] when the forward key is
            // released.
            if (!this.hasPortal) {
                this.setAnimState(6);
                this.moveRelative(ActionState.table[6][0], -1, 1);
                return;
            }
            if (!KeyInput.isDown(this.getSideKey(true))) {
                this.setAction(ActionState.table[30][0]);
            }
        }
        else if (this.actionId == ActionState.table[30][6]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[30][7]);
            }
        }
        else if (this.actionId == ActionState.table[30][7]) {
            // Surface idle [7]: forward swims [8], back turns around, key 2 dives [9] one pixel
            // below centerY, and key 1 jumps out.
            if (!KeyInput.isPressed(this.getSideKey(true)) && !KeyInput.isDown(this.getSideKey(true))) {
                if (KeyInput.isPressed(this.getSideKey(false))) {
                    this.mirrorBoxes();
                }
                else if (!KeyInput.isPressed(2) && !KeyInput.isDown(2)) {
                    if (KeyInput.isPressed(1)) {
                        this.setAnimState(5);
                        this.setAction(ActionState.table[5][0]);
                        this.addFlags(1107296256);
                    }
                }
                else {
                    this.setAction(ActionState.table[30][9]);
                    this.posY = this.centerY + 256;
                }
            }
            else {
                this.setAction(ActionState.table[30][8]);
            }
        }
        else if (this.actionId == ActionState.table[30][8]) {
            // Swimming at the surface walks out when groundMid is set, falls without hasPortal,
            // and returns to [7] when forward is released.
            if (Actor.groundMid) {
                this.setAnimState(1);
                this.setAction(ActionState.table[1][0]);
                this.clearFlags(1107296256);
                return;
            }
            if (!this.hasPortal) {
                this.setAnimState(6);
                this.moveRelative(ActionState.table[6][0], -1, 1);
                return;
            }
            if (!KeyInput.isDown(this.getSideKey(true))) {
                this.setAction(ActionState.table[30][7]);
            }
        }
        else if (this.actionId == ActionState.table[30][2]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[30][7]);
            }
        }
        else if (this.actionId == ActionState.table[30][9]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[30][0]);
            }
        }
        else if (this.actionId == ActionState.table[30][10]) {
            if (this.hasFlagBits(1140850688)) {
                this.setAction(ActionState.table[30][7]);
            }
        }
        else if (this.actionId == ActionState.table[30][3] && this.hasFlagBits(1140850688)) {
            this.setAction(ActionState.table[30][0]);
        }
    }

	/**
	 * Counts as a hit without overlap on ticks 42 and 84 of action table[8][9] when the target
	 * passes isWithinBounds(10).
	 */
	private boolean isComboFinisher(Actor target) {
        if (target.isWithinBounds(10) && this.actionId == ActionState.table[8][9] && (this.waitTimer == 42 || this.waitTimer == 84)) {
            return true;
        }
        return false;
    }

	/**
	 * Only runs while the attack box (box 2) has nonzero width and height and canAct allows.
	 */
	private void attackNearby(int mode) {
        this.getBox(2, Actor.scratchRect);
        if (Actor.scratchRect[0] != Actor.scratchRect[2] && Actor.scratchRect[1] != Actor.scratchRect[3]) {
            Animation anim = GameConfig.animations[this.animId];
            if (!this.canAct()) {
                return;
            }
            if (mode == -1) {
                int tag = this.frameTag(anim);
                if (tag == 13) {
                    tag = 20;
                }
                if (tag == 14) {
                    tag = 30;
                }
                if (tag == 15) {
                    int limit = 60;
                }
            }
            Object unusedTarget = null;
            // Walks the GameConfig actor list from firstActor through nextActor until -1; a target
            // must have class flag 1, positive health, the -2147483640 bits, and overlap the
            // player or be hit by the finisher.
            if (facing != 0) {
                // hit every active enemy in range
                for (int index = GameConfig.firstActor; index != -1; index = GameConfig.nextActor[index]) {
                    Actor target = GameConfig.actors[index];
                    if ((GameConfig.classFlags[target.classId] & 1) != 0 && target.hitBox[0] > 0 && target.hasFlagBits(-2147483640) && (this.overlapsRect(target) || this.isComboFinisher(target))) {
                        // Sets the hit bits that tryCombo needs to continue a combo past its first
                        // step.
                        this.addFlags(1073807360);
                        // soundPending, set by refreshHeader for frame events 4 to 7, plays the
                        // hit sound once on the first hit, except in game mode 7.
                        if (GameConfig.soundPending) {
                            if (GameConfig.gameMode != 7) {
                                GameConfig.playSound(5, 350);
                            }
                            GameConfig.soundPending = false;
                        }
                        // Each hit adds 10 to the hitBox[13] gauge; going past 90 resets it and
                        // adds one to GameConfig.pendingCounts[1], so from 0 the tenth hit (100 >
                        // 90) earns one.
                        if ((this.hitBox[13] += 10) > 90) {
                            this.hitBox[13] = 0;
                            GameConfig.pendingCounts[1]++;
                        }
                        target.addFlags(1082130432);
                        this.copyState(target);
                        target.applyHit();
                        // A target brought to zero health or below increments GameConfig.stats[3].
                        if (target.hitBox[0] <= 0) {
                            GameConfig.stats[3]++;
                        }
                    }
                }
                return;
            }
            // With facing 0 only one target is tested: nearTarget when flag bits -2147483647 are
            // set, otherwise altTarget; a hit also calls finishTurn.
            Actor target = this.hasFlagBits(-2147483647) ? this.nearTarget : this.altTarget;
            if (this.overlapsRect(target) || this.isComboFinisher(target)) {
                this.addFlags(1073807360);
                target.addFlags(1082130432);
                this.copyState(target);
                target.applyHit();
                if (target.hitBox[0] <= 0) {
                    GameConfig.stats[3]++;
                }
                this.finishTurn();
            }
            return;
        }
    }

	/**
	 * Damage applies only while moveCounter is at most 0 and the player still has health; the
	 * 1074790400 bits it sets are handled by checkDamage on the next tick, and the result tells
	 * the caller whether the hit counted.
	 */
	public boolean takeDamage(int amount) {
        if (this.moveCounter <= 0 && this.hitBox[0] > 0) {
            this.hitBox[0] -= amount;
            this.addFlags(1074790400);
            return true;
        }
        return false;
    }

	/**
	 * Returns -1 without a fresh attack press, 2 when a candidate does not face the player, fits
	 * within 16 of the player's box and is faced by the player, and 1 for any other attack press.
	 */
	public byte checkAttack() {
        this.getBoxCopy(1, Actor.scratchRect);
        short[] box = Actor.scratchRect;
        if (KeyInput.isPressed(16384)) {
            if (this.nearTarget != null && !this.nearTarget.isFacing(this) && this.nearTarget.fitsBox(this.posX, this.posY, box, 16) && this.isFacing(this.nearTarget)
                    || this.altTarget != null && !this.altTarget.isFacing(this) && this.altTarget.fitsBox(this.posX, this.posY, box, 16) && this.isFacing(this.altTarget)) {
                return 2;
            }
            return 1;
        }
        return -1;
    }

	/**
	 * Horizontal direction is the pixel part of accX (e.g. 1024 gives 4, a small negative speed
	 * gives -1 from the arithmetic shift), or the facing when that is 0.
	 */
	public void applyPush() {
        int direction = this.accX >> 8;
        if (direction == 0) {
            direction = this.getDirection();
        }
        Actor neighbor = this.findOverlap(direction, -1);
        if (neighbor != null && neighbor.hitBox[0] > 0) {
            // When blocked or in states 28, 12, 8 or 9, a class-1 neighbour is the one moved (its
            // pendingY gets the x difference to getSide) and the player stops; otherwise the
            // player gets the correction.
            if (neighbor.hasClassFlag(1) && (Actor.blockedLeft || Actor.blockedFrontR || this.imageId == 28 || this.imageId == 12 || this.imageId == 8 || this.imageId == 9)) {
                neighbor.pendingY = neighbor.getSide(this) - neighbor.posX;
                this.accelX = 0;
                this.accX = 0;
            } else {
                this.pendingY = this.getSide(neighbor) - this.posX;
            }
        }
    }

	/**
	 * Runs once per tick from tick and once from handleAttackInput, and only while comboCooldown
	 * is positive.
	 */
	public void updateCombo() {
        if (this.comboCooldown <= 0) {
            return;
        }
        this.comboCooldown--;
        for (int i = 0; i < comboCount; i++) {
            // The first row still in pendingCombo whose key for comboStep is pressed becomes
            // comboIndex; every other row is dropped if its key is not pressed or it is at its
            // last step.
            if ((pendingCombo & 1 << i) != 0 && KeyInput.isPressed(comboThresholds[i][comboStep])) {
                comboIndex = i;
                for (int other = 0; other < comboCount; other++) {
                    if (i != other && ((pendingCombo & 1 << other) != 0 && (!KeyInput.isPressed(comboThresholds[other][comboStep]) || comboStep >= comboThresholds[other].length - 1))) {
                        pendingCombo &= ~(1 << other);
                    }
                }
                // -1 stops further searching until startCombo or tryCombo sets the cooldown again.
                this.comboCooldown = -1;
                return;
            }
        }
    }

	/**
	 * Pulling is allowed whenever blockedLeft is clear.
	 */
	private boolean canStepBack() {
        if (!Actor.blockedLeft) {
            return true;
        }
        return false;
    }

	public void drawDebug(Graphics graphics) {}

	/**
	 * Gives the linked object the player's horizontal speed, then places the player against its
	 * box: with flag bits -2147483647 set the player's left edge meets the object's right edge,
	 * otherwise the player's right edge meets its left edge.
	 */
	public void followRelative() {
        if (this.relative == null) {
            Debug.assertTrue(false, "m_relativeMisc is null(in followBox())");
            return;
        }
        this.relative.accX = this.accX;
        this.relative.getBoxCopy(1, Actor.scratchRect);
        this.getBoxCopy(1, Actor.scratchRect2);
        if (this.hasFlagBits(-2147483647)) {
            if (!Actor.blockedFrontR || this.actionId == ActionState.table[26][1] || this.actionId == ActionState.table[26][0]) {
                int relativeX = this.relative.posX;
                // For example, object at 25600 (pixel 100) with box right 12 and player box left
                // -6 gives posX 25600 + (18 << 8) = 30208.
                this.posX = relativeX + (Actor.scratchRect[2] - Actor.scratchRect2[0] << 8);
                return;
            }
        } else if (!Actor.blockedFrontR || this.actionId == ActionState.table[26][1] || this.actionId == ActionState.table[26][0]) {
            int relativeX = this.relative.posX;
            this.posX = relativeX + (Actor.scratchRect[0] - Actor.scratchRect2[2] << 8);
            return;
        }
        // Blocked ahead while pushing or pulling (not in [0] or [1]) lets go of the object.
        this.setFollowTarget(2, this.relative);
    }

	/**
	 * Gives 8 when key and the -2147483647 bits differ and 4 otherwise: with the bits clear, true
	 * gives 8 and false gives 4; with them set, true gives 4.
	 */
	public int getSideKey(boolean key) {
        return key ^ this.hasFlagBits(-2147483647) ? 8 : 4;
    }

	/**
	 * Reads the per-frame value from the animation for the current action and frame.
	 */
	private int frameTag(Animation anim) {
        return anim.getDamage(this.actionId, this.sequenceIndex);
    }

	public byte[][] getFrameData() {
        return null;
    }

	// advances the rope swing angle and reverses it at the ends of the arc
	public void updateSway() {
        if (this.swaying) {
            return;
        }
        // Velocity turning against the half-swing direction marks an end of the arc: direction
        // flips, velocity restarts at 0, and both pump latches are set again.
        if (!this.swayDirRight && this.swayVelocity >= 0 || this.swayDirRight && this.swayVelocity <= 0) {
            this.swayDirRight = !this.swayDirRight;
            this.swayVelocity = 0;
            this.swayFlip = true;
            this.swapRightReady = true;
            this.swapLeftReady = true;
        } else if ((this.swayDirRight && this.swayPos >= 64 || !this.swayDirRight && this.swayPos <= 64) && this.swayFlip) {
            if (Math.abs(this.swayVelocity) <= 2) {
                this.swaying = true;
                this.swayVelocity = 0;
                if (this.imageId == 24) {
                    this.posX = this.ropeX;
                }
                this.swapRightReady = true;
                this.swapLeftReady = true;
                return;
            }
            this.swaySpeed = -this.swaySpeed;
            this.swayFlip = false;
            this.swayPos = 64;
        }
        // Integrates velocity then angle, e.g. velocity 14 with acceleration 2 becomes 16 and is
        // capped to 15; the angle is then held within 0..128.
        this.swayVelocity += this.swaySpeed;
        if (Math.abs(this.swayVelocity) >= this.maxSwing) {
            this.swayVelocity = this.swayVelocity > 0 ? this.maxSwing : -this.maxSwing;
        }
        this.swayPos += this.swayVelocity;
        if (this.swayPos < 0) {
            this.swayPos = 0;
        } else if (this.swayPos > 128) {
            this.swayPos = 128;
        }
    }

	// moves the player with the object it is linked to; unlinked, states 0-4 snap to the ground again
	public void updateAttachment() {
        // Without a linked object, states 0 to 4 set moveFlags bit 0 again, the same bit
        // setAnimState sets for those states.
        if (this.relative == null) {
            if (this.imageId >= 0 && this.imageId <= 4) {
                this.moveFlags |= 1;
            }
            return;
        }
        // The object's dx and dy, scaled by 2 / getSpeed() with integer division (dx 3 at speed 2
        // gives 3), are added to pendingY and pendingX respectively.
        this.pendingY += this.relative.dx * 2 / this.getSpeed();
        this.pendingX += this.relative.dy * 2 / this.getSpeed();
    }

	/**
	 * Heals fully; the hitBox[13] gauge is set to 90 when pendingCounts[1] is positive, one hit
	 * short of passing 90, and to 0 otherwise.
	 */
	public void restoreHealth() {
        this.hitBox[0] = fullHealth;
        if (GameConfig.pendingCounts[1] <= 0) {
            this.hitBox[13] = 0;
        } else {
            this.hitBox[13] = 90;
        }
    }

	/**
	 * Resets to standing with full health, sets moveFlags bits 0x1000001, runs one physics step,
	 * and clears attackFlag, the static triggerFlag and eventFlags.
	 */
	public void initState() {
        super.initState();
        this.restoreHealth();
        this.setAnimState(0);
        this.setAction(ActionState.table[0][0]);
        this.moveFlags |= 0x1000001;
        this.stepPhysics();
        this.attackFlag = false;
        Actor.triggerFlag = false;
        this.eventFlags = 0;
    }

	/**
	 * Draws at the pixel position minus the camera, mirrored when flag bits -2147483647 are set;
	 * nothing is drawn while animId is negative.
	 */
	public void draw(Graphics graphics) {
        if (this.animId < 0) {
            return;
        }
        Animation anim = GameConfig.animations[this.animId];
        int screenX = (this.posX >> 8) - GameConfig.cameraX;
        int screenY = (this.posY >> 8) - GameConfig.cameraY;
        anim.renderWithPalette(graphics, this.actionId, this.sequenceIndex, screenX, screenY, this.hasFlagBits(-2147483647), this.drawFlags);
        if (KeyInput.isPressed(2048)) {
            this.drawDebug(graphics);
        }
    }

	/**
	 * Handles link events for an object: 1 and 3 link, 2 and 4 unlink.
	 */
	public void setFollowTarget(int event, Actor target) {
        switch (event) {
            case 1:
                // Linking is skipped during the jump start table[5][0] so a take-off does not
                // relink the object just left; a new link runs checkTriggers.
                if ((this.relative == null || !this.relative.equals(target)) && this.actionId != ActionState.table[5][0]) {
                    this.relative = target;
                    this.checkTriggers();
                }
                if (target != null && this.isFacing(target)) {
                    // Standing facing a class-16 object within 4 pixels vertically (1024) with a
                    // fresh attack press grips it [1]; KeyInput.reset is then called so the same
                    // press is not also read as an attack.
                    if (this.imageId != 1 && this.imageId != 2 || !target.hasClassFlag(16)) {
                        if (this.imageId == 0 && target.hasClassFlag(16) && (KeyInput.isPressed(16384) && Math.abs(this.posY - target.posY) < 1024)) {
                            this.setAnimState(26);
                            this.setAction(ActionState.table[26][1]);
                            this.followRelative();
                            KeyInput.reset();
                        }
                        break;
                    }
                    // Walking or running into a class-16 object within 4 pixels vertically, with
                    // nothing blocking ahead or left, starts pushing [0].
                    if (Math.abs(this.posY - target.posY) < 1024 && !Actor.blockedFrontR && !Actor.blockedLeft) {
                        this.setAnimState(26);
                        this.setAction(ActionState.table[26][0]);
                        this.followRelative();
                    }
                }
                break;
            case 2:
                // Unlinking stops the object and, if pushing, returns to standing.
                if (this.relative != null && this.relative.equals(target)) {
                    this.relative.accX = 0;
                    this.relative = null;
                    if (this.imageId == 26) {
                        this.setAnimState(0);
                        this.setAction(ActionState.table[0][0]);
                    }
                }
                break;
            case 3:
                if ((this.relative == null || !this.relative.equals(target)) && this.actionId != ActionState.table[5][0]) {
                    this.relative = target;
                    this.checkTriggers();
                }
                // Linking to a class-4 object stores its x in the static tileLimit.
                if (this.relative != null && this.relative.hasClassFlag(4)) {
                    Actor.tileLimit = this.relative.posX;
                }
                break;
            case 4:
                // This unlink goes through updateAttachment, which with no object sets moveFlags
                // bit 0 again for states 0 to 4.
                if (this.relative != null && this.relative.equals(target)) {
                    this.relative = null;
                    this.updateAttachment();
                }
                break;
            default:
                break;
        }
    }

	public void handleItemSlot() {
        // Key 32 uses the item freely; key 64 needs the hitBox[13] gauge above 20 and costs 20,
        // e.g. 30 leaves 10, while exactly 20 is not enough.
        if (KeyInput.isPressed(32)) {
            this.setAnimState(48);
            this.setAction(ActionState.table[48][0]);
            return;
        }
        if (KeyInput.isPressed(64)) {
            int i = 0;
        }
        if (KeyInput.isPressed(64) && this.hitBox[13] > 20) {
            this.setAnimState(48);
            this.setAction(ActionState.table[48][1]);
            this.hitBox[13] -= 20;
            this.hitBox[13] = this.hitBox[13] < 0 ? (short) 0 : this.hitBox[13];
            return;
        }
    }

	/**
	 * Result 1 starts a combo restricted to row 0; because the attack key is pressed, updateCombo
	 * selects row 0 and tryCombo plays its first action 40 at once; the target, nearTarget first,
	 * is told and aligned to.
	 */
	public void handleAttackInput() {
        byte result = this.checkAttack();
        if (result == 1) {
            this.setAnimState(8);
            this.startCombo(1);
            this.updateCombo();
            this.tryCombo();
            if (this.nearTarget != null) {
                this.nearTarget.notifyAttack(this);
                this.alignTo(this.nearTarget);
            } else if (this.altTarget != null) {
                this.altTarget.notifyAttack(this);
                this.alignTo(this.altTarget);
            }
        } else if (result == 2) {
            this.setAnimState(9);
            this.setAction(ActionState.table[9][0]);
            if (this.nearTarget != null) {
                this.alignTo(this.nearTarget);
            } else if (this.altTarget != null) {
                this.alignTo(this.altTarget);
            }
        }
    }

	/**
	 * Needs a chosen row; past step 0 it also needs the hit bits from attackNearby, so a missed
	 * step ends the chain.
	 */
	public boolean tryCombo() {
        if (comboIndex < 0) {
            return false;
        }
        if (!this.hasFlagBits(1073807360) && comboStep != 0) {
            return false;
        }
        // Plays the step and reopens the 10-tick input window; after the last step, e.g. step 2
        // playing action 42 in row 0, comboStep reaches 3, the row length, and the row's bit is
        // cleared.
        this.setAction(comboSequences[comboIndex][comboStep]);
        this.comboCooldown = 10;
        comboStep++;
        if (comboStep >= comboSequences[comboIndex].length) {
            pendingCombo &= ~(1 << comboIndex);
        }
        comboIndex = -1;
        return true;
    }

	/**
	 * Returns false without changing anything when the base class refuses the state.
	 */
	public boolean setAnimState(int state) {
        if (!super.setAnimState(state)) {
            return false;
        }
        // moveFlags bit 0 is set only for states 0 to 4 with no linked object and cleared for
        // everything else.
        if (state != 1 && state != 0 && state != 2 && state != 3 && state != 4 || this.relative != null) {
            this.moveFlags &= ~1;
        } else {
            this.moveFlags |= 1;
        }
        this.clearFlags(1509949440);
        // fallback is the camera value updateCamera uses when eventFlags gives none; 1548 places
        // the view 80 pixels above the player and leads 30 pixels in the facing direction.
        this.fallback = 1548;
        this.addFlags(1073750016);
        switch (state) {
            case 5:
            case 6:
            case 14:
                // Airborne and wall states remember posY at the moment of entry.
                this.lastY = this.posY;
                break;
            case 13:
            case 26:
                this.clearFlags(1073750016);
                break;
            case 16:
                this.handleWallJump();
                break;
            case 19:
                // 1545 on the bars keeps the 30-pixel lead but raises the view only 20 pixels
                // above the player.
                this.fallback = 1545;
                break;
            case 24:
                // Entering the rope hangs the player ropeLength pixels straight below the anchor
                // at angle 64, swinging away from the facing direction with the pump latches set.
                this.posX = this.ropeX;
                this.posY = this.ropeY + (this.ropeLength << 8);
                this.swayDirRight = this.getDirection() == -1;
                this.swayPos = 64;
                this.swayFlip = true;
                this.swaying = false;
                this.swapLeftReady = true;
                this.swapRightReady = true;
                this.swayVelocity = this.getDirection() == -1 ? 8 : -8;
                this.swaySpeed = this.getDirection() == -1 ? this.jumpSpeed : -this.jumpSpeed;
                this.moveFlags &= 0xfeffffff;
                this.moveFlags |= 0x20;
                break;
            case 28:
                // 2056 on the ladder centres the camera on the player with no lead and no vertical
                // offset.
                this.fallback = 2056;
                this.clearFlags(1073750016);
                break;
            default:
                break;
        }
        return true;
    }

	// reacts to the event code of the current animation frame
	public void refreshHeader() {
        super.refreshHeader();
        // Frame event codes 9 to 15 toggle GameConfig display and speed flags, 9 and 10 with flash
        // colours 1 and 2 (-1 when toggled off); 8 plays the hit sound at once unless in game mode
        // 7; 4 to 7 only set soundPending for the next hit; 3 and below do nothing here.
        if (this.actionParams[0] == 15) {
            GameConfig.spawnEffect();
        } else if (this.actionParams[0] == 14) {
            GameConfig.showHud = !GameConfig.showHud;
        } else if (this.actionParams[0] == 13) {
            GameConfig.mapVisible = !GameConfig.mapVisible;
        } else if (this.actionParams[0] == 12) {
            GameConfig.nightMode = !GameConfig.nightMode;
        } else if (this.actionParams[0] == 11) {
            GameConfig.slowMotion = !GameConfig.slowMotion;
        } else if (this.actionParams[0] == 10) {
            GameConfig.screenFlash = !GameConfig.screenFlash;
            if (GameConfig.screenFlash) {
                GameConfig.flashColor = 2;
            } else {
                GameConfig.flashColor = -1;
            }
        } else if (this.actionParams[0] == 9) {
            GameConfig.screenFlash = !GameConfig.screenFlash;
            if (GameConfig.screenFlash) {
                GameConfig.flashColor = 1;
            } else {
                GameConfig.flashColor = -1;
            }
        } else if (this.actionParams[0] == 8) {
            if (GameConfig.gameMode != 7) {
                GameConfig.playSound(5, 350);
            }
        } else if (this.actionParams[0] > 3) {
            GameConfig.soundPending = true;
        }
    }

	/**
	 * Keys 256 and 512 roll only if setAnimState(4) is accepted; for a roll against the facing,
	 * the direction is switched just for setAction and then restored, with refreshBoxes called
	 * afterwards.
	 */
	public void handleRoll() {
        boolean leftPressed = KeyInput.isPressed(256);
        boolean rightPressed = KeyInput.isPressed(512);
        if (!leftPressed && !rightPressed || !this.setAnimState(4)) {
            return;
        }
        if (rightPressed && this.getDirection() == 1) {
            this.setAction(ActionState.table[4][1]);
            this.setDirection(1);
        } else if (rightPressed && this.getDirection() == -1) {
            this.setDirection(1);
            this.setAction(ActionState.table[4][1]);
            this.setDirection(-1);
            this.refreshBoxes();
        }
        if (leftPressed && this.getDirection() == 1) {
            this.setDirection(-1);
            this.setAction(ActionState.table[4][1]);
            this.setDirection(1);
            this.refreshBoxes();
        } else if (leftPressed && this.getDirection() == -1) {
            this.setAction(ActionState.table[4][1]);
        }
    }

	/**
	 * Resets all combo progress; a mask of -1 allows every row, any other mask allows exactly the
	 * rows whose bits it has.
	 */
	public void startCombo(int mask) {
        this.comboCooldown = 10;
        comboIndex = -1;
        pendingCombo = 0;
        if (mask == -1) {
            pendingCombo = -1;
        } else {
            pendingCombo |= mask;
        }
        comboStep = 0;
    }

	/**
	 * Chooses the posture after an action: from state 12 the player is first moved to the stand
	 * action, then box 1 is tested against the tiles to refresh blockedAbove.
	 */
	public void standUp() {
        if (this.imageId == 12) {
            this.moveRelative(ActionState.table[0][0], 8, -1);
        }
        this.setAction(ActionState.table[0][0]);
        this.getBox(1, Actor.scratchRect);
        Actor.resolveTiles(Actor.scratchRect, this.getDirection(), 0);
        // With something above the player stays crouched with waitTimer 5; a running player skids;
        // otherwise the player stands.
        if (Actor.blockedAbove) {
            this.setAnimState(4);
            this.setAction(ActionState.table[4][0]);
            this.waitTimer = 5;
        } else if (this.imageId == 2) {
            this.setAnimState(3);
            this.setAction(ActionState.table[3][0]);
        } else {
            this.setAnimState(0);
            this.setAction(ActionState.table[0][0]);
        }
    }

	public void tickEvents() {
        // state 100 moves the player freely with the direction keys
        if (this.imageId == 100) {
            if (KeyInput.isDown(8)) {
                this.posX += 4096;
            } else if (KeyInput.isDown(4)) {
                this.posX -= 4096;
            } else if (KeyInput.isDown(1)) {
                this.posY -= 4096;
            } else if (KeyInput.isDown(2)) {
                this.posY += 4096;
            }
            this.updateCamera();
            return;
        }
        // Outside game modes 13 and 14 the tick is skipped when removedWithParent reports true.
        if (GameConfig.gameMode != 13 && GameConfig.gameMode != 14 && this.removedWithParent()) {
            return;
        }
        this.tick();
        // The targets are cleared after each tick, so any target set for one tick does not carry
        // into the next.
        this.nearTarget = null;
        this.altTarget = null;
    }

	public void updateCamera() {
        if (Actor.cameraTarget != null) {
            return;
        }
        // Bits 24 and up come from eventFlags; the low byte and the second byte each come from
        // eventFlags when nonzero, otherwise from fallback.
        int mode = this.eventFlags & ~0xffffff | ((this.eventFlags & 0xff) != 0 ? this.eventFlags : this.fallback) & 0xff | ((this.eventFlags & 0xff00) != 0 ? this.eventFlags : this.fallback) & 0xff00;
        // Vertical lead is 20 pixels per step of the low byte away from 8, e.g. 12 gives 80 pixels
        // above the player.
        int targetY = (this.posY >> 8) - ((mode & 0xff) - 8) * 20;
        // Horizontal lead is 15 pixels per 256 of the second byte away from 2048, e.g. 0x600 gives
        // -30, so targetX ends 30 pixels ahead when facing 1; facing -1 flips it unless eventFlags
        // supplies the byte.
        int offsetX = ((mode & 0xff00) - 2048 >> 8) * 15;
        if (this.getDirection() == -1 && (this.eventFlags & 0xff00) == 0) {
            offsetX = -offsetX;
        }
        int leadX = offsetX;
        int targetX = (this.posX >> 8) - offsetX;
        // 0x1000000 locks x and 0x8000000 locks y to the stored camera lock values; 0x2000000
        // confines x to the room between minX and maxX and locks y.
        if ((mode & 0x1000000) != 0) {
            targetX = Actor.cameraLockX;
            this.clampCamera();
        } else if ((mode & 0x8000000) != 0) {
            targetY = Actor.cameraLockY;
            this.clampCamera();
        } else if ((mode & 0x2000000) != 0) {
            // A room narrower than 240 pixels is centred on cameraLockX and widened to 120 pixels
            // each side of it.
            if (Actor.maxX - Actor.minX < 240) {
                targetX = Actor.cameraLockX;
                Actor.minX = Actor.cameraLockX - 120;
                Actor.maxX = Actor.cameraLockX + 120;
            } else if (this.posX >> 8 < Actor.minX + 120 + leadX) {
                targetX = Actor.minX + 120;
            } else if (this.posX >> 8 > Actor.maxX - 120 + leadX) {
                targetX = Actor.maxX - 120;
            }
            targetY = Actor.cameraLockY;
            if (lockCamera) {
                this.clampCamera();
            }
        }
        GameConfig.centerCamera(targetX, targetY);
        // Without a lock bit the one-shot eventFlags are cleared after use.
        if ((mode & 0x1000000) == 0 && (mode & 0x8000000) == 0 && (mode & 0x2000000) == 0) {
            this.eventFlags = 0;
        }
    }

	public void tick() {
        // Nothing runs while a focus actor's attribute 16399 is 0 or 1, or while paused; in those
        // cases the per-tick triggers are not cleared either.
        if (GameConfig.focusIdx >= 0 && (GameConfig.focusActor.getAttr(16399) == 0 || GameConfig.focusActor.getAttr(16399) == 1)) {
            return;
        }
        if (paused) {
            return;
        }
        if (this.imageId != 36) {
            this.inSpecialMove = false;
        }
        // The shared steps run before the state handler, so a hit taken this tick (checkDamage) or
        // a combo choice (updateCombo) is in place before any input is read.
        this.waitTimer++;
        this.applyPush();
        this.updateAttachment();
        this.applyHit();
        this.checkDamage();
        this.updateCombo();
        // A hazard forces dying through table[11][1], skipping [11][0], unless already in state
        // 11.
        if (Actor.hazardFlag && this.imageId != 11) {
            this.setAnimState(11);
            this.addFlags(1107296256);
            this.setAction(ActionState.table[11][1]);
        }
        switch (this.imageId) {
            case 0:
                this.handleStand();
                break;
            case 1:
                this.handleWalk();
                break;
            case 2:
                this.handleRun();
                break;
            case 3:
                this.handleSkid();
                break;
            case 4:
                this.handleCrouch();
                break;
            case 5:
                this.handleJump();
                break;
            case 6:
                this.handleFall();
                break;
            case 7:
                this.handleLand();
                break;
            case 8:
            case 9:
                this.handleAttack();
                break;
            case 10:
                this.handleHurt();
                break;
            case 11:
                this.handleDying();
                break;
            case 12:
                this.handleLedgeClimb();
                break;
            case 13:
                this.handleHang();
                break;
            case 14:
                this.handleWallClimb();
                break;
            case 15:
                this.handleRollWait();
                break;
            case 16:
                this.handleWallJump();
                break;
            case 19:
                this.handleBars();
                break;
            case 20:
                this.handleDive();
                break;
            case 23:
                this.handleSpring();
                break;
            case 24:
                this.handleRopeClimb();
                break;
            case 26:
                this.handlePush();
                break;
            case 27:
                this.handleClimbBox();
                break;
            case 28:
                this.handleClimb();
                break;
            case 29:
                this.handleDeath();
                break;
            case 30:
                this.handleSwim();
                break;
            case 34:
                this.handleSpringAttack();
                break;
            case 35:
                this.handleStun();
                break;
            case 36:
                this.handleCutscene();
                break;
            case 45:
                this.handleBoat();
                break;
            case 46:
                this.handleStationary();
                break;
            case 48:
                this.handleItemUse();
                break;
            case 49:
                if (this.hasFlagBits(1140850688)) {
                    this.setAnimState(0);
                    this.setAction(ActionState.table[0][0]);
                }
                break;
            default:
                break;
        }
        // These triggers are cleared after the handler, so each must be set again for every tick
        // it should hold.
        this.hasPortal = false;
        this.pendingTeleport = false;
        this.ledgeFlag = false;
        this.attackFlag = false;
        this.blockedFlag = false;
    }

	/**
	 * Consumes the damage bits set by takeDamage: no health left starts dying at table[11][0].
	 */
	public void checkDamage() {
        if (this.hasFlagBits(1074790400)) {
            if (this.hitBox[0] <= 0) {
                this.setAnimState(11);
                this.moveRelative(ActionState.table[11][0], -1, 3);
                this.addFlags(1107296256);
            } else {
                // A hit in the air (states 5 and 6) or while crouching (4 or 38) first sets a hit
                // action, then still goes into the hurt state 10; on the bars or the rope the
                // state is kept with its own hit action.
                if (this.imageId == 5 || this.imageId == 6) {
                    this.setAction(ActionState.table[5][11]);
                }
                if (this.imageId == 19) {
                    this.setAction(ActionState.table[19][2]);
                } else if (this.imageId == 24) {
                    this.setAction(ActionState.table[24][0]);
                } else {
                    if (this.imageId == 4 || this.imageId == 38) {
                        this.setAction(ActionState.table[4][4]);
                    }
                    if (this.imageId != 10) {
                        // An airborne hit gets a downward speed of 2048, 8 pixels; a player
                        // already in state 10 is not restarted.
                        if (!Actor.onGround) {
                            this.accY = 2048;
                        }
                        this.setAnimState(10);
                    }
                }
            }
            this.clearFlags(1074790400);
        }
    }

	/**
	 * Shared ground input: attack handling first, then the running attack for state 2, then the
	 * same paid special moves as in handleAttack (costs 1, 2 and 3 from pendingCounts[1]), each
	 * entering state 8 before its action.
	 */
	public void handleCommonInput() {
        if (KeyInput.isPressed(16384) || KeyInput.isDown(16384)) {
            this.handleAttackInput();
        }
        if (KeyInput.isPressed(16384) && this.imageId == 2) {
            this.setAnimState(8);
            this.setAction(ActionState.table[8][5]);
            return;
        }
        if (KeyInput.isPressed(1024) && GameConfig.pendingCounts[1] > 0) {
            GameConfig.pendingCounts[1]--;
            this.setAnimState(8);
            this.setAction(44);
            return;
        }
        if (KeyInput.isPressed(2048) && GameConfig.pendingCounts[1] > 1) {
            GameConfig.pendingCounts[1] -= 2;
            this.setAnimState(8);
            this.setAction(65);
            return;
        }
        if (KeyInput.isPressed(16) && GameConfig.pendingCounts[1] > 2) {
            GameConfig.pendingCounts[1] -= 3;
            this.setAnimState(8);
            this.setAction(66);
            return;
        }
    }

}
