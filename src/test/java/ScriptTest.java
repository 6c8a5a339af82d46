import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest extends GameHarness {

  // steps the running script until its global tick reaches t (or it ends)
  static void tick(int t) {
    // Also stops once the script ends (focusIdx below 0), and returns at once if none is running.
    while (GameConfig.focusIdx >= 0 && GameConfig.globalTick < t) {
      frames(1);
    }
  }

  // walks right from x 552 into the level-0 trigger, the key held, until its script is set going
  static void intoTrigger() {
    // 552 is 40 px left of the trigger's region, which starts at col 37 (x 592). RIGHT stays held,
    // so callers release it.
    put(552, 287);
    press(RIGHT);
    for (int i = 0; i < 40 && GameConfig.focusIdx < 0; i++) {
      frames(1);
    }
  }

  // walking into the level-0 trigger plays its cut-scene once: player held, stranger walks in, text, letterbox
  @Test
  public void triggerPlaysCutsceneOnce() throws Exception {
    newGame();
    intoTrigger();
    assertEquals(0, GameConfig.focusIdx);
    int px = x(player());
    frames(12);
    assertEquals(px, x(player()));
    // The stranger is keyed from x 716 to 656 (tx + 100 to tx + 40).
    assertTrue(x(actor(3)) < 716 && x(actor(3)) > 656);
    assertEquals("少侠留步！", GameConfig.sceneText);
    assertEquals(0, pixel(frame, 60, 25));
    assertEquals(0, pixel(frame, 120, 300));
    frames(40);
    assertEquals(px, x(player()));
    assertEquals("前方有恶人把守。", GameConfig.sceneText);
    frames(60);
    assertEquals(-1, GameConfig.focusIdx);
    assertNull(actor(3));
    assertNull(actor(2));
    // Index 2 of record 2 is where rec() stores the trigger's flags.
    assertTrue((GameConfig.recordData[GameConfig.recordOffsets[2] + 2] & 2) != 0);
    assertNull(GameConfig.sceneText);
    assertNotEquals(0, pixel(frame, 60, 25));
    assertTrue(x(player()) > px);
    release(RIGHT);
    press(LEFT);
    for (int i = 0; i < 50; i++) {
      frames(1);
      assertEquals(-1, GameConfig.focusIdx);
    }
    release(LEFT);
    assertTrue(x(player()) < 592);
  }

  // a cut-scene that starts with the actor pool full goes on without the participant it cannot bring in
  @Test
  public void scriptRunsWhenItsParticipantFindsNoSlot() throws Exception {
    newGame();
    intoTrigger();
    release(RIGHT);
    while (GameConfig.allocActor(-1, true) != null) {
    }
    frames(1);
    assertEquals(0, GameConfig.focusIdx);
    assertNull(actor(3));
    tick(200);
    assertEquals(-1, GameConfig.focusIdx);
  }

  // keyframes: linear motion between keys, 0x1 faces left, 0x2 hides, 0x4 removes, 0x8 ends the trigger's track
  @Test
  public void keyframesMoveAndApplyCommandBits() throws Exception {
    newGame();
    // 600 is inside the trigger's region (x 592-640), so the script starts as soon as the player
    // is put there.
    put(600, 287);
    assertEquals(0, GameConfig.focusIdx);
    tick(6);
    Actor s = actor(3);
    int x6 = x(s);
    tick(12);
    int x12 = x(s);
    tick(18);
    int x18 = x(s);
    assertTrue(x6 < 716 && x18 > 656);
    // Ticks 6, 12 and 18 all fall in the first span of the stranger's keys, so its steps are
    // equal.
    assertTrue(x6 > x12 && x6 - x12 == x12 - x18);
    assertEquals(-1, s.getDirection());
    // The asserted ticks run three per key time: hide at key 30 (tick 90), removal at 34 (102),
    // end at 36 (108).
    tick(87);
    assertTrue(s.hasFlagBits(0x80000008));
    tick(90);
    assertFalse(s.hasFlagBits(0x80000008));
    tick(101);
    assertSame(s, actor(3));
    tick(102);
    assertNull(actor(3));
    tick(107);
    assertEquals(0, GameConfig.focusIdx);
    frames(1);
    assertEquals(-1, GameConfig.focusIdx);
    assertEquals(108, GameConfig.globalTick);
  }
}
