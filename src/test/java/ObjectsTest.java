import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

// Level objects: each behaviour of Monster.tickEvents as GameConfig runs it (player placed, frames stepped, effect read)
public class ObjectsTest extends GameHarness {

  private static boolean until(BooleanSupplier done, int max) {
    for (int i = 0; i < max && !done.getAsBoolean(); i++) {
      frames(1);
    }
    // The final check is returned, so a caller asserts the condition rather than the timeout.
    return done.getAsBoolean();
  }

  // horizontal extent of the rope colour in the last frame, -1 when none is drawn
  private static int ropeSpan() {
    int[] px = new int[240 * 320];
    frame.getRGB(px, 0, 240, 0, 0, 240, 320);
    int min = 240, max = -1;
    for (int i = 0; i < px.length; i++) {
      // Only exact matches of the rope colour count.
      if ((px[i] & 0xFFFFFF) == 0x6B4A2B) {
        min = Math.min(min, i % 240);
        max = Math.max(max, i % 240);
      }
    }
    // A hanging rope one pixel wide across two columns gives a span of 1.
    return max < 0 ? -1 : max - min;
  }

  // 12 updatePickup: the heal-10 pickup heals once and goes, the charge pickup adds a skill charge
  @Test
  public void pickupsHealOnceAndAddCharge() throws Exception {
    newGame();
    player().hitBox[0] = 50;
    put(1144, 287);
    // 50 HP plus the heal of 10.
    assertEquals(60, player().hitBox[0]);
    assertTrue(until(() -> actor(9) == null, 40));
    // HP stays at 60 after the pickup leaves, so it healed only once.
    assertEquals(60, player().hitBox[0]);
    put(1032, 287);
    assertEquals(1, GameConfig.pendingCounts[1]);
  }

  // 13 updateExitOrCheckpoint: the flag stores the checkpoint and goes; exits load the next level, then the completed screen
  @Test
  public void checkpointFlagAndExits() throws Exception {
    newGame();
    put(808, 287);
    // Offset 8 of record 0's data holds the checkpoint x.
    assertEquals(808, GameConfig.recordData[GameConfig.recordOffsets[0] + 8]);
    assertNull(actor(4));
    put(1256, 287);
    assertTrue(until(() -> GameConfig.level == 1, 80));
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
    put(2216, 287);
    assertTrue(until(() -> GameConfig.gameMode == GameConfig.MODE_RESULT, 80));
    assertTrue(shows("恭喜通关", 120));
  }

  // 11 updateCameraZone: the arena holds camera and player until its boss dies, then goes
  @Test
  public void arenaHoldsPlayerUntilBossDies() throws Exception {
    level(1);
    put(2144, 287);
    hold(RIGHT, 20);
    assertEquals(1920, GameConfig.cameraX);
    // 2160 is the camera's 1920 plus the 240 px screen width.
    assertTrue(x(player()) <= 2160);
    actor(21).hitBox[0] = 0;
    // HP 0 and these flags make the boss count as dead.
    actor(21).addFlags(0x40100000);
    assertTrue(until(() -> actor(20) == null, 30));
    hold(RIGHT, 20);
    assertTrue(x(player()) > 2160);
  }

  // 22 updateRope + drawRope: a jump catches the rope, Left sways it and the drawn rope leans; Fire lets go
  @Test
  public void ropeCatchesSwaysAndIsDrawn() throws Exception {
    level(1);
    put(460, 287);
    assertEquals(1, ropeSpan());
    tap(UP);
    frames(3);
    press(RIGHT);
    assertTrue(until(() -> player().imageId == 24, 30));
    release(RIGHT);
    press(LEFT);
    int minX = x(player()), maxX = minX, span = 0;
    for (int i = 0; i < 12; i++) {
      frames(1);
      minX = Math.min(minX, x(player()));
      maxX = Math.max(maxX, x(player()));
      span = Math.max(span, ropeSpan());
    }
    release(LEFT);
    assertTrue(maxX - minX > 10);
    assertTrue(span > 10);
    tap(FIRE);
    assertEquals(5, player().imageId);
    assertTrue(until(() -> player().imageId == 0, 60));
  }

  // 26/37 updateContainer: an attack breaks the pot, which drops a pickup
  @Test
  public void potBreaksIntoPickup() throws Exception {
    newGame();
    put(850, 287);
    tap(FIRE);
    assertTrue(until(() -> actor(5) == null, 40));
    boolean drop = false;
    for (int s = GameConfig.firstActor; s >= 0; s = GameConfig.nextActor[s]) {
      // Class 12 with actorId -1 is a pickup that belongs to no level record.
      drop |= GameConfig.actors[s].classId == 12 && GameConfig.actors[s].actorId == -1;
    }
    assertTrue(drop);
  }

