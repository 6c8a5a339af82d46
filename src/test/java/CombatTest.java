import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;

public class CombatTest extends GameHarness {
  /**
   * These are compared as 24-bit RGB because pixel() drops the alpha byte.
   */
  static final int GREEN = 0x20E020, RED = 0xFF2020;

  // taps FIRE whenever enemy id is within reach and the player stands idle, until done or max frames
  static void fight(int id, int reach, BooleanSupplier done, int max) {
    // A tap advances two frames and a wait advances one, so max bounds loop passes, not frames.
    for (int i = 0; i < max && !done.getAsBoolean(); i++) {
      Actor e = actor(id);
      // FIRE is sent only while imageId is 0, the idle state, so a press is not spent during an
      // attack.
      if (e != null && Math.abs(x(e) - x(player())) <= reach && player().imageId == 0) {
        tap(FIRE);
      } else {
        frames(1);
      }
    }
  }

  // enemy 6 of level 0 pinned at the left wall, the player 30 px to its right facing it
  static void pinEnemy() {
    // The player is placed near 900 first so that actor(6) can be read before it is moved.
    put(900, 287);
    actor(6).setPos(345, 287);
    put(375, 287);
    player().setDirection(-1);
  }

  // job 1: hits wound and kill the approaching enemy, the kill is counted; each hit adds 10 energy, past 90 a skill charge
  @Test
  public void attacksKillEnemyAndFillEnergy() throws Exception {
    newGame();
    put(900, 287);
    player().setDirection(1);
    // With HP 10 and energy 80, the first hit leaves 5 HP and 90 energy with no charge. The second
    // kills and pushes energy past 90, so energy resets to 0 and one charge is added.
    actor(6).hitBox[0] = 10;
    player().hitBox[13] = 80;
    fight(6, 32, () -> actor(6).hitBox[0] < 10, 200);
    assertEquals(5, actor(6).hitBox[0]);
    assertEquals(90, player().hitBox[13]);
    assertEquals(0, GameConfig.pendingCounts[1]);
    fight(6, 32, () -> actor(6).hitBox[0] <= 0, 200);
    assertEquals(0, player().hitBox[13]);
    assertEquals(1, GameConfig.pendingCounts[1]);
    assertEquals(1, GameConfig.stats[3]);
    frames(1);
    // The killed enemy shows imageId 6 on the next frame and leaves its slot within 40 frames.
    assertEquals(6, actor(6).imageId);
    frames(40);
    assertNull(actor(6));
  }

  // job 2 and charge spending: * needs 1 charge (action 44), # needs 2 (65), 0 needs 3 (66); a * that lands takes 60
  @Test
  public void specialAttacksSpendCharges() throws Exception {
    newGame();
    // Each case is {key code, charges needed, actionId}; 42, 35 and 48 are the MIDP codes for *, #
    // and 0.
    int[][] cases = {{42, 1, 44}, {35, 2, 65}, {48, 3, 66}};
    for (int[] c : cases) {
      // One charge short: the press must leave the player idle and the charges untouched.
      GameConfig.pendingCounts[1] = (byte) (c[1] - 1);
      tap(c[0]);
      assertEquals(0, player().imageId);
      assertEquals(c[1] - 1, GameConfig.pendingCounts[1]);
      GameConfig.pendingCounts[1] = (byte) c[1];
      tap(c[0]);
      assertEquals(8, player().imageId);
      assertEquals(c[2], player().actionId);
      assertEquals(0, GameConfig.pendingCounts[1]);
      // The attack must end before the next case, or its first tap would fall during the attack.
      for (int i = 0; i < 200 && player().imageId != 0; i++) {
        frames(1);
      }
    }
    pinEnemy();
    // A landing * takes 60, so 100 HP becomes 40.
    actor(6).hitBox[0] = 100;
    GameConfig.pendingCounts[1] = 1;
    tap(42);
    for (int i = 0; i < 20 && actor(6).hitBox[0] == 100; i++) {
      frames(1);
    }
    assertEquals(40, actor(6).hitBox[0]);
  }

  // job 3 and damage rule: the enemy walks up and strikes; HP -8, state 10, knocked away, HP bar shorter
  @Test
  public void enemyApproachesAndHurtsPlayer() throws Exception {
    newGame();
    put(900, 287);
    player().setDirection(1);
    int ex = x(actor(6));
    // At 100 HP the green bar still covers x 103; at 92 HP it ends between x 95 and 103.
    assertEquals(GREEN, pixel(frame, 103, 7));
    int px = x(player());
    for (int i = 0; i < 150 && player().hitBox[0] == 100; i++) {
      // px keeps the position from the frame before the hit, so the knock-back is measured from
      // it.
      px = x(player());
      frames(1);
    }
    assertTrue(x(actor(6)) < ex);
    assertEquals(92, player().hitBox[0]);
    assertEquals(10, player().imageId);
    frames(2);
    assertTrue(x(player()) < px);
    assertNotEquals(GREEN, pixel(frame, 103, 7));
    assertEquals(GREEN, pixel(frame, 95, 7));
  }

