import static org.junit.Assert.*;

import org.junit.Test;

// Play a level: level 0 loaded from the real files, keys in, player state/position and drawn pixels out.
public class PlayTest extends GameHarness {

  // steps frames until the player is in the given state (at most max frames)
  static boolean until(int state, int max) {
    // Checks only after each stepped frame, so a state the player is already in on the call does
    // not count. False means max frames ran out.
    for (int i = 0; i < max; i++) {
      frames(1);
      if (player().imageId == state) {
        return true;
      }
    }
    return false;
  }

  @Test // 新游戏 starts level 0 on the ground, draws player and HUD, walking right scrolls the map
  public void newGameStartsOnTheGroundAndWalkingScrolls() throws Exception {
    newGame();
    PlayerActor p = player();
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
    assertEquals(0, GameConfig.level);
    // 287 is one pixel above row 18, the ground surface that starts at y 288 (18 * 16).
    assertEquals(287, y(p));
    assertEquals(0, p.imageId);
    frames(1);
    // Player module 0 is the 0x2040FF body, drawn 30 px up from the feet, so 15 px above them
    // lands mid-body.
    assertEquals(0x2040FF, pixel(frame, x(p) - GameConfig.cameraX, y(p) - GameConfig.cameraY - 15));
    assertEquals(0x20E020, pixel(frame, 6, 7));
    put(160, 287);
    int cam = GameConfig.cameraX;
    press(RIGHT);
    frames(20);
    assertEquals(1, p.imageId);
    release(RIGHT);
    frames(1);
    assertTrue(x(p) > 170);
    assertTrue(GameConfig.cameraX > cam);
    assertEquals(0x2040FF, pixel(frame, x(p) - GameConfig.cameraX, y(p) - GameConfig.cameraY - 15));
  }

  @Test // attack 40 played backwards without a hold wraps to its last frame; a turn mirrors its strike box as facing left
  public void reverseLoopAndMirroredStrikeBox() throws Exception {
    newGame();
    PlayerActor p = player();
    p.clearFlags(0x52000000);
    p.addFlags(0x48000000);
    p.setAction(40);
    for (int i = 0; i < 200 && !p.hasFlagBits(0x44000000); i++) {
      p.stepAction();
    }
    // Action 40 has three steps (WIND, HIT, STAND), so the wrap lands on index 2.
    assertEquals(p.getFrameCount() - 1, p.sequenceIndex);
    p.clearFlags(0x48000000);
    p.setDirection(1);
    short[] box = new short[4], want = new short[4];
    // Stops at the first step whose box 2 has width; for action 40 that is HIT at index 1. The
    // loop's own increment runs one past it, hence the decrement.
    for (p.sequenceIndex = 0; box[0] == box[2]; p.sequenceIndex++) {
      p.refreshBoxes();
      p.getBoxCopy(2, box);
    }
    p.sequenceIndex--;
    p.mirrorBoxes();
    p.getBoxCopy(2, box);
    p.refreshBoxes();
    p.getBoxCopy(2, want);
    assertArrayEquals(want, box);
  }

  @Test // on the ground: walk, stand, turn, jump and land, duck and stand up, 7/9 rolls ending crouched
  public void groundMoves() throws Exception {
    newGame();
    put(160, 287);
    PlayerActor p = player();
    press(RIGHT);
    frames(5);
    assertEquals(1, p.imageId);
    assertTrue(x(p) > 160);
    release(RIGHT);
    frames(1);
    assertEquals(0, p.imageId);
    int x = x(p);
    tap(LEFT);
    assertEquals(-1, p.getDirection());
    assertEquals(x, x(p));
    tap(UP);
    assertEquals(5, p.imageId);
    frames(10);
    assertTrue(y(p) < 270);
    assertTrue(until(7, 30));
    assertTrue(until(0, 10));
    assertEquals(287, y(p));
    press(DOWN);
    frames(2);
    assertEquals(4, p.imageId);
    release(DOWN);
    frames(2);
    assertEquals(4, p.imageId);
    tap(UP);
    assertEquals(0, p.imageId);
    // 370 leaves room for the roll left before the wall's right face at x 336 (col 21 * 16).
    put(370, 287);
    // 55 and 57 are the char codes of '7' and '9'.
    tap(55);
    assertEquals(4, p.imageId);
    assertEquals(10, p.actionId);
    frames(5);
    assertTrue(x(p) < 360);
    assertEquals(-1, p.getDirection());
    frames(15);
    assertEquals(8, p.actionId);
    tap(UP);
    assertEquals(0, p.imageId);
    x = x(p);
    tap(57);
    assertEquals(10, p.actionId);
    frames(5);
    assertTrue(x(p) > x + 10);
    assertEquals(-1, p.getDirection());
  }