  // 9/10 updateBreakable: the block stops the player, loses 10 per hit and breaks on the third
  @Test
  public void blockStopsPlayerAndBreaksAfterThreeHits() throws Exception {
    newGame();
    put(1158, 287);
    // Actor 8 is removed so only the block stands in the way.
    actor(8).remove(false);
    hold(RIGHT, 15);
    assertTrue(x(player()) < 1170);
    Actor block = actor(10);
    // The block starts at 30: hits leave 20 and then 10, and the third breaks it.
    for (int hp = 20; hp > 0; hp -= 10) {
      tap(FIRE);
      assertTrue(until(() -> player().imageId == 0, 40));
      assertEquals(hp, block.hitBox[0]);
    }
    tap(FIRE);
    assertTrue(until(() -> actor(10) == null, 40));
    hold(RIGHT, 15);
    assertTrue(x(player()) > 1180);
  }

  // 7/8 updateSwitch: Fire on the switch plays the lever state and raises its gate
  @Test
  public void switchRaisesGate() throws Exception {
    level(1);
    put(370, 287);
    int gateY = y(actor(6));
    tap(FIRE);
    assertEquals(49, player().imageId);
    frames(20);
    assertTrue(y(actor(6)) < gateY - 10);
  }

  // 2 updateBox: the pushed box falls off the ledge, crushes the enemy, presses the plate and the gate rises
  @Test
  public void pushedBoxCrushesEnemyAndPressesPlate() throws Exception {
    level(1);
    put(170, 239);
    Actor enemy = actor(3);
    int gateY = y(actor(4));
    press(RIGHT);
    assertTrue(until(() -> player().imageId == 26, 5));
    assertTrue(until(() -> actor(1).imageId == 2, 60));
    assertTrue(x(actor(1)) > 200);
    // 287 is the ground line used throughout these tests.
    assertTrue(until(() -> y(actor(1)) == 287, 40));
    release(RIGHT);
    // enemy was read before the crush, so its HP can still be checked after the fall.
    assertEquals(0, enemy.hitBox[0]);
    assertTrue(until(() -> y(actor(4)) < gateY - 10, 40));
    assertEquals(2, actor(2).actionId);
  }

  // 4 updateZone: a jump under the bars hangs on them, Right moves along, Down lets go; a jump in the pool swims
  @Test
  public void barsHangAndWaterSwims() throws Exception {
    level(1);
    put(632, 287);
    press(UP);
    assertTrue(until(() -> player().imageId == 19, 20));
    release(UP);
    assertEquals(220, y(player()));
    hold(RIGHT, 10);
    assertTrue(x(player()) > 640);
    tap(DOWN);
    assertTrue(until(() -> player().imageId == 0, 40));
    level(1);
    put(808, 287);
    assertTrue(until(() -> player().imageId == 0, 40));
    // A player in the pool sits below y 320.
    assertTrue(y(player()) > 320);
    hold(RIGHT, 10);
    tap(UP);
    assertTrue(until(() -> player().imageId == 30, 20));
    assertEquals(287, y(player()));
  }

  // 5/6 updateCombat: the spawner shows its enemies one by one; the ferry carries the player during the dock script
  @Test
  public void spawnerAndFerry() throws Exception {
    level(1);
    put(1464, 287);
    assertTrue(until(() -> actor(14) != null && actor(14).hasFlagBits(0x80000008), 60));
    // Actor 15 appears only after 14 is shown.
    assertNull(actor(15));
    assertTrue(until(() -> actor(15) != null && actor(15).hasFlagBits(0x80000008), 60));
    level(1);
    put(1744, 287);
    press(RIGHT);
    assertTrue(until(() -> GameConfig.focusIdx == 11, 20));
    release(RIGHT);
    put(1794, 287);
    tap(UP);
    assertEquals(45, player().imageId);
    assertEquals(1912, x(player()));
    // The boss is removed so only the script controls the player.
    actor(21).remove(false);
    assertTrue(until(() -> GameConfig.focusIdx < 0 && player().imageId == 0, 200));
    assertEquals(1912, x(player()));
  }

  // Up on the ferry whose destination record is not loaded leaves the player ashore and the game running
  @Test
  public void ferryWithoutItsDestinationStaysPut() throws Exception {
    level(1);
    // Setting offset 21 of record 17 to 14 points the ferry at a record that is not loaded.
    GameConfig.recordData[GameConfig.recordOffsets[17] + 21] = 14;
    put(1794, 287);
    tap(UP);
    assertNotEquals(45, player().imageId);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
  }

  // 23/24/25 updateStriker/Patrol/Guard: the guard hurts every 10 frames, the patrol goes back and forth, the striker strikes in turns
  @Test
  public void hazardsHurtMoveAndStrike() throws Exception {
    level(1);
    put(1000, 287);
    // Placing the player takes 10 HP at once, and 10 frames later another 10.
    assertEquals(90, player().hitBox[0]);
    frames(10);
    assertEquals(80, player().hitBox[0]);
    put(1060, 287);
    boolean right = false, left = false;
    // cx is renewed after each frame, so each step is compared with the one before.
    for (int i = 0, cx = x(actor(11)); i < 80; i++, cx = x(actor(11))) {
      frames(1);
      right |= x(actor(11)) > cx;
      left |= x(actor(11)) < cx;
    }
    assertTrue(right && left);
    put(1240, 287);
    assertTrue(until(() -> actor(12).actionId == 0, 40));
    assertTrue(until(() -> actor(12).actionId == 1, 40));
    int hp = player().hitBox[0];
    put(1288, 287);
    assertTrue(player().hitBox[0] < hp);
  }
}