  // job 4: the boss name and gauge are drawn; a hit shortens the gauge
  @Test
  public void bossGaugeFallsWhenHit() throws Exception {
    level(1);
    put(2044, 287);
    player().setDirection(1);
    // The test flips offsets[22] to 0, redraws, and restores 120; the drawing must change in the
    // box x 2 to 59, y 260 to 275.
    assertEquals(120, GameConfig.offsets[22]);
    assertEquals(RED, pixel(frame, 50, 279));
    assertEquals(RED, pixel(frame, 100, 279));
    int[] shown = new int[58 * 16];
    frame.getRGB(shown, 0, 58, 2, 260, 58, 16);
    GameConfig.offsets[22] = 0;
    GameConfig.draw(frame.getGraphics());
    int[] hidden = new int[58 * 16];
    frame.getRGB(hidden, 0, 58, 2, 260, 58, 16);
    GameConfig.offsets[22] = 120;
    assertFalse(Arrays.equals(shown, hidden));
    // The boss is fought with a reach of 36 instead of 32.
    fight(21, 36, () -> actor(21).hitBox[0] < 120, 200);
    frames(1);
    assertTrue(actor(21).hitBox[0] < 118);
    assertEquals(RED, pixel(frame, 50, 279));
    // The gauge stays red at x 50 but not at x 100, so it has shortened from the right.
    assertNotEquals(RED, pixel(frame, 100, 279));
  }

  // job 5: falling into the pit costs every life; 游戏结束 takes a key only after 25 frames, then the menu's
  // 继续 restarts at the checkpoint taken before, with 3 lives
  @Test
  public void losingAllLivesEndsGame() throws Exception {
    newGame();
    // Standing at 808 first stores the checkpoint that 继续 restarts at.
    put(808, 287);
    put(724, 270);
    for (int i = 0; i < 300 && GameConfig.gameMode != GameConfig.MODE_RESULT; i++) {
      frames(1);
    }
    assertEquals(GameConfig.MODE_RESULT, GameConfig.gameMode);
    assertEquals(0, GameConfig.pendingCounts[0]);
    assertTrue(shows("游戏结束", 120));
    // 23 frames plus the first tap's press frame make 24, still short of 25, so that press is
    // ignored; the second tap's is taken.
    frames(23);
    tap(FIRE);
    assertEquals(GameConfig.MODE_RESULT, GameConfig.gameMode);
    tap(FIRE);
    assertEquals(GameConfig.MODE_MENU, GameConfig.gameMode);
    assertEquals(0x202848, pixel(frame, 0, 0));
    // RIGHT moves from 新游戏 to 继续.
    tap(RIGHT);
    tap(FIRE);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
    assertEquals(0, GameConfig.level);
    assertEquals(808, x(player()));
    assertEquals(3, GameConfig.pendingCounts[0]);
  }

  // entry mode 1: enemy 6, not yet shown, comes in once its delay of 5 has run
  @Test
  public void enemyEntersAfterItsDelay() throws Exception {
    newGame();
    int r = GameConfig.recordOffsets[6];
    // This clears bit 8 at +2, sets entry mode 1 at +28, and sets delay 5 at +30 of record 6's
    // data.
    GameConfig.recordData[r + 2] &= ~8;
    GameConfig.recordData[r + 28] = 1;
    GameConfig.recordData[r + 30] = 5;
    put(900, 287);
    assertFalse(actor(6).hasFlagBits(0x80000008));
    frames(5);
    assertTrue(actor(6).hasFlagBits(0x80000008));
  }

  // combo rule: without a hit a second press does not chain; with the enemy pinned at the wall it chains 40 -> 41 -> 42
  @Test
  public void comboAdvancesOnlyAfterHit() throws Exception {
    newGame();
    // With no enemy near, the second press falls during the first attack and must not chain.
    tap(FIRE);
    tap(FIRE);
    assertEquals(8, player().imageId);
    boolean chained = false;
    for (int i = 0; i < 40 && player().imageId == 8; i++) {
      chained |= player().actionId != 40;
      frames(1);
    }
    assertFalse(chained);
    assertEquals(0, player().imageId);
    pinEnemy();
    List<Integer> seq = new ArrayList<>();
    for (int i = 0; i < 30; i++) {
      tap(FIRE);
      // get() returns Integer; comparing it with the int actionId unboxes it, so this compares
      // values.
      if (seq.isEmpty() || seq.get(seq.size() - 1) != player().actionId) {
        seq.add(player().actionId);
      }
    }
    // Only the first three distinct actions are checked; later repeats are allowed.
    assertEquals(seq.toString(), Arrays.asList(40, 41, 42), seq.subList(0, 3));
  }