  @Test // the wall of level 0: fall off its edge, jump up and hang, climb, drop to hang, run (double tap) up the climbable side
  public void ledgeMoves() throws Exception {
    newGame();
    // 223 stands on the wall top (row 14 at y 224), and x 300 lies within its cols 14-20 (x
    // 224-335).
    put(300, 223);
    PlayerActor p = player();
    press(RIGHT);
    assertTrue(until(6, 30));
    release(RIGHT);
    assertTrue(until(7, 30));
    assertEquals(287, y(p));
    assertTrue(until(0, 10));
    // 7 px left of the wall's left face at x 224.
    put(217, 287);
    tap(UP);
    assertTrue(until(13, 15));
    assertEquals(223, y(p));
    tap(UP);
    assertEquals(12, p.imageId);
    assertTrue(until(0, 20));
    assertEquals(223, y(p));
    assertTrue(x(p) > 224);
    // 14 px short of the wall's right edge at 336, so DOWN hangs from it.
    put(322, 223);
    tap(DOWN);
    assertEquals(12, p.imageId);
    assertTrue(until(13, 20));
    tap(UP);
    assertTrue(until(0, 20));
    assertEquals(223, y(p));
    put(160, 287);
    tap(RIGHT);
    press(RIGHT);
    frames(2);
    assertEquals(2, p.imageId);
    assertEquals(1, p.getDirection());
    assertTrue(x(p) > 160);
    assertTrue(until(14, 20));
    assertTrue(until(13, 20));
    release(RIGHT);
    assertEquals(223, y(p));
  }

  @Test // LSK opens the game menu, 继续 resumes where the player stood; RSK opens help, RSK there goes to the menu
  public void softKeysOpenMenuAndHelp() throws Exception {
    newGame();
    put(160, 287);
    tap(LSK);
    assertEquals(GameConfig.MODE_MENU, GameConfig.gameMode);
    // 0x202848 is the 240 x 320 menu backdrop, so (120, 160) is its centre.
    assertEquals(0x202848, pixel(frame, 120, 160));
    tap(RIGHT);
    tap(FIRE);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
    assertEquals(160, x(player()));
    assertEquals(0x2040FF, pixel(frame, 160 - GameConfig.cameraX, 287 - GameConfig.cameraY - 15));
    tap(RSK);
    assertEquals(GameConfig.MODE_MENU, GameConfig.gameMode);
    assertEquals(0, pixel(frame, 120, 160));
    tap(RSK);
    assertEquals(GameConfig.MODE_MENU, GameConfig.gameMode);
    assertEquals(0x202848, pixel(frame, 120, 160));
    tap(FIRE);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
  }

  @Test // Debug.attributeView draws the attribute grid instead of the tiles
  public void attributeViewDrawsTheAttributeGrid() throws Exception {
    newGame();
    frames(1);
    // 13 px into the row-18 surface tile. 0x3C9A3C is tile module 1 and 0x8EC8F0 tile module 0.
    int groundY = 288 - GameConfig.cameraY + 13;
    assertEquals(0x3C9A3C, pixel(frame, 13, groundY));
    assertEquals(0x8EC8F0, pixel(frame, 200, 100));
    try {
      Debug.attributeView = true;
      frames(1);
      assertEquals(0xAA0000, pixel(frame, 13, groundY));
      assertEquals(0x9F9F9F, pixel(frame, 200, 100));
    } finally {
      Debug.attributeView = false;
    }
    frames(1);
    assertEquals(0x3C9A3C, pixel(frame, 13, groundY));
  }

  @Test // ground finding follows the slope up to the flat top and down again; the wall at col 14 stops the walk
  public void tileCollisionFollowsSlopesAndWalls() throws Exception {
    newGame();
    put(380, 287);
    PlayerActor p = player();
    press(RIGHT);
    frames(50);
    // 271 is standing on the 'g' top of cols 29-31, one tile (16 px) above the ground line.
    assertEquals(271, y(p));
    frames(45);
    release(RIGHT);
    frames(1);
    // 560-592 is col 35, past the down-slope that ends at col 34.
    assertTrue(x(p) > 560 && x(p) < 592);
    assertEquals(287, y(p));
    put(160, 287);
    press(RIGHT);
    frames(40);
    release(RIGHT);
    frames(1);
    // The wall face is at 224, and the standing body box reaches 6 px to each side of x.
    assertTrue(x(p) < 224 - 6 && x(p) > 210);
    assertEquals(287, y(p));
  }

  @Test // the camera is clamped to the map: left edge, top and bottom, right end
  public void cameraIsClampedToTheMap() throws Exception {
    newGame();
    assertEquals(0, GameConfig.cameraX);
    // Level 0 is 22 rows (352 px) high, so the first camera Y is 352 - 320 = 32.
    assertEquals(TileMap.mapPixelHeight - 320, GameConfig.cameraY);
    put(300, 223);
    assertEquals(0, GameConfig.cameraY);
    put(160, 287);
    tap(UP);
    for (int i = 0; i < 40; i++) {
      frames(1);
      assertTrue(GameConfig.cameraY >= 0 && GameConfig.cameraY <= TileMap.mapPixelHeight - 320);
    }
    put(1270, 287);
    // 80 columns give 1280 px, so the camera stops at 1280 - 240 = 1040.
    assertEquals(TileMap.mapPixelWidth - 240, GameConfig.cameraX);
  }

  @Test // actors come in when the view nears their record and are let go when it is far away
  public void actorsActivateNearTheViewAndAreReleased() throws Exception {
    newGame();
    // Record 6 is the enemy at X(60) = 968, out of view at the start.
    assertNull(actor(6));
    put(900, 287);
    frames(2);
    assertNotNull(actor(6));
    assertTrue(x(actor(6)) > 900);
    put(160, 287);
    frames(2);
    assertNull(actor(6));
  }
}
