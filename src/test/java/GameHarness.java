import org.microemu.device.impl.Rectangle;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.DisplayComponent;

// Runs the game headless: a MicroEmulator device without a window, the game screen as CMIDlet makes it,
// frames stepped by hand, keys sent to the screen, frames drawn into an image.
public class GameHarness {
  /**
   * Negative key codes are passed unchanged to keyPressed and keyReleased.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
  static GameConfig screen;
  static CMIDlet midlet;

  static synchronized void start() throws Exception {
    // The device and screen are built once per JVM; title() resets game state for each test.
    if (screen != null) {
      return;
    }
    EmulatorContext ctx = new EmulatorContext() {
      final DisplayComponent dc = new NoUiDisplayComponent();
      final InputMethod im = new J2SEInputMethod();
      final DeviceDisplay dd = new J2SEDeviceDisplay(this);
      final FontManager fm = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return dc; }
      public InputMethod getDeviceInputMethod() { return im; }
      public DeviceDisplay getDeviceDisplay() { return dd; }
      public FontManager getDeviceFontManager() { return fm; }
      public InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
      // No platform request is served.
      public boolean platformRequest(String u) { return false; }
    };
    DeviceImpl device = DeviceImpl.create(ctx, GameHarness.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION,
        J2SEDevice.class);
    ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
    DeviceFactory.setDevice(device);
    // The Common instance is not kept.
    new Common(DeviceImpl.getEmulatorContext());
    midlet = new CMIDlet();
    MIDletBridge.setCurrentMIDlet(midlet);
    CMIDlet.gameScreen = screen = new GameConfig();
    frame = Image.createImage(240, 320);
  }

  static Image frame;

  // what the game thread does each frame: update, then paint
  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      // Update comes before draw, so frame shows the state after the step.
      GameConfig.update();
      GameConfig.draw(frame.getGraphics());
    }
  }

  static void press(int code) {
    screen.keyPressed(code);
  }

  static void release(int code) {
    screen.keyReleased(code);
  }

  // a key pressed for one frame, then let go
  static void tap(int code) {
    press(code);
    frames(1);
    // The release gets its own frame, so a tap always costs two frames.
    release(code);
    frames(1);
  }

  static void hold(int code, int n) {
    press(code);
    frames(n);
    release(code);
    // hold costs n + 1 frames.
    frames(1);
  }


  // whether the last frame shows text centred at y as GameConfig.draw writes it, white on black
  static boolean shows(String text, int y) {
    // The reference is drawn with the same font, colour and anchor; the whole 240-wide band of
    // font height must match, so any other pixel in it fails.
    Image ref = Image.createImage(240, 320);
    Graphics g = ref.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setFont(Layout.font);
    g.setColor(0xFFFFFF);
    g.drawString(text, 120, y, Graphics.HCENTER | Graphics.TOP);
    int h = Layout.font.getHeight();
    int[] want = new int[240 * h], got = new int[240 * h];
    ref.getRGB(want, 0, 240, 0, y, 240, h);
    frame.getRGB(got, 0, 240, 0, y, 240, h);
    return java.util.Arrays.equals(want, got);
  }

  static int pixel(Image img, int x, int y) {
    int[] p = new int[1];
    img.getRGB(p, 0, 1, x, y, 1, 1);
    // Alpha is dropped so results compare with 0xRRGGBB constants.
    return p[0] & 0xFFFFFF;
  }

  // the title menu as at start-up, no game running
  static void title() throws Exception {
    start();
    // These private statics are reset by reflection; -1 means no menu is on the stack.
    String[] ints = {"stackTop", "activeMenu", "prevMenu"};
    for (int i = 0; i < ints.length; i++) {
      java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(ints[i]);
      f.setAccessible(true);
      f.setInt(null, -1);
    }
    java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("exitConfirm");
    f.setAccessible(true);
    f.setBoolean(null, false);
    f = MenuScreen.class.getDeclaredField("exitState");
    f.setAccessible(true);
    ((byte[]) f.get(null))[0] = 0;
    // With gameRunning false, pushing menu 0 gives the title menu rather than a pause menu.
    GameConfig.gameRunning = false;
    GameConfig.changeState(GameConfig.MODE_MENU);
    MenuScreen.push(0);
  }

  // 新游戏 chosen on the title menu
  static void newGame() throws Exception {
    title();
    tap(FIRE);
  }

  // a new game moved on to level n
  static void level(int n) throws Exception {
    newGame();
    GameConfig.startLevel(n, null);
  }

  static PlayerActor player() {
    return GameConfig.playerActor;
  }

  // places the player (pixels) and lets it settle
  static void put(int x, int y) {
    player().setPos(x, y);
    // Three frames let the game react to the new position.
    frames(3);
  }

  // the active actor of a level record, or null
  static Actor actor(int id) {
    int s = GameConfig.slotIndex[id];
    return s < 0 ? null : GameConfig.actors[s];
  }

  static int x(Actor a) {
    // Positions carry 8 fraction bits; for example, posX 230400 is pixel 900.
    return a.posX >> 8;
  }

  static int y(Actor a) {
    return a.posY >> 8;
  }
}
