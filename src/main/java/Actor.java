/*
 * Holds the shared state and behaviour of game objects: a position in fixed point with 8
 * fractional bits, collision boxes taken from the current animation frame, packed state bits, and
 * links into the record tables and actor list kept by GameConfig. Each tick, stepAction or
 * advanceAction moves through animation frames and refreshBoxes rebuilds the boxes. moveActor
 * turns velocity into a swept, tile-clamped step through computeMotion, clampToClip and
 * findGroundY. resolveTiles and checkTriggers report what was touched through static flags, which
 * the caller must read before another actor overwrites them. Hits pass between actors through
 * actionParams, which tryHit fills and applyHit later turns into an action change, damage and
 * knockback.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	/**
	 * Copied from blockFlags once, at class load, so later changes to blockFlags do not reach it.
	 */
	public static final int screenLimit;
	
	// Tile-type bit masks tested by collisionFlags.
	public static int pathFlags = 0x18c00;
	
	/**
	 * collisionFlags sets bit 8 of its result when the tile type's bit is in this mask;
	 * clampToClip treats that as a wall on the vertical axis.
	 */
	public static int blockFlags = 0x38c80;
	
	public static int sizeLimit = 0x488;
	
	public static final byte[] codes;
	/**
	 * Per-actor working box, used only by computeMotion to hold the probed destination edges
	 * before clampToClip trims them.
	 */
	private short[] scratchBox= new short[4];
	public short flags= 0;
	public byte[] rawData;
	public byte[][] frameData;
	public byte[][] frameBoxes;
	public int lastSeq= -1;
	/**
	 * Read by removedWithParent after GameConfig.removeWithParent has run, to learn whether the
	 * actor was taken out.
	 */
	public boolean removed;
	public boolean active;
	public int accelX;
	public int accelY;
	/**
	 * Index into the per-action tables of the current Animation (frameCounts, cellIndex,
	 * speedIds).
	 */
	public int actionId;
	/**
	 * Timer units spent on the current frame; it grows by getSpeed per step and is compared with
	 * twice the frame duration. setAction sets it to -1 instead of 0 when state bit 0x10000000 is
	 * set.
	 */
	public int actionTimer;
	/**
	 * Current frame within the action; it counts down instead of up when state bit 0x08000000 is
	 * set.
	 */
	public int sequenceIndex;

	/**
	 * Index into GameConfig.recordOffsets for this actor's record; a negative value means no
	 * record, and getAttr and setAnimValue then read 0 or write nothing.
	 */
	public int actorId;
	/**
	 * Slot 0 is what damage subtracts, and clampOffsets keeps it within 0 to slot 1, and slot 2
	 * within 0 to slot 3; setOffsets stores the current image id in slot 16 and the previous one
	 * in slot 17.
	 */
	public short[] hitBox;
	
	public int animId;

	// Results of the last resolveTiles / checkTriggers call.
	public static boolean canMoveLeft;
	public static boolean canMoveRight;
	public static boolean blockedLeft;
	public static boolean onGround;
	public static boolean groundBehind;
	public static boolean groundMid;
	public static boolean groundAhead;
	public static boolean blockedFrontR;
	public static boolean blockedBelow;
	public static boolean blockedAbove;
	public static boolean hitCeiling;
	public static boolean ladderFlag;
	public static boolean spikeFlag;
	public static boolean pitFlag;
	public static boolean slopeFlag;
	public static boolean gravityOn;
	public static boolean triggerFlag;
	public static boolean swapFlag;
	public static boolean hazardFlag;
	public static boolean edgeFlag;
	public static boolean doorFlag;
	public Vector events;
	/**
	 * Twelve actor-relative pixel values filled by refreshBoxes: 0-3 are box 1 (left, top, right,
	 * bottom), 4-7 box 2, 8 and 9 the front and back X edges of box 1, 10 its X centre and 11 its
	 * Y centre.
	 */
	public short[] boxes;
	public static boolean groundFlag;
	public static boolean waterFlag;
	/**
	 * Index into GameConfig.classAnimIds, classHealth and classFlags.
	 */
	public int classId;
	public static int tileDir;
	public static int tileDestY;
	public static int tileCol;
	public static int tileLimit;
	public static int tileSize;
	public static int tileDestX;
	public static int tileLimitY;
	/**
	 * Box 1 in world pixels at the start of a move; computeBox fills it and computeMotion sweeps
	 * from it, treating zero width or height as no move.
	 */
	public short[] startBox; 
	public int frameIndex;
	public int imageId;
	public static Actor cameraTarget;


	public int attrFlags;
	public byte hitStop;
	/**
	 * addFlags, clearFlags and hasFlagBits all mask with 0x3FFFFFFF, so only loadActor's direct
	 * assignments reach the two top bits. Bit 0x1 set means facing left.
	 */
	public int stateFlags;
	public boolean facingLeft; 
	public static int currentTile; 
	public int spawnX;
	
	public static byte fallSpeed = 4;
	public int spawnY;
	public int moveCounter;
	public byte[] actionParams;
	public static int minX;
	public static int maxX;

	public static int cameraLockX;	
	public static int cameraLockY;
	
	public int dx;
	public int dy;
	/**
	 * Pixel bounds that clampToClip forces the leading box edges into while hasClip is true.
	 */
	public short[] clipBox;
	public int lastFrame;
	public int eventFlags;
	/**
	 * All entries are zeroed by initState.
	 */
	public int[] timers;
	public byte hitLeft;
	public byte hitRight;
	public byte hitTop;
	public byte hitBottom;
	public int moveFlags;
	/**
	 * Added to the X motion in computeMotion and zeroed there; syncPending loads it from the
	 * knockback in actionParams[2].
	 */
	public int pendingY;
	/**
	 * Added to the Y motion in computeMotion and zeroed there.
	 */
	public int pendingX; 
	public int collideFlags;
	public int fallback;
	public int targetId = -1;
	public int prevId;
	public Actor relative;
	public int parentId;	
	/**
	 * Slot index while active; a negative value means inactive, which remove and despawn test
	 * before doing anything.
	 */
	public int activeState;
	/**
	 * -1 makes tickCounter restart its period; setAnimState sets it back to -1.
	 */
	public int frameCounter;
	/**
	 * Index of this actor's key-frame list in GameConfig.scriptKeys for runScript; -1 means none.
	 */
	public int pendingAction;
	public int waitTimer;
	public boolean hasClip;
	public static int tileWallX;
	public int accX;
	public int accY;
	/**
	 * Fixed point with 256 units per pixel; posX >> 8 gives the pixel column used by the box and
	 * tile code.
	 */
	public int posX;
	public int posY;
	private static final short[] offsets;
	/**
	 * Indexed by box side (0 left, 1 top, 2 right, 3 bottom). Together with offsets, clampToClip
	 * puts a clamped right or bottom edge on the last pixel before the blocking tile, and a left
	 * or top edge on the first pixel after it.
	 */
	private static final short[] signs= {
		1,
		1,
		0,
		0
	};
	public int startHealth;
	public short savedX;
	public short[] savedBox;
	public Vector children;
	/**
	 * Static scratch rectangles shared by all actors; any method that uses them overwrites what a
	 * caller left there, so results must be used before the next such call.
	 */
	public static short[] scratchRect= new short[4];
	public static short[] scratchRect2= new short[4];
	
	

	static
	{
		screenLimit= blockFlags;
		codes= new byte[] {
			2,
			3,
			8,
			9,
			7
		};
		offsets= new short[] {
			0,
			0,
			-1,
			-1
		};
	}
	
	

	 public Actor()
	  {
	    // hitBox needs at least 18 entries because setOffsets writes slots 16 and 17.
	    this.hitBox = new short[18];
	    this.frameIndex = 0;
	    this.boxes = new short[12];
	    this.startBox = new short[4];
	    this.clipBox = new short[4];
	    this.scratchBox = new short[4];

	    // Sized for 23 timers, which initState zeroes.
	    this.timers = new int[23];
	    this.frameCounter = -1;
	    this.flags = 0;
	    this.children = new Vector();
	    this.actionParams = new byte[4];
	    this.lastSeq = -1;
	    this.events = new Vector();
	  }

	 /**
	  * Compares fixed-point positions with the view rectangle widened by margin pixels; the
	  * subtraction happens before the shift, so a margin of 2 with viewBounds[0] = 100 gives a
	  * left limit of 98 << 8 = 25088.
	  */
	 public boolean isWithinBounds(int margin)
	  {
	    return(this.posX >= GameConfig.viewBounds[0] - margin << 8) && (this.posX <= GameConfig.viewBounds[2] + margin << 8) && (this.posY >= GameConfig.viewBounds[1] - margin << 8) && (this.posY <= GameConfig.viewBounds[3] + margin << 8);
	  }

	 
		/**
		 * Queues a three-string record of text, "0" and the type; a null text is replaced by the
		 * negated id, so id 5 gives "-5".
		 */
		public final void addEvent(int id, String text, byte type) {
			if (text == null)
			text = String.valueOf(-id);
				this.events.addElement(new String[]{text, String.valueOf(0), String.valueOf(type)});
				}

		/**
		 * Keeps slot 2 within 0 to slot 3 and slot 0 within 0 to slot 1, in that order; negative
		 * values go to 0 first, and only values above the cap are cut to it.
		 */
		public final void clampOffsets() {
			if (this.hitBox[2] < 0)
			this.hitBox[2] = 0;
			else if (this.hitBox[2] > this.hitBox[3])
			this.hitBox[2] = this.hitBox[3];
			if (this.hitBox[0] < 0)
			this.hitBox[0] = 0;
			else if (this.hitBox[0] > this.hitBox[1])
			this.hitBox[0] = this.hitBox[1];
			}


		  /**
		   * Makes this actor the focused script actor when its record box overlaps the player's
		   * live box and the player's hitBox[0] is above 0. Any other actor that held focus gets
		   * its pendingAction cleared and is removed, and scriptTime restarts at -1.
		   */
		  public void tryEnter()
		  {
		    if (!overlapsWith(GameConfig.playerActor)) {
		      return;
		    }
		    		if( GameConfig.playerActor.hitBox[0]<=0 )
		    			return;

		    
		    if((GameConfig.focusActor != null) && (GameConfig.focusActor != this))
		    {
		      GameConfig.focusActor.pendingAction = -1;
		      GameConfig.focusActor.remove(false);
		    }

		    // addFlags drops the top two bits of the mask, so this sets state bit 0x2, the same
		    // bit loadActor checks before reloading an actor.
		    addFlags(-2147483646);

		    GameConfig.focusIdx = GameConfig.findScriptIndex(this.actorId);
		    GameConfig.focusId = this.actorId;
		    GameConfig.focusActor = this;

		    GameConfig.scriptTime = -1;
		  }

		  /**
		   * Same hand-over as tryEnter, but without the overlap test.
		   */
		  public void tryEnterNow()
		  {
		    if(
		    				(GameConfig.playerActor.hitBox[0] <= 0)
		    		         )
		      return;
		    if((GameConfig.focusActor != null) && (GameConfig.focusActor != this))
		    {
		      GameConfig.focusActor.pendingAction = -1;
		      GameConfig.focusActor.remove(false);
		    }

		    addFlags(-2147483646);

		    GameConfig.focusIdx = GameConfig.findScriptIndex(this.actorId);
		    GameConfig.focusId = this.actorId;
		    GameConfig.focusActor = this;

		    GameConfig.scriptTime = -1;
		  }

		/**
		 * Takes a new slot from GameConfig.allocActor, sets class, action and facing, then
		 * initState runs setAction once and registers the actor. A second setAction follows when
		 * actionId is not -1, and the actor ends with state bit 0x8 set, the bit findOverlap
		 * requires. A negative classId leaves animId at -1, so setAction does nothing.
		 */
		public static Actor spawn(int classId, int actionId, int x, int y, boolean faceLeft) 
		{

		    Actor actor = GameConfig.allocActor(-1, true);
		    actor.posX = x;
		    actor.posY = y;
		    actor.classId = classId;
		    actor.actionId = actionId;
		    actor.parentId = -1;
		    actor.animId = (classId < 0 ? -1 : GameConfig.classAnimIds[actor.classId]);
		    actor.setDirection(faceLeft ? -1 : 1);
		    actor.initState();
		    if (actionId != -1)
		      actor.setAction(actionId);
		    actor.addFlags(-2147483640);
		    return actor;
		}

		/**
		 * The X offset is mirrored by facing, in the same fixed-point units as posX: posX 10000
		 * with offsetX 2560 facing left spawns at 7440, facing right at 12560.
		 */
		public Actor spawnOffset(int newClassId, int newActionId, boolean faceLeft, int offsetX, int offsetY)
		{
			int x;
			if (faceLeft)
				x = this.posX - offsetX;
			else
				x = this.posX + offsetX;
			return spawn(newClassId, newActionId, x, this.posY + offsetY, faceLeft);
		}

		/**
		 * Lands a hit only on a key frame with actionTimer still 0, and only when this actor's box
		 * 2 overlaps the player's box 1. The player is marked with state bit 0x00800000 for a
		 * later applyHit, both actors get this frame's hit data from copyState, and finishTurn
		 * moves the hit stop and knockback into this actor's own pending values.
		 */
		public void tryHit(PlayerActor player) {
		    if (!canAct()) {
		      return;
		    }
		    if (!overlapsRect(player)) {
		      return;
		    }

		    player.addFlags(1082130432);

		    copyState(player);

		    finishTurn();
		}

		  /**
		   * Refused while moveCounter is positive or hitBox[0] is already 0 or less; otherwise
		   * hitBox[0] may go below 0 and state bit 0x00100000 is set.
		   */
		  public boolean damage(int amount) {
		    if (moveCounter > 0) {
		      return false;
		    }
			if( hitBox[0]<=0 )
				return false;
    		
		    hitBox[0] -= amount;
		    
		    addFlags(1074790400);
	    
		    return true;
		  }


		  /**
		   * Pushes this actor out of the other actor's box 1 and reports the contact side through
		   * the hit fields, each set to 10 when touched and -1 otherwise. Offsets i and j are in
		   * pixels relative to the other actor, so both boxes are compared in its space; the
		   * vertical test allows one pixel of gap below, so standing exactly on top still counts.
		   * Returns false when null or clear of the box.
		   */
		  public boolean resolveBlock(Actor other)
		  {
		    if (other == null) {
		      return false;
		    }
	    
		    this.hitRight = -1;this.hitTop = -1;this.hitBottom = -1;this.hitLeft = -1;

		    int i = this.posX - other.posX >> 8;
		    int j = this.posY - other.posY >> 8;

		    other.getBoxCopy(1, scratchRect);

		    if ((i + this.boxes[0] > scratchRect[2]) || (i + this.boxes[2] < scratchRect[0]))
		      return false;
		    if ((j + this.boxes[1] > scratchRect[3]) || (j + this.boxes[3] + 1 < scratchRect[1]))
		      return false;
		    
		    
		    // Falling: the overlap k is in fixed point and is compared with this tick's fall
		    // speed. For example, bottom 5 against a top of 2 gives k = 768; with accY at least
		    // 768 the actor moves up 768 + 256, so its bottom sits one pixel above the top, and
		    // all motion stops.
		    if (this.accY > 0) {
		      if (j + this.boxes[3] >= scratchRect[1]) {
		        int k = j + this.boxes[3] - scratchRect[1] << 8;
		        if (k <= this.accY) {
		          this.posY -= k;
		          this.posY -= 256;
		          this.hitLeft = 10;
		          this.accX = this.dx = 0;
		          this.accY = this.dy = 0;
		          this.accelY = 0;
		          return true;
		        }
		      }
		    } else if (this.accY < 0) {
		      if (j + this.boxes[1] <= scratchRect[3]) {
		        int k = j + this.boxes[1] - scratchRect[3] << 8;
		        if (k >= this.accY) {
		          this.posY -= k;
		          this.posY += 256;
		          this.hitBottom = 10;
		          return true;
		        }
		      }
		    } else {
		      // At rest, an exact touch on either face counts as contact without moving.
		      if (j + this.boxes[3] + 1 == scratchRect[1]) {
		        this.hitLeft = 10;
		        return true;
		      }

	      if (j + this.boxes[1] == scratchRect[3]) {
	        this.hitBottom = 10;
	        return true;
	      }
	    }

		    // No vertical resolution applied, so the side comes from where the box edges stick
		    // out; when neither sticks out, the facing bit chooses.
		    if (i + this.boxes[0] < scratchRect[0])
		    {
		    	if (i > scratchRect[2])
		    		this.hitRight = 10;
		    	else
		    		this.hitTop = 10;
		    }
		    	else if (i + this.boxes[2] > scratchRect[2])
		    	{
		    		if (i < scratchRect[0])
		    			this.hitTop = 10;
		    		else
		    			this.hitRight = 10;
		    	}
		    	else 
		    		if (hasFlagBits(-2147483647))
		    			this.hitRight = 10;
		    		else {
		    			this.hitTop = 10;
		    		}

		    // hitRight moves the actor so its left edge is one pixel right of the other's right
		    // edge; hitTop moves it so its right edge is one pixel left of the other's left edge.
		    // X velocity stops in both cases.
		    if (this.hitRight == 10) {
		      if (this.hitTop <= 10) {
		        this.posX -= (i + this.boxes[0] - scratchRect[2]) << 8;
		        this.posX += 256;
		        this.accX = this.dx = 0;
		      }
	      
	    } else if ((this.hitTop == 10) && (this.hitRight <= 10)) {
	      this.posX -= (i + this.boxes[2] - scratchRect[0]) << 8;
	      this.posX -= 256;
	      this.accX = this.dx = 0;
	    }
	    
	    return true;
	  }
		  
		  /**
		   * Turns a resolveBlock contact with relative into the shared static flags: hitBottom
		   * sets blockedAbove and hitLeft sets onGround. For non-player actors a side contact sets
		   * canMoveRight or canMoveLeft depending on whether it is in front of or behind the
		   * facing direction.
		   */
		  public void checkTriggers()
		  {
		    if(this.relative != null)
		      if(resolveBlock(this.relative))
		      {
		        if(this.hitBottom == 10)
		          blockedAbove = true;
		        if(this.hitLeft == 10)
		            onGround = true;
		        if(GameConfig.playerActor != this)
		        {
		          if(((this.hitRight == 10) && (getDirection() == -1)) || ((this.hitTop == 10) && (getDirection() == 1)))
		            canMoveRight = true;
		          if(((this.hitRight == 10) && (getDirection() == 1)) || ((this.hitTop == 10) && (getDirection() == -1)))
		            canMoveLeft = true;
		        }
		      }
		  }

		 /**
		  * The mask's top two bits are ignored, like in addFlags, so -2147483647 clears only bit
		  * 0x1.
		  */
		 public void clearFlags(int mask)
		  {
		    this.stateFlags &= (mask & 1073741823 ^ 0xFFFFFFFF);
		  }

		  /**
		   * Drops the player's nearTarget and altTarget links when they point at this actor, and
		   * this actor's relative link.
		   */
		  public void releaseRefs()
		  {
		    if(GameConfig.playerActor.nearTarget == this)
		      GameConfig.playerActor.nearTarget = null;
		    if(GameConfig.playerActor.altTarget == this)
		      GameConfig.playerActor.altTarget = null;
		    if(this.relative != null)
		      this.relative = null;
		  }

		  /**
		   * Does nothing for an inactive actor. It adjusts the state bits, writes the low byte and
		   * bits 0x30000000 of the state back to record key 2 so a later loadActor sees them, and
		   * frees the slot. When GameConfig.updateCursor points at the freed slot, it moves to the
		   * successor read before the release, so a list walk in progress continues.
		   */
		  public void remove(boolean force)
		  {
		    if (this.activeState < 0) {
		      return;
		    }
		    addFlags(-2147483520);
		    clearFlags(-2147483392);
		    addFlags(-2147483646);
		    if (force)
		      addFlags(-2147483584);
		    this.accX = 0;
		    if (this.actorId >= 0)
		      setAnimValue((short)2, this.stateFlags & 0x300000FF);
		    int i = this.activeState; int next = GameConfig.nextActor[i];
		    if (GameConfig.releaseSlot(this.activeState) != null) {
		      releaseRefs();
		      if (GameConfig.updateCursor == i) {
		        GameConfig.updateCursor = next;
		      }
		    }
		    setAnimValue((short)2, this.stateFlags & 0x300000FF);
		  }

		  /**
		   * Consumes the mark left by tryHit: the mark is cleared first, so a second call in the
		   * same tick does nothing. Damage codes 13, 14 and 15 become 20, 30 and 60, so
		   * actionParams[0] = 14 costs 30; other values are used as they are.
		   */
		  public void applyHit()
		  {
		    if (!hasFlagBits(1082130432)) {
		      return;
		    }
		    clearFlags(1082130432);

		    this.hitStop = this.actionParams[3];
	    
		    this.actionId = this.actionParams[1];
		    setAction(this.actionId);

		    if (this.actionParams[0] == 13)
		      this.actionParams[0] = 20;
		    if (this.actionParams[0] == 14)
		      this.actionParams[0] = 30;
		    if (this.actionParams[0] == 15) {
		      this.actionParams[0] = 60;
		    }
		    damage(this.actionParams[0]);

		    syncPending();
		  }

		  /**
		   * Moves the stored hit stop into hitStop, clears it so it is applied once, and loads the
		   * knockback into pendingY.
		   */
		  public void finishTurn()
		  {
		    this.hitStop = this.actionParams[3];

	    this.actionParams[3] = 0;
	    syncPending();
	  }

	 /**
	  * With moveFlags bit 0x1000000 the move is swept against tiles: computeBox and computeMotion
	  * produce dx and dy, which are scaled by getSpeed() / 2 (halved at speed 1). resolveTiles
	  * then checks the box shifted by that step and fills the static flags. Without the bit, dx
	  * and dy are just the velocity after scaleSpeed.
	  */
	 public void moveActor()
	  {
	    if ((this.moveFlags & 0x1000000) != 0) {
	      computeBox();
	      computeMotion();

	      getBox(1, scratchRect);

	      this.dx = (this.dx * getSpeed() / 2);
	      this.dy = (this.dy * getSpeed() / 2);
	      if (this.dx != 0) {
	        scratchRect[0] += scaleSpeed(this.dx) >> 8;
	        scratchRect[2] += scaleSpeed(this.dx) >> 8;
	      }
	      if (this.dy != 0) {
	        scratchRect[1] += scaleSpeed(this.dy) >> 8;
	        scratchRect[3] += scaleSpeed(this.dy) >> 8;
	      }
	      resolveTiles(scratchRect, getDirection(), 0);
	    } else {
	      this.collideFlags = 0;
	      this.dx = scaleSpeed(this.accX);
	      this.dy = scaleSpeed(this.accY);
	    }
	    // While GameConfig is not running mode 1, velocities are computed but positions, triggers
	    // and acceleration are left as they were.
	    if(!GameConfig.isRunning((byte)1)) {
	    	return;
	    }
	    checkTriggers();

	    // moveFlags bit 0x20 freezes the actor: it is not moved and its velocity does not change.
	    if ((this.moveFlags & 0x20) == 0) {
	      this.posX += scaleSpeed(this.dx);
	      this.posY += scaleSpeed(this.dy);
	      this.accX += scaleSpeed(this.accelX);
	      this.accY += scaleSpeed(this.accelY);
	    }
	  }

	  /**
	   * Runs one move with a downward speed of 25600, which is 100 pixels per tick before scaling,
	   * then resets the vertical speed to 0 so the probe does not persist.
	   */
	  public void stepPhysics() {
	    this.accY = 25600;
	    moveActor();
	    this.accY = 0;
	  }

	  /**
	   * Returns true once every period calls: with period 3, calls 1 and 2 return false and call 3
	   * returns true and starts over. A period of 1 or less returns true on every call.
	   */
	  public boolean tickCounter(int period)
	  {
	    if (this.frameCounter < 0)
	      this.frameCounter = 0;
	    if (++this.frameCounter < period)
	      return false;
	    this.frameCounter = 0;
	    return true;
	  }

	  /**
	   * Copies four shorts starting 10 entries into the actor's record, a box in the same pixel
	   * space the overlap tests use.
	   */
	  public static short[] loadFrameBox(int actorIndex, short[] out) {
	    System.arraycopy(GameConfig.recordData, GameConfig.recordOffsets[actorIndex] + 10, out, 0, 4);
	    return out;
	  }

	  /**
	   * Box 1 is boxes[0..3]; any other value selects box 2, boxes[4..7]. The box is moved to
	   * world pixels by the integer part of the position.
	   */
	  public void getBox(int which, short[] out)
	  {
	    int i = which == 1 ? 0 : 4;
	    System.arraycopy(this.boxes, i, out, 0, 4);
	    MathUtil.offsetRect(out, this.posX >> 8, this.posY >> 8);
	  }

	  private void computeBox() {
	    getBox(1, this.startBox);
	  }

	  /**
	   * Only the low byte of index is used, so 258 reads the same entry as 2.
	   */
	  public short getAttr(int index)
	  {
	    if (this.actorId < 0) {
	      return 0;
	    }
	    return GameConfig.recordData[((index & 0xFF) + GameConfig.recordOffsets[this.actorId])];
	  }

	  /**
	   * Same selection as getBox, but the box stays relative to the actor's origin.
	   */
	  public void getBoxCopy(int which, short[] out)
	  {
	    int i = which == 1 ? 0 : 4;
	    System.arraycopy(this.boxes, i, out, 0, 4);
	  }

	  /**
	   * Returns 0 when the class has no loaded animation.
	   */
	  public int getFrameCount()
	  {
	    Animation anim = GameConfig.animations[this.animId];

	    if (anim != null) {
	      return anim.frameCounts[this.actionId];
	    }
	    return 0;
	  }

	  /**
	   * Walks the active list and returns the first actor, in list order, whose box 1 overlaps
	   * this actor's box 1 stretched by reach pixels on the side reach points to. Candidates must
	   * have class flag 4 and state bit 0x8, must not be this actor, and must not lie on the other
	   * side from reach's sign; for reach 0, only actors at or to the right qualify. classFilter
	   * -1 accepts any class.
	   */
	  public Actor findOverlap(int reach, int classFilter) {
	    for (int i = GameConfig.firstActor; i >= 0; i = GameConfig.nextActor[i]) {
	      Actor other = GameConfig.actors[i];
	      if ((!other.hasClassFlag(4)) || (other == this) || (((reach ^ other.posX - this.posX) < 0) || (!other.hasFlagBits(-2147483640))))
	        continue;
	      if ((other.classId != classFilter) && (classFilter != -1)) {
	        continue;
	      }
	      getBox(1, scratchRect);
	      other.getBox(1, scratchRect2);
	      if (reach > 0)
	        scratchRect[2] += reach;
	      else {
	        scratchRect[0] += reach;
	      }
	      if (MathUtil.rectsOverlap(scratchRect, scratchRect2)) {
	        return other;
	      }
	    }
	    return null;
	  }

	  public int getDirection() {
	    return hasFlagBits(-2147483647) ? -1 : 1;
	  }

	  /**
	   * Returns the closest matching actor within range (0 or less means unlimited), or null. A
	   * positive or negative dirX or dirY allows only candidates strictly on that side; 0 leaves
	   * that axis open. Matching is by exact class or by a shared bit in classMask. Distance is
	   * MathUtil.approxHypot on pixel offsets, and ties keep the earlier actor in the list.
	   */
	  public Actor findNearest(int targetClass, int classMask, int range, int dirX, int dirY) {
	    Actor nearest = null;
	    int best = range > 0 ? range : 2147483647;

	    int minDx = 0; int maxDx = 0; int minDy = 0; int maxDy = 0; 
	    if (dirX >= 0) maxDx = 2147483647; 
	    if (dirX <= 0) minDx = -2147483648; 
	    if (dirY >= 0) maxDy = 2147483647; 
	    if (dirY <= 0) minDy = -2147483648;

	    for (int idx = GameConfig.firstActor; idx >= 0; idx = GameConfig.nextActor[idx]) {
	      Actor candidate = GameConfig.actors[idx];
	      if ((candidate.classId != targetClass) && ((classMask & GameConfig.classFlags[candidate.classId]) == 0)) {
	        continue;
	      }
	      int offX = candidate.posX - this.posX;
	      int offY = candidate.posY - this.posY;
	      if ((offX <= minDx) || (offX >= maxDx) || (offY <= minDy) || (offY >= maxDy)) {
	        continue;
	      }
	      int dist = MathUtil.approxHypot(offX >> 8, offY >> 8);
	      if (dist < best) {
	        nearest = candidate;
	        best = dist;
	      }

	    }

	    return nearest;
	  }

	  /**
	   * Returns the posX that puts this actor's front or back edge against the other's: index 8 is
	   * used for an actor facing the other and 9 otherwise, on both sides.
	   */
	  public int getSide(Actor other)
	  {
	    return getEdge(isFacing(other) ? (short) 8 : (short) 9, other, 
	      other.isFacing(this) ? (short) 8 : (short) 9);
	  }

	  public abstract byte[][] getFrameData();

	  /**
	   * 0 maps to 1 and any other value to -1.
	   */
	  public int getFacing(int value)
	  {
	    return value == 0 ? 1 : -1;
	  }

	  /**
	   * Tests a world-pixel box against the 16-pixel tile map and sets the static result flags,
	   * after resetFlags clears them. A bottom edge outside the map sets hazardFlag and stops. In
	   * every scan, a tile whose low 7 attribute bits are 10 or more counts as blocking, and the
	   * low 6 bits give the type. front and back are the box's leading and trailing columns for
	   * dir, and the outer values are the tiles one pixel outside the box.
	   */
	  public static void resolveTiles(short[] box, int dir, int mode)
	  {
	    resetFlags();

	    if ((box[3] >= (TileMap.mapPixelHeight - 1) || box[3] < 1)) {
	      hazardFlag = true;
	      return;
	    }

	    // The top edge is raised to 1 in the caller's array too, so row 0 is never used for the
	    // top row.
	    if (box[1] < 1) {
	      box[1] = 1;
	    }
	    // Touching a map side counts as a wall behind when moving away from it, and as a wall in
	    // front when moving into it.
	    if (box[0] <= 1) {
	      if (dir > 0) {
	        blockedLeft = true;
	      }
	      else {
	        blockedFrontR = (blockedBelow = true);
	      }
	    }
	    if (box[2] >= TileMap.mapPixelWidth - 1) {
	      if (dir < 0) {
	        blockedLeft = true;
	      }
	      else {
	        blockedFrontR = (blockedBelow = true);
	      }

	    }
	    int left = box[0] / 16; int right = box[2] / 16; 
	    int top  = box[1] / 16; int bottom = box[3] / 16;
	    // Column and row of the box centre; dividing the sum by 32 halves it and converts to tiles
	    // in one step.
	    int midCol = (box[0] + box[2]) / 32;
	    int midRow = (box[1] + box[3]) / 32;

	    int outerLeft = (box[0] - 1) / 16; int outerRight = (box[2] + 1) / 16;
	    int outerTop = (box[1] - 1) / 16;
	    int outerBottom = (box[3] + 1) / 16;

	    // front/back columns depend on the movement direction
	    int front;
	    int back;
	    int frontOuter;
	    int backOuter;
	    int edgeOffset;
	    // edgeOffset picks the last pixel of the front tile when moving right and the first pixel
	    // when moving left, for the X destinations stored below.
	    if (dir > 0) {
	      front = right; back = left; frontOuter = outerRight; backOuter = outerLeft; edgeOffset = 15;
	    } else {
	      front = left; back = right; frontOuter = outerLeft; backOuter = outerRight; edgeOffset = 0;
	    }
	    int topRowBase = top * TileMap.mapWidth;
	    int bottomRowBase = bottom * TileMap.mapWidth;

	    // Type 14 under the box centre ends the scan with only hazardFlag set.
	    if ((TileMap.attrLayer[(bottomRowBase + midCol)] & 0x3F) == 14) {
	      hazardFlag = true;
	      return;
	    }

	    // Type 3 under the front edge with a blocking tile beyond it sets doorFlag and records the
	    // front tile's edge: front 5 moving right gives (80 + 15) << 8 = 24320.
	    int cell = bottomRowBase + front;
	    if (((TileMap.attrLayer[cell] & 0x3F) == 3) && (((TileMap.attrLayer[(cell + dir)]) & 0x7F) >= 10)) {
	        doorFlag = true;
	        tileWallX = front * 16 + edgeOffset << 8;
	    }

	    // Column just ahead, rows top through bottom: a block anywhere sets blockedFrontR, and on
	    // the top or bottom row also blockedBelow or edgeFlag.
	    cell = topRowBase + frontOuter; 
	    int row = top - 1;
	    while (row != bottom) {
	      row++;
	      if (((TileMap.attrLayer[cell] & 0x7F) >= 10)) {
	          blockedFrontR = true;
	          if (row == top) {
	              blockedBelow = true;
	          }
	          if (row == bottom) {
	        	  edgeFlag = true;
	          }
	      }
	      
	      cell += TileMap.mapWidth;
	    }

	    // Same column, rows top through the centre row: type 11 or 16 with a non-blocking tile
	    // above sets pitFlag or spikeFlag. The stored target is that tile's edge in X and the
	    // pixel row just above it in Y.
	    cell = topRowBase + frontOuter; 
	    row = top - 1;
	    while (row != midRow) {
	      row++;
	      int type = TileMap.attrLayer[cell];
	      if ((type & 0x3F) == 11) {
	          if (((TileMap.attrLayer[(cell - TileMap.mapWidth)]) & 0x7F) < 10) {
	        	  pitFlag = true;
	        	  tileDestX = front * 16 + edgeOffset << 8;
	        	  tileLimitY = (row * 16 - 1 << 8);
	          }
	      } else if ((type & 0x3F) == 16) {
	          if (((TileMap.attrLayer[(cell - TileMap.mapWidth)]) & 0x7F) < 10) {
	        	  spikeFlag = true;
	        	  tileDestX = (front * 16 + edgeOffset << 8);
	        	  tileLimitY = (row * 16 - 1 << 8);
	          }
	      }
	      cell += TileMap.mapWidth;
	    }

	    // Row under the feet, one row lower when the bottom edge is on a tile's last pixel row,
	    // scanned from the front column back to the back column.
	    cell = bottomRowBase + front;
	    if (outerBottom > bottom) {
	        cell += TileMap.mapWidth;
	    }
	    int col = front + dir;
	    // Only the front cell's type 11 turns gravityOn off; inside the loop the same type is
	    // recorded as hitCeiling.
	    if ((TileMap.attrLayer[cell] & 0x3F) == 11) {
	        gravityOn = false;
	    }
	    while (col != back) {
	        col -= dir;
	        int type = TileMap.attrLayer[cell];
	        if ((type & 0x3F) == 11) {
	            hitCeiling = true;
	            // tileDir points along dir when the next cell in that direction is blocking and
	            // against it otherwise; tileCol is then the pixel just outside the current column
	            // on that side.
	            tileDir = (TileMap.attrLayer[(cell + dir)] & 0x3F) < 10 ? -dir : dir;
	            tileDestY = (outerBottom * 16 - 1 << 8);
	            tileCol = (col * 16 + (tileDir > 0 ? -1 : 16) << 8);
	        }
	        if ((type & 0x3F) == 2) {
	          ladderFlag = true;
	          tileDestX = (col * 16 + 8 << 8);
	          tileLimitY = (bottom * 16 + 16 - 1 << 8);
	        }
	        // Blocking tiles and types 4 to 9 count as ground; the front, back and centre columns
	        // also set their own flags, and type 14 underfoot also sets hazardFlag.
	        if (((type & 0x7F) >= 10) || 
	          (isBlockType(type))) {
	          onGround = true;
	          if (col == front) {
	        	  groundAhead = true;
	          }
	          if (col == back) {
	        	  groundBehind = true;
	          }
	          if (col == midCol) {
	        	  groundMid = true;
	          }
	          if ((type & 0x3F) == 14) {
	        	  hazardFlag = true;
	          }
	        }
	        cell -= dir;
	    }

	    // Column just behind: a block in any row sets blockedLeft.
	    cell = topRowBase + backOuter; 
	    row = top - 1;
	    while (row != bottom) {
	        row++;
	        if (((TileMap.attrLayer[cell] & 0x7F) >= 10)) {
	        	blockedLeft = true;
	        }
	        cell += TileMap.mapWidth;
	    }

	    // Column just ahead again; any block turns gravityOn off.
	    cell = topRowBase + front + dir; 
	    row = top - 1;
	    while (row != bottom) {
	        row++;
	        if (((TileMap.attrLayer[cell] & 0x7F) >= 10)) {
	        	gravityOn = false;
	        }
	        cell += TileMap.mapWidth;
	    }

	    // Row above the head, or the top row itself when the top edge is not on a tile boundary,
	    // scanned front to back. row still holds the bottom row from the previous loop, so a
	    // slope's Y limit is the last pixel of the box's bottom tile row.
	    int upperCell = topRowBase + front; int sameCell = topRowBase + front;
	    if (outerTop < top) {
	        upperCell -= TileMap.mapWidth;
	    }
	    col = front + dir;
	    while (col != back) {
	        col -= dir;
	        int type = TileMap.attrLayer[upperCell];
	        if ((TileMap.attrLayer[sameCell] & 0x3F) == 2) {
	          slopeFlag = true;
	          tileDestX = (col * 16 + 8 << 8);
	          tileLimitY = ((row + 1) * 16 - 1 << 8);
	        }

	        // Type 17 is the only blocking value that does not set blockedAbove.
	        if (((type & 0x7F) >= 10) && ((type & 0x7F) != 17)) {
	        	blockedAbove = true;
	        }
	        upperCell -= dir; sameCell -= dir;
	    }

	    // After the loop upperCell is one column past the back, so upperCell + dir is the back
	    // column's cell above the head; a block there cancels a pit found earlier.
	    if ((blockedAbove) && (pitFlag) && 
	      ((TileMap.attrLayer[(upperCell + dir)] & 0x7F) >= 10)) {
	    	pitFlag = false;
	    }
	  }

	  /**
	   * True for tile types 4 to 9 in the low 6 bits.
	   */
	  private static boolean isBlockType(int type) {
	    if (((type & 0x3F) >= 4) && ((type & 0x3F) <= 9)) {
	      return true;
	    }
	    return false;
	  }

	  /**
	   * 1 means half rate, 2 full rate. Mode 1 slows every actor, mode 2 every class but 0, and
	   * mode 0 only class 0; any actor not slowed by its mode is slowed by slowMotion.
	   */
	  public int getSpeed() {
	    if (GameConfig.speedMode == 1) {
	      return 1;
	    }
	    if (GameConfig.speedMode == 2) {
	      if (this.classId != 0) {
	        return 1;
	      }
	    }
	    else if ((GameConfig.speedMode == 0) && (this.classId == 0)) {
	      return 1;
	    }

	    if (GameConfig.slowMotion) {
	      return 1;
	    }

	    return 2;
	  }

	  /**
	   * Rebuilds boxes from the current frame's two animation boxes. Facing left, X values are
	   * mirrored and swapped, so box 1 from -4 to 10 becomes -10 to 4, and the centre 3 becomes
	   * -3. Slots 8 and 9 always hold the front and back edges in facing space.
	   */
	  public void refreshBoxes()
	  {
	    Animation anim = GameConfig.animations[this.animId];
	    short[] box1 = anim.getBox((byte)1, this.actionId, 
	      this.sequenceIndex);
	    short[] box2 = anim.getBox((byte)2, this.actionId, 
	      this.sequenceIndex);

	    setBoxAt(1, box1[1]);
	    setBoxAt(3, box1[3]);
	    setBoxAt(5, box2[1]);
	    setBoxAt(7, box2[3]);
	    setBoxAt(11, box1[1] + box1[3] >> 1);

	    if (getDirection() == -1) {
	      setBoxAt(0, -box1[2]);
	      setBoxAt(2, -box1[0]);
	      setBoxAt(4, -box2[2]);
	      setBoxAt(6, -box2[0]);
	      setBoxAt(8, -box1[2]);
	      setBoxAt(9, -box1[0]);
	      setBoxAt(10, -(box1[2] + box1[0] >> 1));
	    }
	    else {
	      setBoxAt(0, box1[0]);
	      setBoxAt(2, box1[2]);
	      setBoxAt(4, box2[0]);
	      setBoxAt(6, box2[2]);
	      setBoxAt(8, box1[2]);
	      setBoxAt(9, box1[0]);
	      setBoxAt(10, box1[2] + box1[0] >> 1);
	    }
	  }

	  /**
	   * Each speed entry takes 5 bytes and the first four are used: X and Y speed, then X and Y
	   * acceleration, in pixels shifted to fixed point. Facing left negates both X values.
	   */
	  public void loadActionSpeed() {
	    Animation anim = GameConfig.animations[this.animId];
	    byte[] speeds = anim.speeds;
	    int i = anim.speedIds[this.actionId] * 5;

	    this.accX = (speeds[(i + 0)] << 8);
	    this.accY = (speeds[(i + 1)] << 8);
	    this.accelX = (speeds[(i + 2)] << 8);
	    this.accelY = (speeds[(i + 3)] << 8);

	    if (hasFlagBits(-2147483647)) {
	      this.accX = (-this.accX);
	      this.accelX = (-this.accelX);
	    }
	  }

	    /**
	     * Clears per-move state and the clip, so clampToClip stops limiting the edges.
	     */
	    public void resetState()
	  {
	    this.moveFlags = 0;

	    this.pendingY = 0;
	    this.pendingX = 0;

	    this.collideFlags = 0;

	    setClip(null);
	  }

	  /**
	   * gravityOn starts true and every other result flag false, so each resolveTiles call only
	   * reports what it finds itself.
	   */
	  public static void resetFlags()
	  {
	    swapFlag = ladderFlag = 
	      slopeFlag = edgeFlag = pitFlag = 
	      spikeFlag = hitCeiling = 
	      blockedAbove = hazardFlag = 
	      doorFlag = groundFlag = 
	      waterFlag = 
	      triggerFlag = false;	      
	      onGround = groundBehind = groundAhead = blockedFrontR = 
	      blockedLeft = blockedBelow = groundMid = false;

	    gravityOn = true;

	    canMoveLeft = canMoveRight = false;
	  }

	  /**
	   * Zeroes motion and timers, takes the class's starting health and records the spawn point.
	   * State bit 0x01000000 is set before setAction so that setAction reloads the action's
	   * speeds. The actor is registered with GameConfig before bit 0x00080000 is added.
	   */
	  public void initState()
	  {
	    this.accY = (this.accX = this.accelX = this.accelY = 0);

	    this.moveCounter = 0;

	    this.startHealth = GameConfig.classHealth[this.classId];

	    this.waitTimer = 0;
	    addFlags(1090519040);

	    this.spawnX = this.posX;
	    this.spawnY = this.posY;

	    for(int i = 0; i < this.timers.length; i++) {
	      this.timers[i] = 0;
	    }
	    this.pendingAction = -1;
	    this.relative = null;
	    setAction(this.actionId);

	    GameConfig.registerActor(this);

	    addFlags(1074266112);
	  }

	  /**
	   * The box is relative to the point (x, y), which is first turned into a pixel offset from
	   * this actor; it is tested against this actor's box 1 grown by margin on all sides. A box
	   * with equal left and right never fits.
	   */
	  public boolean fitsBox(int x, int y, short[] box, int margin)
	  {
	    if (box[0] == box[2]) {
	      return false;
	    }
	    getBoxCopy(1, scratchRect);
	    short[] own = scratchRect;

	    int i = x - this.posX >> 8;
	    int j = y - this.posY >> 8;

	    if ((i + box[0] <= own[2] + margin) && (j + box[1] <= own[3] + margin)) {
	      if ((i + box[2] >= own[0] - margin) && (j + box[3] >= own[1] - margin))
	        return true;
	    }
	    return false;
	  }

	  /**
	   * True only on a key frame of the current action before any time has passed in it.
	   */
	  public boolean canAct()
	  {
	    if ((GameConfig.animations[this.animId].isKeyFrame(this.actionId, this.sequenceIndex)) && (this.actionTimer == 0))
	    {
	      return true;
	    }return false;
	  }

	  /**
	   * The position difference is combined with the direction by XOR, so it is negative exactly
	   * when the other actor lies on the facing side. At the same X, an actor facing left counts
	   * as facing and one facing right does not.
	   */
	  public boolean isFacing(Actor other) {
	    return (this.posX - other.posX ^ getDirection()) < 0;
	  }

	  /**
	   * Tests this actor's box 2 against the other's box 1; false for null.
	   */
	  public boolean overlapsRect(Actor other)
	  {
	    if (other != null) {
	      getBox(2, scratchRect);
	      other.getBox(1, scratchRect2);
	      return MathUtil.rectsOverlap(scratchRect, scratchRect2);
	    }
	    return false;
	  }

	  /**
	   * Fills an inactive actor from its record: class at key 0, state at 2, image at 3, parent at
	   * 5, action at 7, X and Y pixels at 8 and 9, attribute bits at 14. Unless force is true, a
	   * record with state bit 0x2 is refused. A negative id gets a fixed state value and no record
	   * data. activeState becomes slot only on success.
	   */
	  public boolean loadActor(int slot, int id, boolean force)
	  {
	    if (this.activeState >= 0) {
	      return false;
	    }
	    this.actorId = id;

	    if (this.actorId >= 0) {
	      this.stateFlags = getAttr(2);

	      if ((!force) && (hasFlagBits(-2147483646))) {
	        return false;
	      }
	      this.classId = getAttr(0);

	      this.posX = (getAttr(8) << 8);
	      this.posY = (getAttr(9) << 8);
	    
		      this.parentId = getAttr(5);      
		      this.attrFlags = getAttr(14);

		      
		      this.animId = GameConfig.classAnimIds[this.classId];
		      if(Debug.checkAnimations)
		      if ((hasFlagBits(-2147483640)) && (this.animId > 0) && (GameConfig.animations[this.animId] == null))
		        {
		        System.out.println("you are a foolish pig");
		        System.out.println("m_classID>>=" + this.classId + "   Animationsi's flag is not seleceted");
		      }

		      this.actionId = getAttr(7); this.imageId = getAttr(3);
		    	}
		    	else {
		      this.stateFlags = -2147483636;
		    }
		    this.activeState = slot;
		    
		    return true;
		  }

		  /**
		   * Keeps posX between minX and maxX, inset by half the absolute sum of box 1's X edges,
		   * and only while moving toward the limit; at the limit X speed and acceleration become
		   * 0.
		   */
		  public void clampCamera()
		  {
		    int i = Math.abs(this.boxes[0] + this.boxes[2]) / 2;
		    if ((this.posX <= minX + i << 8) && (this.accX <= 0)) {
		      this.posX = (minX + i << 8);
		      this.accelX = (this.accX = 0);
		    } else if ((this.posX >= maxX - i << 8) && (this.accX >= 0)) {
		      this.posX = (maxX - i << 8);
		      this.accelX = (this.accX = 0);
		    }
		  }

		  /**
		   * Integer division rounds toward zero, so -3 becomes -1 in slow motion.
		   */
		  public int scaleSpeed(int value)
		  {
		    if (GameConfig.slowMotion) {
		      return value / 2;
		    }
		    return value;
		  }

		  /**
		   * Writes a rectangle to record keys 10 to 13.
		   */
		  public void setAnimValues(short[] arr)
		  {
		    setAnimValue((short)10, arr[0]);
		    setAnimValue((short)11, arr[1]);
		    setAnimValue((short)12, arr[2]);
		    setAnimValue((short)13, arr[3]);
		  }

		  /**
		   * Marks the actor inactive unless it already is, a script is focused and this actor has
		   * a pending script action, or state bits 0x80 and 0x100 are both set. The slot itself is
		   * not released here.
		   */
		  public boolean despawn()
		  {
	    if (this.activeState < 0) {
	      return false;
	    }
	    if ((GameConfig.focusIdx >= 0) && (this.pendingAction >= 0)) {
	      return false;
	    }
	    if (hasFlagBits(-2147483392)) {
	      return false;
	    }
	    this.activeState = -1;
	    return true;
	  }

	  public abstract void draw(Graphics g);

	  /**
	   * Returns the ground height in pixels at (x, y), or -1 if none. The tile that holds pixel y
	   * - 1 is checked first; if it is not a ground type (4 to 9), the tile at y is used, but only
	   * when y lies on a tile boundary. For type 7, the tile above is used when it is also ground.
	   */
	  public int findGroundY(int x, int y)
	  {
	    int col = x >> 4;
	    int row = y - 1 >> 4;

	    int type = TileMap.getTileAttr(col, row);
	    int mask = 1 << type;

	    if ((mask & 0x3F0) == 0) {
	      if ((y & 0xF) != 0) {
	        return -1;
	      }
	      row = y >> 4;

	      type = TileMap.getTileAttr(col, row);
	      mask = 1 << type;

	      if ((mask & 0x3F0) == 0)
	        return -1;
	    }
	    else if ((mask & 0x80) != 0) {
	      type = TileMap.getTileAttr(col, --row);
	      mask = 1 << type;

	      if ((mask & 0x3F0) == 0) {
	        type = TileMap.getTileAttr(col, ++row);
	        mask = 1 << type;
	      }
	    }

	    int groundY;
	    // Types 4, 5, 6, 8 and 9 slope across the tile. The fraction is mirrored when the last
	    // attribute read has bit 0x80 clear. For example, type 5 in row 10 with x & 15 = 4 and
	    // that bit clear gives frac 12 and groundY = 176 - (16 + 12) / 3 = 167. Types 8 and 9
	    // climb twice as fast and also set collideFlags 256.
	    if ((mask & 0x370) != 0) {
	      int frac = x & 0xF;

	      if ((TileMap.lastAttr & 0x80) == 0) {
	        frac = 16 - frac;

	        this.collideFlags |= 64;
	      }
	      else {
	        this.collideFlags |= 128;
	      }
	      if ((mask & 0x70) != 0)
	        groundY = ((row + 1 << 4) - ((6 - type << 4) + frac) / 3);
	      else {
	        groundY = ((row + 1 << 4) - ((9 - type << 4) + frac) / 2);
	        this.collideFlags |= 256;
	      }
	    } else {
	      // Type 7 is flat at the tile's top pixel row.
	      groundY = row << 4;
	    }
	    return groundY;
	  }

	  /**
	   * Returns 4 when the tile type's bit is in pathFlags and 8 when it is in blockFlags. Bit 0x2
	   * of the shared static pathFlags is switched on or off on every call depending on whether
	   * this actor is class 2.
	   */
	  public int collisionFlags(int col, int row, int mode) {
	    int result = 0;
	    int bit = 1 << TileMap.getTileAttr(col, row);

	    if (this.classId == 2)
	      pathFlags |= 2;
	    else
	      pathFlags &= -3;
	    if ((bit & pathFlags) != 0) {
	      result |= 4;
	    }
	    if ((bit & blockFlags) != 0) {
	      result |= 8;
	    }
	    return result;
	  }

	  /**
	   * null opens the clip to nearly the full short range and turns clipping off; otherwise the
	   * first four entries are copied, so later changes to the caller's array do not reach the
	   * clip.
	   */
	  public void setClip(short[] box) {
	    if (box == null) {
	      this.clipBox[0] = -32767;
	      this.clipBox[1] = -32767;
	      this.clipBox[2] = 32767;
	      this.clipBox[3] = 32767;
	      this.hasClip = false;
	      return;
	    }
	    System.arraycopy(box, 0, this.clipBox, 0, 4);
	    this.hasClip = true;
	  }

	  /**
	   * Moves the leading edges xSide and ySide of to no farther than from allows, and returns 4
	   * when X was cut and 8 when Y was cut. The clip box applies first. Then tiles are scanned
	   * from the opposite edges out to the target edges, stepping one tile at a time in the
	   * direction of travel.
	   */
	  public int clampToClip(short[] from, short[] to, int xSide, int ySide)
	  {
	    int result = 0;
	    if ((to[xSide] == from[xSide]) && (to[ySide] == from[ySide])) {
	      return result;
	    }

	    if (this.hasClip) {
	      if ((to[xSide] < this.clipBox[0]) || (to[xSide] > this.clipBox[2])) {
	        to[xSide] = this.clipBox[xSide];
	        result |= 4;
	      }
	      if ((to[ySide] < this.clipBox[1]) || (to[ySide] > this.clipBox[3])) {
	        to[ySide] = this.clipBox[ySide];
	        result |= 8;
	      }

	    }
	    int xHalf = xSide >> 1;
	    int yHalf = ySide >> 1;

	    short fromX = from[xSide];
	    short fromY = from[ySide];
	    short fromOppX = from[(2 - xSide)];
	    short fromOppY = from[(4 - ySide)];

	    short toX = to[xSide];
	    short toY = to[ySide];

	    int fromCol = fromX >> 4; int oppCol = fromOppX >> 4; int toCol = toX >> 4;
	    int fromRow = fromY >> 4; int oppRow = fromOppY >> 4; int toRow = toY >> 4;

	    int stepX = xSide - 1; int stepY = ySide - 2;

	    // colActive and rowActive mark tiles past the original leading edge. A blocking tile in
	    // such a row ends the vertical move, and shrinking endRow keeps later columns from
	    // scanning below it.
	    int colActive = fromRow == toRow ? 1 : 0;

	    int endCol = toCol + stepX; int endRow = toRow + stepY;

	    // scan the swept tiles; a hit on the leading row or column clamps the target box
	    for (int col = colActive != 0 ? fromCol + stepX : oppCol; 
	      col != endCol; col += stepX)
	    {
	      if (colActive == 0) {
	        colActive = col == fromCol + stepX ? 1 : 0;
	      }

	      int rowActive = colActive == 0 ? 1 : 0;
	      for (int row = colActive != 0 ? oppRow : fromRow + stepY; row != endRow; row += stepY)
	      {
	        if (rowActive == 0)
	          rowActive = row == fromRow + stepY ? 1 : 0;
	        int hit = collisionFlags(col, row, this.moveFlags);

	        if ((rowActive != 0) && ((hit & 0x8) != 0)) {
	          result |= 8;
	          // Moving down (ySide 3), a block in row 7 puts the bottom edge at 7 * 16 - 1 = 111;
	          // moving up, it puts the top edge at (7 + 1) * 16 = 128.
	          to[ySide] = (short)((row + signs[ySide] << 4) + offsets[ySide]);

	          endRow = row + stepY;
	          break;
	        }
	        // A path tile in an active column cuts X the same way and ends the scan at once.
	        if ((colActive != 0) && ((hit & 0x4) != 0)) {
	          result |= 4;
	          to[xSide] = (short)((col + signs[xSide] << 4) + offsets[xSide]);

	          return result;
	        }
	      }
	    }

	    return result;
	  }

	  /**
	   * Works out this tick's dx and dy from velocity plus the pending knockback. The moving edges
	   * of startBox are probed, clampToClip trims them, and when not rising, findGroundY snaps the
	   * feet to the ground. The unclamped velocity is kept when the whole-pixel step survived, so
	   * its fraction is not lost; otherwise the clamped pixel step is used.
	   */
	  public void computeMotion() {
	    this.collideFlags = 0;

	    if ((this.startBox[0] == this.startBox[2]) || (this.startBox[1] == this.startBox[3])) {
	      return;
	    }
	    int moveX = this.accX + this.pendingY; int moveY = this.accY + this.pendingX;

	    // With moveFlags bit 0x1 and no vertical speed, a 20-pixel probe (5120) runs in the facing
	    // direction, and collideFlags bit 1 is set.
	    if ((this.accY == 0) && ((this.moveFlags & 0x1) != 0)) {
	      this.collideFlags |= 1;
	      moveY = this.facingLeft ? -5120 : 5120;
	    }

	    int xSide = moveX >= 0 ? 2 : 0; int ySide = moveY >= 0 ? 3 : 1;

	    System.arraycopy(this.startBox, 0, this.scratchBox, 0, 4);
	    this.scratchBox[xSide] = (short)(this.scratchBox[xSide] + (moveX >> 8));
	    this.scratchBox[ySide] = (short)(this.scratchBox[ySide] + (moveY >> 8));

	    int hit = clampToClip(this.startBox, this.scratchBox, xSide, ySide);
	    this.collideFlags |= hit;

	    int stepX = (this.scratchBox[xSide] - this.startBox[xSide]);
	    int stepY = (this.scratchBox[ySide] - this.startBox[ySide]);

	    if (this.accY >= 0) {
	      int footX = (this.posX >> 8) + stepX;
	      int footY = (this.posY >> 8) + stepY;
	      int groundY = findGroundY(footX, footY);
	      if (groundY >= 0) {
	        // Moves the foot to one pixel above the ground: a foot at 170 over ground at 167 gives
	        // a step of -4 more, ending at 166, and collideFlags gets bit 8.
	        stepY += groundY - footY - 1;
	        this.collideFlags |= 8;
	      }
	    }

	    if (moveX >> 8 == stepX) {
	      this.dx = moveX;
	    }
	    else {
	      this.dx = (stepX << 8);
	    }

	    if (moveY >> 8 == stepY) {
	      this.dy = moveY;
	    }
	    else {
	      this.dy = (stepY << 8);
	    }

	    this.pendingY = 0;
	    this.pendingX = 0;
	  }

	  /**
	   * Only applies to actors with a parent that are not yet removed; true when
	   * GameConfig.removeWithParent removed this one.
	   */
	  public final boolean removedWithParent() {
	    if ((this.parentId > -1) && (!this.removed)) {
	      GameConfig.removeWithParent(this);
	      if (this.removed)
	        return true;
	    }
	    return false;
	  }

	  /**
	   * Keeps one box edge fixed in the world across an action change: the old edge is added
	   * before setAction and the new one subtracted after. An X edge going from 10 to 6 shifts
	   * posX by 4 << 8 = 1024.
	   */
	  public void moveRelative(int action, int xBox, int yBox) {
	    if (xBox != -1) {
	      this.posX += (this.boxes[xBox] << 8);
	    }
	    if (yBox != -1) {
	      this.posY += (this.boxes[yBox] << 8);
	    }
	    this.lastFrame = action;
	    setAction(action);

	    if (xBox != -1) {
	      this.posX -= (this.boxes[xBox] << 8);
	    }
	    if (yBox != -1)
	      this.posY -= (this.boxes[yBox] << 8);
	  }

	  public void setBoxAt(int index, int value)
	  {
	    this.boxes[index] = (short)value;
	  }

	  /**
	   * Writes only when key bit 0x4000 is set; the record slot comes from the key's low byte.
	   */
	  public static void setAnimByte(int actorIndex, short key, int value) {
	    if ((key & 0x4000) == 16384)
	      GameConfig.recordData[((key & 0xFF) + GameConfig.recordOffsets[actorIndex])] = (short)value;
	  }

	  public void setAnimValue(short key, int value)
	  {
	    if (this.actorId < 0) {
	      return;
	    }

	    if (this.actorId >= 0) {
	      GameConfig.recordData[((key & 0xFF) + GameConfig.recordOffsets[this.actorId])] = (short)value;
	    }
	  }

	  /**
	   * Starts an action at its first frame, or its last when bit 0x08000000 is set for reverse
	   * play. It clears the end-of-cycle bit 0x04000000 and rebuilds the boxes. Speeds are
	   * reloaded only when bit 0x01000000 was already set; that bit is then left set, so later
	   * calls reload them. Negative action or animId returns false and changes nothing.
	   */
	  public boolean setAction(int action)
	  {
	    if ((this.animId < 0) || (action < 0)) {
	      return false;
	    }
	    this.hitStop = 0;

	    Animation anim = GameConfig.animations[this.animId];
	    this.actionId = (this.lastFrame = action);

	    if (hasFlagBits(1207959552))
	      this.sequenceIndex = (anim.frameCounts[this.actionId] - 1);
	    else {
	      this.sequenceIndex = 0;
	    }

	    if (hasFlagBits(1342177280)) {
	      this.actionTimer = -1;
	    }
	    else {
	      this.actionTimer = 0;
	    }

	    clearFlags(1140850688);
	    refreshBoxes();

	    if (hasFlagBits(1090519040)) {
	      this.dy = (this.dx = 0);
	      loadActionSpeed();
	    }

	    addFlags(1090519040);
	    return true;
	  }

	  /**
	   * Flags are added before setAction so they take effect in it; a sequence other than -1 then
	   * replaces the starting frame.
	   */
	  public void setActionState(int action, int sequence, int flagBits) {
	    addFlags(flagBits);
	    setAction(action);
	    if (sequence != -1)
	      this.sequenceIndex = sequence;
	  }

	  public void setOffsets(short previous, short current) {
	    this.hitBox[16] = current;
	    this.hitBox[17] = previous;
	  }

	  /**
	   * A dir of 0 keeps the current facing.
	   */
	  public void setDirection(int dir) {
	    if (dir < 0) {
	      addFlags(-2147483647);
	    } else if (dir > 0)
	      clearFlags(-2147483647);
	  }

	  public final void setOrder(int order) {
	    if (this.lastSeq != order) {
	      this.lastSeq = order;
	    }
	  }

	  /**
	   * Turns toward the other actor; at the same X facing is left unchanged.
	   */
	  public void alignTo(Actor other) {
	    setDirection(other.posX - this.posX);
	  }

	  /**
	   * The top two bits of mask are dropped, so 0x80000002 sets only bit 0x2.
	   */
	  public void addFlags(int mask) {
	    this.stateFlags |= mask & 0x3FFFFFFF;
	  }

	  /**
	   * Gives both actors the same hit data from this actor's current frame: damage, the action to
	   * play on being hit, knockback signed by this actor's direction, and hit stop, each cut to a
	   * byte. The target turns toward this actor unless its class is 26 or 37.
	   */
	  public void copyState(Actor other)
	  {
	    Animation anim = GameConfig.animations[this.animId];

	    this.actionParams[0] = (other.actionParams[0] = (byte) anim.getDamage(this.actionId, this.sequenceIndex));
	    this.actionParams[1] = (other.actionParams[1] = (byte) anim.getHitAction(this.actionId, this.sequenceIndex));
	    this.actionParams[2] = (other.actionParams[2] = (byte)(anim.getKnockback(this.actionId, this.sequenceIndex) * getDirection()));
	    this.actionParams[3] = (other.actionParams[3] = (byte) anim.getHitStop(this.actionId, this.sequenceIndex));

	    if ((other.classId != 26) && (other.classId != 37))
	      other.alignTo(this);
	  }

	  /**
	   * -1 is rejected. frameCounter restarts, the previous image id is kept, and both ids go to
	   * hitBox slots 16 and 17.
	   */
	  public boolean setAnimState(int image)
	  {
	    if (image == -1) {
	      return false;
	    }
	    this.frameCounter = -1;
	    setAnimByte(this.actorId, (short)3, image);
	    this.prevId = this.imageId;
	    this.imageId = image;
	    setOffsets((short)this.prevId, (short)this.imageId);
	    this.waitTimer = 0;
	    return true;
	  }

	  public void setPos(int x, int y)
	  {
	    this.posX = (x << 8);
	    this.posY = (y << 8);
	  }

	  /**
	   * Refreshes only the damage and signed knockback slots, and only for this actor, unlike
	   * copyState.
	   */
	  public void refreshHeader()
	  {
	    Animation anim = GameConfig.animations[this.animId];

	    this.actionParams[0] = (byte) anim.getDamage(this.actionId, this.sequenceIndex);
	    this.actionParams[2] = (byte)(anim.getKnockback(this.actionId, this.sequenceIndex) * getDirection());
	  }

	  /**
	   * This actor's index-8 edge is lined up with the other's index-9 edge when both face the
	   * same way and with its index-8 edge otherwise.
	   */
	  public int getSideGap(Actor other) {
	    short b = getDirection() == other.getDirection() ? (short) 9 : (short) 8;
	    return getEdge((short) 8, other, b);
	  }

	  /**
	   * Returns the posX at which this actor's edge ownIndex meets the other's edge otherIndex.
	   * With the other at 100 pixels, its edge at -8 and this actor's at 10, the result is (100 -
	   * 18) << 8 = 20992.
	   */
	  public int getEdge(short ownIndex, Actor other, short otherIndex) {
	    return other.posX + (other.boxes[otherIndex] 
	      - this.boxes[ownIndex] << 8);
	  }

	  /**
	   * Compares the two record boxes, not the live animation boxes.
	   */
	  public boolean overlapsBoth(Actor other)
	  {
	    loadFrameBox(this.actorId, scratchRect);
	    loadFrameBox(other.actorId, scratchRect2);
	    return MathUtil.rectsOverlap(scratchRect, scratchRect2);
	  }

	  /**
	   * Compares the other actor's live box 1 with this actor's record box.
	   */
	  public boolean overlapsWith(Actor other)
	  {
	    other.getBox(1, scratchRect);
	    loadFrameBox(this.actorId, scratchRect2);
	    return MathUtil.rectsOverlap(scratchRect, scratchRect2);
	  }

	  public boolean hasClassFlag(int mask) {
	    if ((GameConfig.classFlags[this.classId] & mask) != 0) {
	        return true;
	    }
	    return false;
	  }

	  public boolean overlaps(Actor other) 
	  {
		    getBox(1, scratchRect);
		    other.getBox(1, scratchRect2);
		    return MathUtil.rectsOverlap(scratchRect, scratchRect2);
	  }

	  /**
	   * Samples the segment between two pixel points at twice the tile count of its longer axis,
	   * at least once, and returns false at the first sample whose raw tile attribute is 10 or
	   * more. dx 64 and dy 16 give 8 samples 8 pixels apart; the start point is not sampled, but
	   * the end point is.
	   */
	  public static boolean stepLine(int x0, int y0, int x1, int y1) {
	    int dx = x1 - x0; 
	    int dy = y1 - y0;

	    int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
	    if (steps < 1) {
	      steps = 1;
	    }

	    int stepX = (dx << 8) / steps; 
	    int stepY = (dy << 8) / steps;

	    int lx = x0 << 8; 
	    int ly = y0 << 8;

	    for (int i = 0; i < steps; i++) {
	      lx += stepX; 
	      ly += stepY;
	      int attr = TileMap.getTileAttr((lx >> 8) / 16, (ly >> 8) / 16);
	      if ((attr >= 10)) {
	        return false;
	      }
	    }

	    return true;
	  }

	  
	  /**
	   * True only when every masked bit is set; a mask with only its top bits set masks to 0 and
	   * is always true.
	   */
	  public boolean hasFlagBits(int flags) {
	    int masked = flags & 0x3FFFFFFF;
	    return (this.stateFlags & masked) == masked;
	  }

	  /**
	   * Creates the linked actor when slot index has none, then returns whatever
	   * GameConfig.slotIndex points to. The new actor gets the merged bounds of both record boxes
	   * in its record keys 10 to 13, and packed in slotRefs. Returns null only when allocation
	   * fails.
	   */
	  public Actor getLinked(int index, boolean flag) {
	    if (GameConfig.slotIndex[index] < 0) {
	      Actor actor = GameConfig.allocActor(index, flag);

	      if (actor == null) {
	        return null;
	      }
	      actor.initState();

	      loadFrameBox(index, scratchRect);

	      loadFrameBox(this.actorId, scratchRect2);

	      GameConfig.mergeBounds(scratchRect, scratchRect2);

	      actor.setAnimValues(scratchRect);

	      GameConfig.slotRefs[actor.actorId] = GameConfig.packBounds(scratchRect);
	    }

	    return GameConfig.actors[GameConfig.slotIndex[index]];
	  }

	  /**
	   * Same as getLinked, but the actor comes from GameConfig.createActor, with no null check and
	   * no initState.
	   */
	  public Actor getActorCached(int index) {
	    if (GameConfig.slotIndex[index] < 0) {
	      Actor actor = GameConfig.createActor(index);

	      loadFrameBox(index, scratchRect);
	    	      loadFrameBox(this.actorId, scratchRect2);

	      GameConfig.mergeBounds(scratchRect, scratchRect2);

	      actor.setAnimValues(scratchRect);

	      GameConfig.slotRefs[actor.actorId] = GameConfig.packBounds(scratchRect);
	    }

	    return GameConfig.actors[GameConfig.slotIndex[index]];
	  }

	  /**
	   * Flips the actor in place: posX moves by the sum of box 1's X edges, so the world box stays
	   * where it was while its edges swap sides. Box 2 is mirrored the same way, slots 8 and 9 are
	   * negated, and facing and X motion are reversed.
	   */
	  public void mirrorBoxes() {
	    short s1 = this.boxes[0];
	    short s2 = this.boxes[2];

	    this.posX += s1 + s2 << 8;
	    setBoxAt(0, -s2);
	    setBoxAt(2, -s1);

	    s1 = this.boxes[8];
	    s2 = this.boxes[9];
	    setBoxAt(8, -s1);
	    setBoxAt(9, -s2);

	    s1 = this.boxes[4];
	    s2 = this.boxes[6];
	    setBoxAt(4, -s2);
	    setBoxAt(6, -s1);

	    setDirection(-getDirection());

	    this.accX = (-this.accX);
	    this.accelX = (-this.accelX);
	  }

	  public abstract void tickEvents();

	  /**
	   * Steps the animation forward only and returns true when a cycle completes. A frame lasts
	   * twice the 5-bit duration in bits 10 to 14 of its cell entry, plus hitStop. For example,
	   * duration 3 with no hit stop is 6 timer units: 3 steps at speed 2 or 6 at speed 1. If the
	   * lookup throws, details are printed and the frame advances as if its time were up.
	   */
	  public boolean advanceAction()
	  {
		    if ((this.animId < 0) || (this.actionId < 0)) {
		      return false;
		    }
		    Animation anim = GameConfig.animations[this.animId];

		    this.actionTimer += getSpeed();

		    short s = anim.cellIndex[this.actionId];
		    try {
		      if(this.actionTimer < ( (anim.cellData[s+(this.sequenceIndex<<1)]>>10 & 0x1f) + this.hitStop )*2) {
		    	  return false;
		      }
		    } catch (Exception e) {
		      e.printStackTrace();
		      System.out.println("classID===" + this.classId + "&&&m_animationID=" + this.animId + "***m_actionID=" + this.actionId + "$$$m_actorID==" + this.actorId);

		      System.out.println("m_actionSequenceID =" + this.sequenceIndex);
		      System.out.println("offset =" + s);
		      System.out.println("count=" + anim.frameCounts[this.actionId]);
		    }

		    this.hitStop = 0;

		    this.actionTimer = 0;

		    this.sequenceIndex += 1;

		    if (this.sequenceIndex < anim.frameCounts[this.actionId]) {
		      refreshBoxes();
		      return false;
		    }

		    // Both the frame and the timer were just reset, so a finished cycle returns true.
		    this.sequenceIndex = 0;
		    refreshBoxes();

		    if ((this.sequenceIndex == 0) && (this.actionTimer == 0)) {
		      return true;
		    } 
		    
		    return false;
		  }

	  /**
	   * Steps the animation forward, or backward when bit 0x08000000 is set. Bit 0x10000000 stops
	   * the timer and sets the end bit 0x04000000 on every call. At the end of a cycle the end bit
	   * is set, and bit 0x02000000 holds the last frame; without it the action loops. Hit stop
	   * lengthens frames only when playing forward.
	   */
	  public void stepAction() {
	    if ((this.animId < 0) || (this.actionId < 0)) {
	      return;
	    }
	    Animation anim = GameConfig.animations[this.animId];

	    if (!hasFlagBits(1207959552)) {
	      if (!hasFlagBits(1342177280))
	        this.actionTimer += getSpeed();
	      else
	        addFlags(1140850688);

	      short s = anim.cellIndex[this.actionId];
	      try {
	    	  if(this.actionTimer < ( (anim.cellData[s+(this.sequenceIndex<<1)]>>10 & 0x1f) + this.hitStop )*2) {
    		  return;
	      }
	      }catch (Exception e) {
		      e.printStackTrace();
		      System.out.println("classID===" + this.classId + "&&&m_animationID=" + this.animId + "***m_actionID=" + this.actionId + "$$$m_actorID==" + this.actorId);

		      System.out.println("m_actionSequenceID =" + this.sequenceIndex);
		      System.out.println("offset =" + s);
		      System.out.println("count=" + anim.frameCounts[this.actionId]);
		    }

		    this.hitStop = 0;

		    this.actionTimer = 0;
		    this.sequenceIndex += 1;

		    if (this.sequenceIndex < anim.frameCounts[this.actionId]) {
		      refreshBoxes();
		      return;
		    }
		
		    addFlags(1140850688);
		
		    if (hasFlagBits(1107296256)) {
		      this.sequenceIndex -= 1;
		      return;
		    }
		
		    this.sequenceIndex = 0;
		    refreshBoxes();

		    return;
		  }
		
		  if (!hasFlagBits(1342177280)) {
		    this.actionTimer += getSpeed();
		  } else {
		    addFlags(1140850688);
		  }
		
		  short s = anim.cellIndex[this.actionId];
		  try {
	    	  if(this.actionTimer < (anim.cellData[s+(this.sequenceIndex<<1)]>>10 & 0x1f)*2) {
		      return;
	      }
		  } catch (Exception e) {
		      e.printStackTrace();
		      System.out.println("classID===" + this.classId + "&&&m_animationID=" + this.animId + "***m_actionID=" + this.actionId + "$$$m_actorID==" + this.actorId);
		      System.out.println("m_actionSequenceID =" + this.sequenceIndex);
		      System.out.println("offset =" + s);
		      System.out.println("count=" + anim.frameCounts[this.actionId]);
		    }
		  
		  this.actionTimer = 0;
	
		  this.sequenceIndex -= 1;
		
		  if (this.sequenceIndex >= 0) {
		    refreshBoxes();
		    return;
		  }
		
		  addFlags(1140850688);
		
		  if (hasFlagBits(1107296256)) {
		    this.sequenceIndex += 1;
		    return;
		  }
		
		  this.sequenceIndex = anim.frameCounts[this.actionId] - 1;
		
		  refreshBoxes();
	}

	  /**
	   * Centres the camera on this actor when no camera target is set, it is not the player, and
	   * state bit 0x400 is set. Each of the two low bytes comes from eventFlags when nonzero, or
	   * from fallback otherwise. The low byte moves the view 20 pixels per step from 8, so 10
	   * gives posY - 40; the second byte moves it 15 pixels per step, so 10 gives 30.
	   */
	  public void applyLayerScroll() {
	    if (cameraTarget != null) {
	      return;
	    }
	    if (this instanceof PlayerActor) {
	      return;
	    }
	    if (!hasFlagBits(1073742848)) {
	      return;
	    }
	    // low byte and second byte come from eventFlags when set, otherwise from fallback
	    int mode = eventFlags & ~0xffffff | ((eventFlags & 0xff) != 0 ? eventFlags : fallback) & 0xff | ((eventFlags & 0xff00) != 0 ? eventFlags : fallback) & 0xff00;
	    int camY = (posY >> 8) - ((mode & 0xff) - 8) * 20;
	    int offsetX = ((mode & 0xff00) - 2048 >> 8) * 15;
	    // The horizontal offset is mirrored for left-facing actors only when it comes from
	    // fallback.
	    if (getDirection() == -1 && (eventFlags & 0xff00) == 0) {
	      offsetX = -offsetX;
	    }
	    GameConfig.centerCamera((posX >> 8) - offsetX, camY);
	    // eventFlags is kept only while one of bits 0x1000000, 0x2000000 or 0x8000000 is set, and
	    // any of them also clamps the actor to the camera limits.
	    if ((mode & 0x1000000) == 0 && (mode & 0x8000000) == 0 && (mode & 0x2000000) == 0) {
	      eventFlags = 0;
	    }
	    if ((mode & 0x1000000) != 0) {
	      clampCamera();
	    } else if ((mode & 0x8000000) != 0) {
	      clampCamera();
	    } else if ((mode & 0x2000000) != 0) {
	      clampCamera();
	    }
	  }
	  
	  /**
	   * Loads the knockback into pendingY in fixed point, to be used by the next computeMotion.
	   */
	  public void syncPending() {
	    this.pendingY = (this.actionParams[2] << 8);
	  }	  
	  /**
	   * Moves frameIndex to the key frame matching scriptTime. On an exact match it applies the
	   * frame's commands, position and action, but only on global ticks divisible by 3. Otherwise
	   * it stops between frames or after the last one, and if scriptTime is before the first frame
	   * it hides the actor and returns. With no velocity, the position is then interpolated toward
	   * the next key frame.
	   */
	  public void runScript() {
	    byte[] script = GameConfig.scriptKeys[GameConfig.focusIdx][this.pendingAction];

	    int count = script.length / 9;
	    int base;

	    // each key frame is 9 bytes: time(2), action, flag, x(2), y(2), command bits
	    while (true)
	    {
	      base = this.frameIndex * 9;
	      byte cmd = script[(base + 8)];

	      // Command bit 2 clears state bit 0x8, otherwise it is set; bit 1 sets facing left; bit 8
	      // ends the script; bit 4 removes the actor unless it is the focused one.
	      if (GameConfig.scriptTime == GameConfig.readShort(script[(base + 0)], script[(base + 0 + 1)]))
	      {
	        if (GameConfig.globalTick % 3 == 0) {
	          if ((cmd & 0x2) == 2)
	            clearFlags(-2147483640);
	          else {
	            addFlags(-2147483640);
	          }
	          if ((cmd & 0x1) == 1)
	            addFlags(-2147483647);
	          else {
	            clearFlags(-2147483647);
	          }
	          if ((cmd & 0x8) == 8) {
	            this.pendingAction = -1;
	            return;
	          }
	          if (((cmd & 0x4) == 4) && (this.actorId != GameConfig.focusId)) {
	            this.pendingAction = -1;

	            remove(false);
	            return;
	          }

	          int action = script[(base + 2)] & 0xFF;

	          this.posX = (GameConfig.readShort(script[(base + 4)], script[(base + 4 + 1)]) << 8);
	          this.posY = (GameConfig.readShort(script[(base + 6)], script[(base + 6 + 1)]) << 8);

	          boolean positive = script[(base + 3)] >= 0;

	          // For class 1 the frame's action also drives scene controls such as letterbox, text,
	          // script mode and pausing; animation 3 runs GameConfig.runScriptEvent for the other
	          // values.
	          if (this.classId == 1) {
	            if (action == 1)
	              GameConfig.setLetterbox(true);
	            else if (action == 2)
	              GameConfig.setLetterbox(false);
	            else if (action == 3)
	              GameConfig.textLine = 0;
	            else if (action == 6)
	              ;
	            else if (action == 7)
	              GameConfig.sceneText = null;

	            if (action == 9)
	              GameConfig.setScriptMode(1);
	            else if (action == 10)
	              GameConfig.setScriptMode(2);
	            else if (action == 11)
	              GameConfig.setScriptMode(0);
	            else if (action == 12)
	              GameConfig.tickPaused = false;
	            else if (action == 13)
	              GameConfig.tickPaused = true;
	            else if (this.animId == 3) {
	              GameConfig.runScriptEvent();
	            }
	          }
	          setAction(action);
	        }
	        break;
	      }
	      if ((GameConfig.scriptTime > (GameConfig.readShort(script[(script.length - 9 + 0)], script[(script.length - 9 + 0 + 1)]) & 0xFFFF)) || ((GameConfig.scriptTime > GameConfig.readShort(script[(base + 0)], script[(base + 0 + 1)])) && (GameConfig.scriptTime < GameConfig.readShort(script[(base + 0 + 9)], script[(base + 0 + 1 + 9)]))))
	      {
	        break;
	      }
	      // Earlier than this frame: step back one, and before the first frame hide the actor and
	      // return.
	      if (GameConfig.scriptTime < GameConfig.readShort(script[(base + 0)], script[(base + 0 + 1)])) {
	        this.frameIndex -= 1;

	        if (this.frameIndex < 0) {
	          clearFlags(-2147483640);
	          this.frameIndex = 0;
	          return;
	        }
	        continue;
	      }
	      if (GameConfig.scriptTime >= GameConfig.readShort(script[(base + 0 + 9)], script[(base + 0 + 1 + 9)])) {
	        this.frameIndex += 1;
	      }
	    }

	    // Each script time unit counts as three global ticks. Frames at times 10 and 20 moving X
	    // from 100 to 160, at global tick 45, give elapsed 15 of span 30 and X = 130.
	    if ((this.accX == 0) && (this.accY == 0) && (this.accelX == 0) && (this.accelY == 0)) {
	      if (this.frameIndex < count - 1) {
	        short fromX = GameConfig.readShort(script[(base + 4)], script[(base + 4 + 1)]);
	        short fromY = GameConfig.readShort(script[(base + 6)], script[(base + 6 + 1)]);
	        short toX = GameConfig.readShort(script[(base + 4 + 9)], script[(base + 4 + 9 + 1)]);
	        short toY = GameConfig.readShort(script[(base + 6 + 9)], script[(base + 6 + 9 + 1)]);

	        int span = (GameConfig.readShort(script[(base + 0 + 9)], script[(base + 0 + 1 + 9)]) - GameConfig.readShort(script[(base + 0)], script[(base + 0 + 1)])) * 3;

	        int elapsed = GameConfig.globalTick - GameConfig.readShort(script[(base + 0)], script[(base + 0 + 1)]) * 3;
	        this.posX = (fromX + (toX - fromX) * elapsed / span << 8);
	        this.posY = (fromY + (toY - fromY) * elapsed / span << 8);
	      }
	    }
	    else {
	      // With velocity, the script position is only the start point, and velocity and position
	      // integrate the same way as moveActor.
	      this.accX += scaleSpeed(this.accelX);
	      this.accY += scaleSpeed(this.accelY);
	      this.posX += scaleSpeed(this.accX);
	      this.posY += scaleSpeed(this.accY);
	    }
	  }

}
