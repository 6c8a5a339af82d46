import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

// Title menu, help/about/exit screens and music across interruptions, driven through keys and frames.
public class MenuTest extends GameHarness {
  static final int BACKDROP = 0x202848;

  // text pixels (anti-aliased white: every channel >= 0xE0) in rows y0..y1
  static int text(int y0, int y1) {
    int[] px = new int[240 * (y1 - y0 + 1)];
    frame.getRGB(px, 0, 240, 0, y0, 240, y1 - y0 + 1);
    int n = 0;
    for (int p : px) {
      // The test counts pixels whose channels are all at least 0xE0.
      n += (p >> 16 & 0xFF) >= 0xE0 && (p >> 8 & 0xFF) >= 0xE0 && (p & 0xFF) >= 0xE0 ? 1 : 0;
    }
    return n;
  }

  // first row holding text, or 320
  static int topText() {
    for (int y = 0; y < 320; y++) {
      if (text(y, y) > 0) {
        return y;
      }
    }
    return 320;
  }

  static void taps(int code, int n) {
    for (int i = 0; i < n; i++) {
      tap(code);
    }
  }

  // Start: the title menu draws the backdrop and the entry 新游戏 at the bottom.
  @Test
  public void titleMenuDrawsBackdropAndEntry() throws Exception {
    title();
    frames(1);
    assertEquals(BACKDROP, pixel(frame, 120, 160));
    assertTrue(text(295, 315) > 0);
    // An empty band at y 150 to 170 means no exit question is shown.
    assertEquals(0, text(150, 170));
  }

  // Left/Right cycle the five entries with wrap-around; LSK confirms like FIRE.
  @Test
  public void leftRightCycleEntriesAndWrap() throws Exception {
    title();
    frames(1);
    int newGame = text(295, 315);
    tap(LEFT);
    tap(FIRE);
    // Confirming after one LEFT must show the exit question, proving the wrap from the first entry
    // to the last.
    assertTrue("Left from 新游戏 wraps to 退出", text(150, 170) > 0);
    title();
    frames(1);
    tap(RIGHT);
    assertNotEquals(newGame, text(295, 315));
    // One RIGHT plus four more is five steps, back to 新游戏 on a five-entry menu.
    taps(RIGHT, 4);
    assertEquals(newGame, text(295, 315));
    tap(LSK);
    // Confirming 新游戏 leads to mode 4, as FIRE does below.
    assertEquals(4, GameConfig.gameMode);
  }

  // 帮助 / 关于 scroll their text upwards each frame; RSK returns to the title menu.
  private void scrollsAndReturns(int entry) throws Exception {
    title();
    frames(1);
    taps(RIGHT, entry);
    tap(FIRE);
    // Help and about both run in mode 0.
    assertEquals(0, GameConfig.gameMode);
    assertNotEquals(BACKDROP, pixel(frame, 120, 160));
    frames(20);
    int top = topText();
    // After 20 frames, text must have scrolled in above y 300.
    assertTrue(top < 300);
    frames(5);
    assertTrue("text moves up", topText() < top);
    tap(RSK);
    assertEquals(BACKDROP, pixel(frame, 120, 160));
    assertTrue(text(295, 315) > 0);
  }

  @Test
  public void helpScrollsAndRskReturns() throws Exception {
    scrollsAndReturns(2);
  }

  @Test
  public void aboutScrollsAndRskReturns() throws Exception {
    scrollsAndReturns(3);
  }

  // 退出: FIRE asks 退出游戏吗？, RSK cancels, FIRE on the question destroys the MIDlet.
  @Test
  public void exitAsksThenDestroysMidlet() throws Exception {
    title();
    frames(1);
    taps(RIGHT, 4);
    assertEquals(0, text(150, 170));
    tap(FIRE);
    assertTrue(text(150, 170) > 0);
    tap(RSK);
    assertEquals(0, text(150, 170));
    assertEquals(0, GameConfig.gameMode);
    tap(FIRE);
    assertTrue(text(150, 170) > 0);
    boolean[] destroyed = {false};
    new CMIDlet() {
      public void destroyApp(boolean u) {
        // The flag passed to destroyApp is recorded.
        destroyed[0] = u;
      }
    };
    try {
      tap(FIRE);
      assertTrue(destroyed[0]);
    } finally {
      // CMIDlet.instance is restored even if the assertion fails, so later tests use the harness
      // MIDlet.
      CMIDlet.instance = midlet;
    }
  }

  // Music: menu track 0, level n plays n+1; hide suspends (menu, lastTrack), show replays lastTrack with the loop
  // count it had; a key held when the screen is hidden is let go, so the menu takes the next press
  @Test
  public void musicFollowsStateAndInterruptions() throws Exception {
    title();
    frames(1);
    assertEquals(0, MusicPlayer.currentTrack);
    tap(FIRE);
    assertEquals(4, GameConfig.gameMode);
    assertEquals(1, MusicPlayer.currentTrack);
    level(1);
    assertEquals(2, MusicPlayer.currentTrack);
    assertEquals(javax.microedition.media.Player.STARTED, MusicPlayer.player.getState());
    put(160, 287);
    press(RIGHT);
    // RIGHT is still held when the screen is hidden.
    frames(2);
    screen.hideNotify();
    assertEquals(2, GameConfig.lastTrack);
    assertEquals(0, GameConfig.gameMode);
    assertNotEquals(javax.microedition.media.Player.STARTED, MusicPlayer.player.getState());
    // Track 0 is started before show so the replay of lastTrack can be told apart.
    MusicPlayer.play(0, -1);
    show();
    assertEquals(2, MusicPlayer.currentTrack);
    assertEquals(-1, GameConfig.lastTrack);
    // RIGHT then FIRE picks 继续, which resumes level 1.
    tap(RIGHT);
    tap(FIRE);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
    assertEquals(1, GameConfig.level);
    frames(10);
    int x = x(player());
    frames(5);
    // The player must not move, so the RIGHT held across the hide counts as released.
    assertEquals(x, x(player()));
    GameConfig.setGameResult(true);
    GameConfig.changeState(GameConfig.MODE_RESULT);
    assertEquals(6, MusicPlayer.currentTrack);
    screen.hideNotify();
    show();
    assertEquals(6, MusicPlayer.currentTrack);
    assertEquals(1, MusicPlayer.loopCount);
  }

  // showNotify as the host calls it, with no game thread: frames are stepped by hand
  static void show() throws Exception {
    Field running = GameConfig.class.getDeclaredField("running");
    running.setAccessible(true);
    // running is true only for this call and is cleared even if showNotify throws.
    running.setBoolean(null, true);
    try {
      screen.showNotify();
    } finally {
      running.setBoolean(null, false);
    }
  }
}
