import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;

public class CombatTest extends GameHarness {
  static final int GREEN = 0x20E020, RED = 0xFF2020;

  // taps FIRE whenever enemy id is within reach and the player stands idle, until done or max frames
  static void fight(int id, int reach, BooleanSupplier done, int max) {
    for (int i = 0; i < max && !done.getAsBoolean(); i++) {
      Actor e = actor(id);
      if (e != null && Math.abs(x(e) - x(player())) <= reach && player().imageId == 0) {
        tap(FIRE);
      } else {
        frames(1);
      }
    }
  }

  // job 1: hits wound and kill the approaching enemy, the kill is counted; each hit adds 10 energy, past 90 a skill charge
  @Test
  public void attacksKillEnemyAndFillEnergy() throws Exception {
    newGame();
    put(900, 287);
    player().setDirection(1);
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
    assertEquals(6, actor(6).imageId);
    frames(40);
    assertNull(actor(6));
  }

  // job 2 and charge spending: * needs 1 charge (action 44), # needs 2 (65), 0 needs 3 (66)
  @Test
  public void specialAttacksSpendCharges() throws Exception {
    newGame();
    int[][] cases = {{42, 1, 44}, {35, 2, 65}, {48, 3, 66}};
    for (int[] c : cases) {
      GameConfig.pendingCounts[1] = (byte) (c[1] - 1);
      tap(c[0]);
      assertEquals(0, player().imageId);
      assertEquals(c[1] - 1, GameConfig.pendingCounts[1]);
      GameConfig.pendingCounts[1] = (byte) c[1];
      tap(c[0]);
      assertEquals(8, player().imageId);
      assertEquals(c[2], player().actionId);
      assertEquals(0, GameConfig.pendingCounts[1]);
      for (int i = 0; i < 200 && player().imageId != 0; i++) {
        frames(1);
      }
    }
  }

  // job 3 and damage rule: the enemy walks up and strikes; HP -8, state 10, knocked away, HP bar shorter
  @Test
  public void enemyApproachesAndHurtsPlayer() throws Exception {
    newGame();
    put(900, 287);
    player().setDirection(1);
    int ex = x(actor(6));
    assertEquals(GREEN, pixel(frame, 103, 7));
    int px = x(player());
    for (int i = 0; i < 150 && player().hitBox[0] == 100; i++) {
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
    put(1500, 287);
    player().setDirection(1);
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
    fight(21, 36, () -> actor(21).hitBox[0] < 120, 200);
    frames(1);
    assertTrue(actor(21).hitBox[0] < 118);
    assertEquals(RED, pixel(frame, 50, 279));
    assertNotEquals(RED, pixel(frame, 100, 279));
  }

  // job 5: falling into the pit costs every life, the game-over screen waits ~25 frames, then a key opens the menu
  @Test
  public void losingAllLivesEndsGame() throws Exception {
    newGame();
    put(724, 270);
    for (int i = 0; i < 300 && GameConfig.gameMode != GameConfig.MODE_RESULT; i++) {
      frames(1);
    }
    assertEquals(GameConfig.MODE_RESULT, GameConfig.gameMode);
    assertEquals(0, GameConfig.pendingCounts[0]);
    assertEquals(0, pixel(frame, 0, 0));
    boolean text = false;
    for (int x = 60; x < 180; x++) {
      text |= pixel(frame, x, 128) != 0;
    }
    assertTrue(text);
    tap(FIRE);
    assertEquals(GameConfig.MODE_RESULT, GameConfig.gameMode);
    frames(24);
    tap(FIRE);
    assertEquals(GameConfig.MODE_MENU, GameConfig.gameMode);
    assertEquals(0x202848, pixel(frame, 0, 0));
  }

  // combo rule: without a hit a second press does not chain; with the enemy pinned at the wall it chains 40 -> 41 -> 42
  @Test
  public void comboAdvancesOnlyAfterHit() throws Exception {
    newGame();
    tap(FIRE);
    tap(FIRE);
    boolean chained = false;
    for (int i = 0; i < 40 && player().imageId == 8; i++) {
      chained |= player().actionId != 40;
      frames(1);
    }
    assertFalse(chained);
    assertEquals(0, player().imageId);
    put(900, 287);
    actor(6).setPos(345, 287);
    put(375, 287);
    player().setDirection(-1);
    List<Integer> seq = new ArrayList<>();
    for (int i = 0; i < 30; i++) {
      tap(FIRE);
      if (seq.isEmpty() || seq.get(seq.size() - 1) != player().actionId) {
        seq.add(player().actionId);
      }
    }
    assertEquals(seq.toString(), Arrays.asList(40, 41, 42), seq.subList(0, 3));
  }

  // lives rule: a death with lives left costs one life and revives the player with full HP
  @Test
  public void deathCostsLifeAndRevives() throws Exception {
    newGame();
    put(900, 287);
    player().setDirection(1);
    player().hitBox[0] = 1;
    boolean died = false;
    for (int i = 0; i < 200 && GameConfig.pendingCounts[0] == 3; i++) {
      frames(1);
      died |= player().imageId == 11;
    }
    assertTrue(died);
    assertEquals(2, GameConfig.pendingCounts[0]);
    assertEquals(100, player().hitBox[0]);
    assertEquals(0, player().imageId);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
  }
}