  // level 1 from its checkpoint, keys only: the hazards jumped (Up, then Right in the air; the patrol while it comes
  // back), the spawner's enemies and 范帮主 beaten, the ferry boarded during the dock script: 恭喜通关, no life lost
  @Test
  public void levelOnePlaysThroughFromTheCheckpoint() throws Exception {
    level(1);
    put(952, 287);
    // Each entry is {actor id, distance at which to stop and jump}.
    int[][] hazards = {{10, 35}, {11, 60}, {12, 60}};
    for (int[] h : hazards) {
      press(RIGHT);
      for (int i = 0; i < 100 && x(actor(h[0])) - x(player()) > h[1]; i++) {
        frames(1);
      }
      release(RIGHT);
      frames(1);
      // For the patrol (11), wait for actionId 3 so the jump happens while it comes back.
      for (int i = 0; i < 100 && h[0] == 11 && actor(11).actionId != 3; i++) {
        frames(1);
      }
      tap(UP);
      frames(3);
      tap(RIGHT);
      // Wait for the landing (imageId 0) so the next walk starts from the ground.
      for (int i = 0; i < 60 && player().imageId != 0; i++) {
        frames(1);
      }
    }
    beatEnemies(1700);
    assertEquals(3, GameConfig.stats[3]);
    press(RIGHT);
    for (int i = 0; i < 100 && x(player()) < 1790; i++) {
      frames(1);
    }
    release(RIGHT);
    // Walking past x 1790 must start the dock script, which focuses record 11; focusIdx goes below
    // 0 when it ends.
    assertEquals(11, GameConfig.focusIdx);
    tap(UP);
    for (int i = 0; i < 200 && GameConfig.focusIdx >= 0; i++) {
      frames(1);
    }
    beatEnemies(2300);
    assertEquals(GameConfig.MODE_RESULT, GameConfig.gameMode);
    assertTrue(shows("恭喜通关", 120));
    assertEquals(3, GameConfig.pendingCounts[0]);
  }

  // walks right to x (the key held), striking the nearest enemy in sight whenever it is in reach
  static void beatEnemies(int x) {
    int held = 0;
    // The loop also stops when play ends, for example at the result screen.
    for (int i = 0; i < 3000 && GameConfig.gameMode == GameConfig.MODE_PLAY && x(player()) < x; i++) {
      Actor e = null;
      for (int s = GameConfig.firstActor; s >= 0; s = GameConfig.nextActor[s]) {
        Actor a = GameConfig.actors[s];
        // Candidates are class-flag-1 actors that are alive, have both 0x80000008 bits, and are
        // within 200 px; the nearest one wins.
        if (a.hasClassFlag(1) && a.hitBox[0] > 0 && a.hasFlagBits(0x80000008) && Math.abs(x(a) - x(player())) < 200
            && (e == null || Math.abs(x(a) - x(player())) < Math.abs(x(e) - x(player())))) {
          e = a;
        }
      }
      int key = e == null || x(e) > x(player()) ? RIGHT : LEFT;
      boolean reach = e != null && Math.abs(x(e) - x(player())) <= 28;
      // The held key changes only when the wanted key differs, and the old key is released first,
      // so two directions are never held together.
      if (held != (reach ? 0 : key)) {
        if (held != 0) {
          release(held);
        }
        held = reach ? 0 : key;
        if (held != 0) {
          press(held);
        }
      }
      if (reach && player().imageId == 0) {
        // If the player faces the enemy, FIRE is sent; otherwise the direction key is tapped to
        // turn around first.
        tap(player().getDirection() == (key == RIGHT ? 1 : -1) ? FIRE : key);
      } else {
        frames(1);
      }
    }
    if (held != 0) {
      release(held);
    }
  }

  // lives rule: a death with lives left costs one life and revives the player with full HP
  @Test
  public void deathCostsLifeAndRevives() throws Exception {
    newGame();
    put(900, 287);
    player().setDirection(1);
    // With HP 1, the first hit is fatal.
    player().hitBox[0] = 1;
    boolean died = false;
    for (int i = 0; i < 200 && GameConfig.pendingCounts[0] == 3; i++) {
      frames(1);
      // imageId 11 may last only a few frames before the revive, so it is recorded on any frame.
      died |= player().imageId == 11;
    }
    assertTrue(died);
    assertEquals(2, GameConfig.pendingCounts[0]);
    assertEquals(100, player().hitBox[0]);
    assertEquals(0, player().imageId);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
  }
}
