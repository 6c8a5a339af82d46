/*
 * Runs the game on its own thread at a fixed frame rate: each frame, update reads the keys and
 * acts on gameMode (menu, play, result or item screen), then repaint draws the matching screen.
 * Play uses a fixed pool of actors with the player in slot 0, and active slots are linked through
 * nextActor starting at firstActor. activate loads level records that come near the view into free
 * slots and releases actors that have moved far away. startLevel loads the map, records and
 * scripts, then rebuilds the pool. While focusIdx is set, a script binds its participant actors to
 * tracks until they finish or its end time passes. All state is static, and update and hideNotify
 * both lock the class, so UI-thread calls wait for a frame to finish.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

// The game screen: game thread, keys, modes, the actor pool, levels, scripts, camera and drawing.
public class GameConfig extends Canvas implements Runnable {
  /**
   * Values of gameMode that update switches on; any mode other than play, result and item is drawn
   * as the menu stack.
   */
  public static final int MODE_MENU = 0;
  public static final int MODE_PLAY = 4;
  public static final int MODE_RESULT = 8;
  public static final int MODE_ITEM = 9;
  /**
   * Target frame length in milliseconds; run sleeps for whatever part of it the frame did not use.
   */
  public static final int FRAME_MS = 40;
  // class of the item givers, held in ItemScreen actors
  public static final int ITEM_CLASS = 39;
  /**
   * Slot 0 always holds the player; slots 1 onward get a fresh Monster or ItemScreen from
   * allocActor.
   */
  public static final int POOL_SIZE = 48;

  // per class id: animation, flags (1 enemy, 2 own stepping and tile motion, 4 solid, 16 pushable),
  // starting hit points, behaviour in Monster.tickEvents
  public static final short[] classAnimIds = {
    0, 3, 5, 4, -1, 13, -1, 11, 15, 10, 10, -1, 6, 7, 1, 1, 1, 2, 2, 2,
    2, 2, 8, 14, 14, 14, 9, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, 9, 2, -1
  };
  public static final int[] classFlags = {
    0, 0, 22, 0, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0, 7, 7, 7, 7, 7, 7,
    7, 7, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 0
  };
  public static final short[] classHealth = {
    0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0
  };
  /**
   * namedBoss treats values 17 to 21 and 38 here as bosses with a name and a gauge.
   */
  public static final byte[] classActions = {
    0, 1, 2, 0, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
    20, 21, 22, 23, 24, 25, 26, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 37, 38, 0
  };
  /**
   * runScriptEvent indexes this table with the trigger's parameter plus textLine, and shows
   * nothing for an index outside it.
   */
  public static final String[] nameTable = {
    "药铺掌柜", "江湖郎中", "少侠留步！", "前方有恶人把守。", "多加小心。"
  };

  /**
   * Length of the tile sprite array that init creates and hands to Animation.
   */
  public static int spriteCount = 4;
  public static Animation[] animations;

  // actor pool, list of active slots (head firstActor, -1 ends) and the update cursor
  public static PlayerActor playerActor;
  /**
   * nextActor[s] is the active slot after s, or -1 at the end of the list.
   */
  public static Actor[] actors;
  public static int[] nextActor;
  public static int firstActor = -1;
  /**
   * If an actor's update moves this cursor, updatePlay's loop continues from the new value instead
   * of nextActor of the slot it just updated.
   */
  public static int updateCursor = -1;
  // per actor record of the level: its slot or -1, and its packed merged box
  public static int[] slotIndex = new int[0];
  public static int[] slotRefs = new int[0];
  /**
   * All records of the level placed end to end; word 0 of a record is its class id and word 2
   * holds flag bits.
   */
  public static short[] recordData;
  /**
   * recordOffsets[id] is where record id starts in recordData.
   */
  public static int[] recordOffsets;

  // scripts of the level: keyframes per track, trigger and participant ids
  public static byte[][][] scriptKeys;
  private static int[] scriptTriggers;
  private static int[][] scriptActors;
  /**
   * Per script, the latest end time among its tracks.
   */
  private static int[] scriptEnds;
  public static int focusIdx = -1;
  public static int focusId = -1;
  public static Actor focusActor;
  /**
   * Stays -1 until updatePlay starts the script; after that it equals globalTick / 3.
   */
  public static int scriptTime = -1;
  public static int globalTick;
  public static int textLine;
  public static String sceneText;
  public static boolean tickPaused;
  private static boolean letterbox;

  public static int cameraX;
  public static int cameraY;
  /**
   * View rectangle as left, top, right, bottom, kept by centerCamera at 240 by 320.
   */
  public static short[] viewBounds = new short[4];
  public static boolean mapVisible = true;

  public static int gameMode = MODE_MENU;
  public static int speedMode = 1;
  public static boolean slowMotion;
  public static boolean exitRequested;
  public static boolean musicEnabled = true;
  public static int lastTrack = -1;
  public static boolean keysRecorded;
  /**
   * offsets[22] is the boss gauge maximum; startLevel clears it and registerActor sets it for a
   * named boss.
   */
  public static int[] offsets = new int[23];
  /**
   * Index 0 is set to 3 on a new game and on a checkpoint restart; the HUD prints both counts.
   */
  public static byte[] pendingCounts = new byte[2];
  /**
   * The result screen prints stats[3].
   */
  public static int[] stats = new int[4];
  public static boolean soundPending;
  public static boolean showHud = true;
  public static boolean nightMode;
  public static boolean screenFlash;
  public static int flashColor = -1;
  public static boolean cutsceneFlag;

  public static int level = -1;
  public static int levelCount;
  public static boolean gameRunning;
  private static boolean gameResult;
  private static short[] checkpoint;
  private static int checkpointLevel;
  private static int resultTimer;
  private static boolean itemOpened;
  private static boolean itemFrame;
  private static int transitionTimer;
  /**
   * A single burst: its centre, frames left, colour, dot count and radius growth per frame.
   */
  private static int effectX, effectY, effectTimer, effectColor, effectCount, effectSpread;
  /**
   * Cached 240 by 16 ARGB strip; fillShade rebuilds it only when the colour changes.
   */
  private static int[] shade;
  /**
   * Scratch arrays reused every frame: box receives a record's frame box and near holds the
   * enlarged view.
   */
  private static short[] box = new short[4];
  private static short[] near = new short[4];
  /**
   * Keeps the game thread's loop going; exitGame clears it, so the loop stops after the current
   * frame.
   */
  private static boolean running;

  public GameConfig() {
    setFullScreenMode(true);
    init();
  }

  // global data, the actor pool and the title menu
  public static void init() {
    // The sprite array goes to Animation before anim.bin is read, so the animations that load
    // refer to the same array.
    TileMap.createBuffer();
    TileMap.tileSprites = new Sprite[spriteCount];
    Animation.setSprites(TileMap.tileSprites);
    try {
      // anim.bin is a short count followed by that many records for Animation.load; an exception
      // is printed and the animations not yet read stay null.
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/anim.bin"));
      animations = new Animation[in.readShort()];
      for (int i = 0; i < animations.length; i++) {
        animations[i] = Animation.load(in);
      }
      in.close();
      in = new DataInputStream("".getClass().getResourceAsStream("/bin/level.bin"));
      levelCount = in.readByte();
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    playerActor = new PlayerActor();
    actors = new Actor[POOL_SIZE];
    nextActor = new int[POOL_SIZE];
    // allocActor reuses slot 0 for a record of class 0, so this PlayerActor is the only player
    // object.
    actors[0] = playerActor;
    for (int i = 1; i < POOL_SIZE; i++) {
      actors[i] = new Monster();
    }
    clearActors();
    gameMode = MODE_MENU;
    MenuScreen.push(0);
    MusicPlayer.play(0, -1);
  }

  /**
   * Frame pacing: a 32 ms frame sleeps 8 ms, and a 50 ms frame still sleeps 5 ms so the UI thread
   * gets a turn.
   */
  public void run() {
    while (running) {
      long start = System.currentTimeMillis();
      update();
      repaint();
      serviceRepaints();
      long wait = FRAME_MS - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(wait > 5 ? wait : 5);
      } catch (InterruptedException e) {
      }
    }
  }

  protected void keyPressed(int code) {
    // currentKeys is the mask of held keys; each press or release queues a snapshot of the whole
    // mask.
    KeyInput.currentKeys |= KeyInput.toMask(code);
    KeyInput.enqueue(KeyInput.currentKeys);
  }

  protected void keyReleased(int code) {
    KeyInput.currentKeys &= ~KeyInput.toMask(code);
    KeyInput.enqueue(KeyInput.currentKeys);
  }

  // on the UI thread: waits for the frame the game thread is in
  public void hideNotify() {
    synchronized (GameConfig.class) {
      MusicPlayer.suspend();
      // Leaving play keeps gameRunning true, so choice 1 in the menu resumes the same game.
      if (gameMode == MODE_PLAY) {
        MenuScreen.push(0);
        changeState(MODE_MENU);
      }
    }
  }

  // starts the game thread when first shown; resumes the music after an interruption
  public void showNotify() {
    if (!running) {
      running = true;
      new Thread(this).start();
    }
    // The paused track resumes once, with the player's loop count, and lastTrack is then cleared.
    if (musicEnabled && lastTrack >= 0) {
      MusicPlayer.play(lastTrack, MusicPlayer.loopCount);
      lastTrack = -1;
    }
  }

  public static void exitGame() {
    running = false;
    MusicPlayer.suspend();
    CMIDlet.instance.destroyApp(true);
    CMIDlet.instance.notifyDestroyed();
  }

  // one frame of the game
  public static synchronized void update() {
    // Keys are read first, so every mode handler sees this frame's input.
    KeyInput.update();
    switch (gameMode) {
      case MODE_MENU:
        MenuScreen.dispatchActive();
        // A negative choice means nothing was picked. Choice 1 resumes a running game, or else
        // restarts at the checkpoint with 3 lives; any other choice, or 1 with neither available,
        // starts a new game.
        int choice = MenuScreen.mainChoice();
        if (choice == 1 && gameRunning) {
          changeState(MODE_PLAY);
        } else if (choice == 1 && checkpoint != null) {
          pendingCounts[0] = 3;
          startLevel(checkpointLevel, checkpoint);
        } else if (choice >= 0) {
          newGame();
        }
        break;
      case MODE_PLAY:
        updatePlay();
        break;
      case MODE_RESULT:
        // Keys are ignored for the first 25 frames, about one second at 40 ms a frame, so a key
        // still held from play does not skip the screen.
        if (++resultTimer > 25 && KeyInput.anyPressed()) {
          MenuScreen.push(0);
          changeState(MODE_MENU);
        }
        break;
      case MODE_ITEM:
        // The menu only runs while the item list is empty, which is when openItems pushed page
        // 103.
        if (ItemScreen.itemList.size() == 0) {
          MenuScreen.dispatchActive();
        }
        // Play resumes only after a choice that follows a frame with no choice, so a choice still
        // pending when the screen opens does not close it at once.
        if (MenuScreen.mainChoice() < 0) {
          itemOpened = true;
        } else if (itemOpened) {
          changeState(MODE_PLAY);
        }
        break;
    }
    // draw renders the item screen only when this is set and then clears it, so it renders at most
    // once per update.
    itemFrame = gameMode == MODE_ITEM;
  }

  public static void changeState(int mode) {
    gameMode = mode;
    // Keys are reset on every mode change, so input from the old mode does not carry over.
    KeyInput.reset();
    if (mode == MODE_RESULT) {
      gameRunning = false;
      resultTimer = 0;
      // Track 6 plays once when gameResult is true (game over) and track 7 otherwise.
      MusicPlayer.play(gameResult ? 6 : 7, 1);
    } else if (mode == MODE_MENU && !gameRunning) {
      MusicPlayer.play(0, -1);
    }
  }

  public static void setGameResult(boolean over) {
    gameResult = over;
  }

  public static void newGame() {
    pendingCounts[0] = 3;
    pendingCounts[1] = 0;
    stats = new int[4];
    // A new game drops the checkpoint, so menu choice 1 can no longer restart from it.
    checkpoint = null;
    startLevel(0, null);
  }

  // loads level n, with the actor records of a checkpoint when given
  public static void startLevel(int n, short[] records) {
    level = n;
    speedMode = 1;
    slowMotion = false;
    mapVisible = true;
    showHud = true;
    nightMode = false;
    screenFlash = false;
    PlayerActor.paused = false;
    PlayerActor.lockCamera = false;
    TileMap.releaseMap(false);
    TileMap.loadMap(n);
    // loadRecords replaces recordData, and only then does a checkpoint overwrite it, so the
    // checkpoint must come from this same level.
    loadRecords(n);
    if (records != null) {
      // A copy is used so play does not change the stored checkpoint, which can then be restored
      // again.
      recordData = (short[]) records.clone();
    }
    clearActors();
    focusActor = null;
    endScript();
    focusId = -1;
    exitRequested = false;
    Actor.cameraTarget = null;
    offsets[22] = 0;
    // Only class 0 records, which map to slot 0, are spawned here; every other record comes in
    // through activate when it nears the view.
    for (int id = 0; id < recordOffsets.length; id++) {
      if (recordData[recordOffsets[id]] == 0) {
        allocActor(id, true).initState();
      }
    }
    playerActor.updateCamera();
    // The whole viewport is marked after loading; play frames pass false.
    TileMap.markViewport(cameraX, cameraY, true);
    gameRunning = true;
    changeState(MODE_PLAY);
    // Level n plays track n + 1 in a loop; track 0 is the menu and 5 the boss.
    MusicPlayer.play(level + 1, -1);
  }

  // the actor records and scripts of level n from /bin/level.bin
  private static void loadRecords(int n) {
    try {
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/level.bin"));
      in.readByte();
      // Levels before n are read and discarded, since the file has no index to skip them. Each
      // level is a record count, records as a length then shorts, and scripts as a trigger, a
      // track count, and per track an actor id, a keyframe count and 9 bytes per keyframe.
      for (int l = 0; l <= n; l++) {
        int count = in.readShort();
        recordOffsets = new int[count];
        short[][] records = new short[count][];
        int size = 0;
        for (int i = 0; i < count; i++) {
          records[i] = new short[in.readShort()];
          for (int j = 0; j < records[i].length; j++) {
            records[i][j] = in.readShort();
          }
          // Offsets are running sums: records of length 30 and 32 start at 0 and 30, making size
          // 62.
          recordOffsets[i] = size;
          size += records[i].length;
        }
        recordData = new short[size];
        for (int i = 0; i < count; i++) {
          System.arraycopy(records[i], 0, recordData, recordOffsets[i], records[i].length);
        }
        int scripts = in.readShort();
        scriptKeys = new byte[scripts][][];
        scriptTriggers = new int[scripts];
        scriptActors = new int[scripts][];
        scriptEnds = new int[scripts];
        for (int s = 0; s < scripts; s++) {
          scriptTriggers[s] = in.readShort();
          int tracks = in.readByte();
          scriptKeys[s] = new byte[tracks][];
          scriptActors[s] = new int[tracks];
          for (int t = 0; t < tracks; t++) {
            scriptActors[s][t] = in.readShort();
            scriptKeys[s][t] = new byte[in.readShort() * 9];
            in.readFully(scriptKeys[s][t]);
            int last = scriptKeys[s][t].length - 9;
            // The track's end time is the unsigned time of its last keyframe; the script's end is
            // the largest over its tracks.
            int end = readShort(scriptKeys[s][t][last], scriptKeys[s][t][last + 1]) & 0xFFFF;
            if (end > scriptEnds[s]) {
              scriptEnds[s] = end;
            }
          }
        }
      }
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The slot tables are sized to the current level's records and start with no record in the
    // pool.
    slotIndex = new int[recordOffsets.length];
    slotRefs = new int[recordOffsets.length];
    for (int i = 0; i < slotIndex.length; i++) {
      slotIndex[i] = -1;
    }
  }

  /**
   * Slot objects stay in place; only their active state and links are reset.
   */
  private static void clearActors() {
    for (int i = 0; i < POOL_SIZE; i++) {
      actors[i].activeState = -1;
      nextActor[i] = -1;
    }
    firstActor = -1;
    updateCursor = -1;
  }

  // one frame of play
  private static void updatePlay() {
    // Each key opens a menu page and ends the frame at once.
    if (KeyInput.isPressed(4096)) {
      MenuScreen.push(0);
      changeState(MODE_MENU);
      return;
    }
    if (KeyInput.isPressed(8192)) {
      MenuScreen.push(1);
      changeState(MODE_MENU);
      return;
    }
    if (focusIdx >= 0) {
      // The first frame of a script binds participants already in the pool and creates the missing
      // ones; createActor binds them through registerActor.
      if (scriptTime < 0) {
        globalTick = 0;
        scriptTime = 0;
        for (int t = 0; t < scriptActors[focusIdx].length; t++) {
          int id = scriptActors[focusIdx][t];
          if (slotIndex[id] >= 0) {
            bindTrack(actors[slotIndex[id]]);
          } else {
            createActor(id);
          }
        }
      } else {
        globalTick++;
        // Script time moves one unit every 3 frames: after 7 frames, globalTick is 7 and
        // scriptTime is 2.
        scriptTime = globalTick / 3;
      }
    }
    activate();
    for (updateCursor = firstActor; updateCursor >= 0;) {
      int s = updateCursor;
      // The player is skipped here and handled after the other actors.
      if (actors[s] != playerActor) {
        updateActor(actors[s]);
      }
      if (updateCursor == s) {
        updateCursor = nextActor[s];
      }
    }
    // a script whose trigger has parameter 0 or 1 holds the player, as PlayerActor.tick does
    if (focusIdx < 0 || focusActor.getAttr(16399) != 0 && focusActor.getAttr(16399) != 1) {
      playerActor.stepAction();
      playerActor.moveActor();
    }
    playerActor.tickEvents();
    // A script ends once no actor has a pending track, or when its time passes the longest track:
    // with an end of 40, that is at scriptTime 41.
    if (focusIdx >= 0 && scriptTime >= 0) {
      boolean busy = false;
      for (int s = firstActor; s >= 0; s = nextActor[s]) {
        busy |= actors[s].pendingAction >= 0;
      }
      if (!busy || scriptTime > scriptEnds[focusIdx]) {
        endScript();
      }
    }
    // The camera follows the player unless a script gave it a target.
    if (Actor.cameraTarget == null) {
      playerActor.updateCamera();
    }
    TileMap.markViewport(cameraX, cameraY, false);
    if (effectTimer > 0) {
      effectTimer--;
    }
    if (transitionTimer > 0) {
      transitionTimer--;
    }
    // Past the last level, the result screen shows the winning text (setGameResult(false)).
    if (exitRequested && gameMode == MODE_PLAY) {
      if (level + 1 < levelCount) {
        startLevel(level + 1, null);
      } else {
        setGameResult(false);
        changeState(MODE_RESULT);
      }
    }
    playBossTrack();
  }

  private static void updateActor(Actor a) {
    // An item giver only checks for contact with the player and does nothing else.
    if (a instanceof ItemScreen) {
      if (a.overlapsWith(playerActor)) {
        openItems((ItemScreen) a);
      }
      return;
    }
    // While a script runs, an actor holding a track follows it instead of its own stepping,
    // movement and events.
    if (focusIdx >= 0 && a.pendingAction >= 0) {
      a.stepAction();
      a.runScript();
      return;
    }
    if (a.hasClassFlag(2)) {
      a.moveFlags |= 0x1000000;
    } else {
      a.stepAction();
    }
    a.moveActor();
    a.tickEvents();
  }

  // actors whose record box nears the view come in; those far from it are let go
  private static void activate() {
    for (int id = 0; id < slotIndex.length; id++) {
      if (slotIndex[id] < 0 && nearView(Actor.loadFrameBox(id, box), 32)) {
        Actor a = allocActor(id, false);
        if (a != null) {
          a.initState();
        }
      }
    }
    for (int s = firstActor; s >= 0;) {
      // The next slot is saved first, because releaseSlot unlinks s.
      int next = nextActor[s];
      Actor a = actors[s];
      if (a != playerActor && a.pendingAction < 0 && !a.isWithinBounds(160)
          && (a.actorId < 0 || !nearView(Actor.loadFrameBox(a.actorId, box), 160))) {
        a.setAnimValue((short) 2, a.stateFlags & 0x300000FF);
        releaseSlot(s);
      }
      s = next;
    }
  }

  /**
   * Enlarges the view by margin on every side: view 0,0,240,320 with margin 32 becomes
   * -32,-32,272,352.
   */
  private static boolean nearView(short[] b, int margin) {
    for (int i = 0; i < 4; i++) {
      near[i] = (short) (viewBounds[i] + (i < 2 ? -margin : margin));
    }
    return MathUtil.rectsOverlap(b, near);
  }

  public static Actor allocActor(int actorId, boolean force) {
    // A record of class 0 gets slot 0, the player. A negative id gives class -1 and a free slot.
    int cls = actorId >= 0 ? recordData[recordOffsets[actorId]] : -1;
    int s = 0;
    if (cls != 0) {
      // Takes the first free slot from 1 up; when the pool is full it returns null and nothing is
      // changed.
      for (s = 1; s < POOL_SIZE && actors[s].activeState >= 0; s++) {
      }
      if (s == POOL_SIZE) {
        return null;
      }
      actors[s] = cls == ITEM_CLASS ? (Actor) new ItemScreen() : new Monster();
      actors[s].activeState = -1;
    }
    Actor a = actors[s];
    a.removed = false;
    a.pendingAction = -1;
    a.moveFlags = a.pendingX = a.pendingY = 0;
    // If loadActor refuses, the slot is not linked and slotIndex is not set.
    if (!a.loadActor(s, actorId, force)) {
      return null;
    }
    // New actors go to the head of the list, so they are updated and drawn before older ones.
    nextActor[s] = firstActor;
    firstActor = s;
    if (actorId >= 0) {
      slotIndex[actorId] = s;
    }
    return a;
  }

  public static Actor createActor(int actorId) {
    Actor a = allocActor(actorId, true);
    if (a != null) {
      a.initState();
    }
    return a;
  }

  // the last step of every initState
  public static void registerActor(Actor a) {
    // A hit point value of 0 is replaced by the actor's starting health.
    if (a.hitBox[0] == 0) {
      a.hitBox[0] = (short) a.startHealth;
    }
    if (namedBoss(a)) {
      offsets[22] = a.getAttr(16401);
    }
    // An actor created while a script runs is bound to its track at once.
    if (focusIdx >= 0) {
      bindTrack(a);
    }
  }

  private static void bindTrack(Actor a) {
    // If an id appears on more than one track, the last one wins; the actor's frame index restarts
    // at 0.
    for (int t = 0; a.actorId >= 0 && t < scriptActors[focusIdx].length; t++) {
      if (scriptActors[focusIdx][t] == a.actorId) {
        a.pendingAction = t;
        a.frameIndex = 0;
      }
    }
  }

  // unlinks the slot when its actor may go
  public static Actor releaseSlot(int slot) {
    Actor a = actors[slot];
    // If despawn refuses, the actor stays linked and null is returned.
    if (!a.despawn()) {
      return null;
    }
    if (firstActor == slot) {
      firstActor = nextActor[slot];
    } else {
      // The list is singly linked, so the predecessor is found by walking from the head.
      for (int p = firstActor; p >= 0; p = nextActor[p]) {
        if (nextActor[p] == slot) {
          nextActor[p] = nextActor[slot];
          break;
        }
      }
    }
    if (a.actorId >= 0) {
      // Clearing this lets activate load the record again later.
      slotIndex[a.actorId] = -1;
    }
    return a;
  }

  // a child goes with its parent record once that one is dead
  public static void removeWithParent(Actor a) {
    // Tests bit 2 in word 2 of the parent's record.
    if ((recordData[recordOffsets[a.parentId] + 2] & 2) != 0) {
      a.removed = true;
      a.remove(false);
    }
  }

  /**
   * A box with equal left and right counts as empty. Merging 10,10,20,20 with 15,5,40,18 gives
   * 10,5,40,20.
   */
  public static void mergeBounds(short[] a, short[] b) {
    if (b[0] == b[2]) {
      return;
    }
    if (a[0] == a[2]) {
      System.arraycopy(b, 0, a, 0, 4);
      return;
    }
    a[0] = (short) Math.min(a[0], b[0]);
    a[1] = (short) Math.min(a[1], b[1]);
    a[2] = (short) Math.max(a[2], b[2]);
    a[3] = (short) Math.max(a[3], b[3]);
  }

  // the box in tiles, a byte each
  public static int packBounds(short[] b) {
    // Each edge becomes a tile index kept to 8 bits: a left edge of 300 packs as 18, and 4096 or
    // more wraps.
    return (b[0] / 16 & 0xFF) << 24 | (b[1] / 16 & 0xFF) << 16 | (b[2] / 16 & 0xFF) << 8 | b[3] / 16 & 0xFF;
  }

  public static int findScriptIndex(int actorId) {
    for (int s = 0; s < scriptTriggers.length; s++) {
      // Returns the first script whose trigger is this id.
      if (scriptTriggers[s] == actorId) {
        return s;
      }
    }
    return -1;
  }

  public static short readShort(byte hi, byte lo) {
    // Big-endian: bytes 0x01 and 0x2C give 300.
    return (short) ((hi & 0xFF) << 8 | lo & 0xFF);
  }

  // clears the running script and lets its trigger and refused removals go
  private static void endScript() {
    // Every pending track is cleared before the trigger is removed.
    for (int s = firstActor; s >= 0; s = nextActor[s]) {
      actors[s].pendingAction = -1;
    }
    Actor trigger = focusActor;
    focusIdx = -1;
    focusActor = null;
    scriptTime = -1;
    textLine = 0;
    sceneText = null;
    tickPaused = false;
    letterbox = false;
    Actor.cameraTarget = null;
    if (trigger != null) {
      trigger.remove(false);
    }
    for (int s = firstActor; s >= 0;) {
      int next = nextActor[s];
      if (actors[s].hasFlagBits(0x80000080)) {
        releaseSlot(s);
      }
      s = next;
    }
  }

  public static void setLetterbox(boolean on) {
    letterbox = on;
  }

  // 0 the camera follows the player, 1 it holds, 2 it follows the script's trigger
  public static void setScriptMode(int mode) {
    // Mode 2 places the trigger 80 px above the centre of the view.
    Actor.cameraTarget = mode == 0 ? null : focusActor;
    if (mode == 2 && focusActor != null) {
      centerCamera(focusActor.posX >> 8, (focusActor.posY >> 8) - 80);
    }
  }

  // shows the next line of the trigger's text, from its parameter 1
  public static void runScriptEvent() {
    if (focusActor != null) {
      // With parameter 3, the first call shows entry 3 and the next shows entry 4; past the end of
      // the table, nothing is shown.
      int line = focusActor.getAttr(16400) + textLine;
      sceneText = line >= 0 && line < nameTable.length ? nameTable[line] : null;
      textLine++;
    }
  }

  public static boolean isRunning(byte what) {
    return !tickPaused;
  }

  public static void setSpeedMode(int mode) {
    speedMode = mode;
  }

  public static void setPaused(boolean paused) {
    PlayerActor.paused = paused;
  }

  public static void centerCamera(int x, int y) {
    // Centres a 240 by 320 view on x, y and clamps it to the map: on a map 2400 px wide, x = 100
    // gives 0 and x = 2350 gives 2160.
    cameraX = Math.max(0, Math.min(x - 120, TileMap.mapPixelWidth - 240));
    cameraY = Math.max(0, Math.min(y - 160, TileMap.mapPixelHeight - 320));
    viewBounds[0] = (short) cameraX;
    viewBounds[1] = (short) cameraY;
    viewBounds[2] = (short) (cameraX + 240);
    viewBounds[3] = (short) (cameraY + 320);
  }

  // the checkpoint: the level's records as they stand now
  public static void saveCheckpoint() {
    // A copy, so later play does not change the saved records.
    checkpoint = (short[]) recordData.clone();
    checkpointLevel = level;
  }

  private static void openItems(ItemScreen giver) {
    // The giver's attributes are copied into hitBox: one into slot 1, then slots 2 up to slotCount
    // - 1.
    giver.hitBox[1] = giver.getAttr(16399);
    giver.slotCount = (byte) giver.getAttr(16400);
    for (int i = 2; i < giver.slotCount; i++) {
      giver.hitBox[i] = giver.getAttr(16399 + i);
    }
    giver.remove(false);
    ItemScreen.data = giver;
    ItemScreen.buildItemList();
    itemOpened = false;
    changeState(MODE_ITEM);
    // When nothing can be offered, menu page 103 is pushed instead, and update runs it while the
    // list is empty.
    if (ItemScreen.itemList.size() == 0 || ItemScreen.currentName == null) {
      MenuScreen.push(103);
    }
  }

  // the bosses Monster.draw names and gives a gauge
  private static boolean namedBoss(Actor a) {
    int c = classActions[a.classId];
    return c >= 17 && c <= 21 || c == 38;
  }

  private static void playBossTrack() {
    boolean boss = false;
    for (int s = firstActor; s >= 0; s = nextActor[s]) {
      boss |= namedBoss(actors[s]) && actors[s].hasFlagBits(0x80000008) && actors[s].isWithinBounds(0);
    }
    // The track changes only when the boss state differs from whether track 5 is playing, so music
    // is not restarted every frame.
    if (gameMode == MODE_PLAY && boss != (MusicPlayer.currentTrack == 5)) {
      MusicPlayer.play(boss ? 5 : level + 1, -1);
    }
  }

  public static void playSound(int sound, int duration) {
    try {
      // Note 60 + sound at volume 80; failures are ignored.
      Manager.playTone(60 + sound, duration, 80);
    } catch (Exception e) {
    }
  }

  public static void spawnEffect() {
    // Positions are 8-bit fixed point, so shifting by 8 gives pixels; the burst is 16 px above the
    // player's origin.
    effect(playerActor.posX >> 8, (playerActor.posY >> 8) - 16, 0xFFFF00, 8, 3, 12);
  }

  // a splash: x, y, then drift, size and count values; colour and spread of the burst
  public static void spawnParticles(boolean front, int x, int y, int dx, int dy, int width, int count,
      int height, int life, int color, int size, int spread, int weight) {
    // Only the position, colour, count, spread and life are used; x is moved to the middle of
    // width and the duration is doubled.
    effect(x + width / 2, y, color, count, spread, life * 2);
  }

  private static void effect(int x, int y, int color, int count, int spread, int time) {
    // There is one effect slot, so a new burst replaces the one showing.
    effectX = x;
    effectY = y;
    effectColor = color;
    effectCount = count;
    effectSpread = spread;
    effectTimer = time;
  }

  public static void startTransition() {
    transitionTimer = 12;
  }

  public static boolean transitionDone() {
    return transitionTimer <= 0;
  }

  // replaces the cells of a tile by tile 0
  public static void clearTile(int layer, int tile) {
    // Layer 0 is the base layer and any other layer is the overlay; the view is then fully
    // redrawn.
    byte[] cells = layer == 0 ? TileMap.baseLayer : TileMap.overlayLayer;
    for (int i = 0; cells != null && i < cells.length; i++) {
      if (cells[i] == tile) {
        cells[i] = 0;
      }
    }
    TileMap.markViewport(cameraX, cameraY, true);
  }

  public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor,
      int transform) {
    if (img != null) {
      g.drawRegion(img, sx, sy, w, h, Sprite.TRANSFORMS[transform & 7], x, y, anchor);
    }
  }

  /**
   * The bar is value * 100 / max px wide, with a negative value treated as 0: 60 of 120 fills 50
   * px.
   */
  public static void drawGauge(Graphics g, int value, int max) {
    g.setColor(0x404040);
    g.fillRect(2, 276, 102, 8);
    g.setColor(0xFF2020);
    g.fillRect(3, 277, Math.max(0, value) * 100 / max, 6);
  }

  protected void paint(Graphics g) {
    draw(g);
  }

  public static void draw(Graphics g) {
    g.setFont(Layout.font);
    // Every screen is drawn in a 240 by 320 area.
    g.setClip(0, 0, 240, 320);
    if (gameMode == MODE_PLAY) {
      drawWorld(g);
      return;
    }
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(0xFFFFFF);
    if (gameMode == MODE_RESULT) {
      g.drawString(gameResult ? "游戏结束" : "恭喜通关", 120, 120, Graphics.HCENTER | Graphics.TOP);
      g.drawString("击败敌人：" + stats[3], 120, 160, Graphics.HCENTER | Graphics.TOP);
      g.drawString("按任意键返回", 120, 220, Graphics.HCENTER | Graphics.TOP);
    } else if (gameMode == MODE_ITEM && itemFrame && ItemScreen.itemList.size() > 0) {
      itemFrame = false;
      ItemScreen.render(g);
    } else {
      MenuScreen.drawStack(g);
    }
  }

  private static void drawWorld(Graphics g) {
    TileMap.renderView(g, cameraX, cameraY);
    g.setClip(0, 0, 240, 320);
    // Actors are drawn in list order, only when they have the visibility bits, and the player is
    // drawn last so it appears on top.
    for (int s = firstActor; s >= 0; s = nextActor[s]) {
      if (actors[s] != playerActor && actors[s].hasFlagBits(0x80000008)) {
        actors[s].draw(g);
      }
    }
    playerActor.draw(g);
    if (effectTimer > 0) {
      g.setColor(effectColor);
      for (int i = 0; i < effectCount; i++) {
        // The radius grows as the timer runs down: timer 12 with spread 3 gives 24 px. Dots are
        // spread evenly over a 256-step turn.
        int r = (20 - effectTimer) * effectSpread;
        g.fillRect(effectX - cameraX + MathUtil.cosScaled(r, i * 256 / effectCount) - 1,
            effectY - cameraY + MathUtil.sinScaled(r, i * 256 / effectCount) - 1, 3, 3);
      }
    }
    // Night and scene transitions share one dark translucent shade.
    if (nightMode || transitionTimer > 0) {
      fillShade(g, 0xA0000010);
    }
    if (screenFlash) {
      fillShade(g, flashColor == 2 ? 0x80FF0000 : 0x80FFFFFF);
    }
    if (letterbox) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 30);
      g.fillRect(0, 290, 240, 30);
    }
    if (sceneText != null) {
      g.setColor(0x000040);
      g.fillRect(10, 40, 220, 36);
      g.setColor(0xFFFFFF);
      g.drawString(sceneText, 120, 48, Graphics.HCENTER | Graphics.TOP);
    }
    if (showHud) {
      drawHud(g);
    }
  }

  private static void fillShade(Graphics g, int argb) {
    // The strip is built once per colour and drawn 20 times down the 320 px screen.
    if (shade == null || shade[0] != argb) {
      shade = new int[240 * 16];
      for (int i = 0; i < shade.length; i++) {
        shade[i] = argb;
      }
    }
    for (int y = 0; y < 320; y += 16) {
      g.drawRGB(shade, 0, 240, 0, y, 240, 16, true);
    }
  }

  private static void drawHud(Graphics g) {
    g.setColor(0x404040);
    g.fillRect(4, 4, 102, 8);
    g.fillRect(4, 14, 92, 6);
    g.setColor(0x20E020);
    // The health bar is 100 px wide at full health, and the energy bar is capped at 90 px.
    g.fillRect(5, 5, Math.max(0, playerActor.hitBox[0]) * 100 / PlayerActor.fullHealth, 6);
    g.setColor(0x20A0FF);
    g.fillRect(5, 15, Math.min(90, Math.max(0, (int) playerActor.hitBox[13])), 4);
    g.setColor(0xFFFFFF);
    g.drawString("命" + pendingCounts[0] + " 技" + pendingCounts[1] + " 药" + ItemScreen.itemCounts[5] + "/"
        + ItemScreen.itemCounts[6], 236, 2, Graphics.RIGHT | Graphics.TOP);
  }
}
