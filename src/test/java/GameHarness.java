import org.microemu.device.impl.Rectangle;
import java.io.InputStream;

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
  static GameConfig screen;
  static CMIDlet midlet;

  static synchronized void start() throws Exception {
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
      public boolean platformRequest(String u) { return false; }
    };
    DeviceImpl device = DeviceImpl.create(ctx, GameHarness.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION,
        J2SEDevice.class);
    ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
    DeviceFactory.setDevice(device);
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
    release(code);
    frames(1);
  }

  static void hold(int code, int n) {
    press(code);
    frames(n);
    release(code);
    frames(1);
  }


  static int pixel(Image img, int x, int y) {
    int[] p = new int[1];
    img.getRGB(p, 0, 1, x, y, 1, 1);
    return p[0] & 0xFFFFFF;
  }

  static int px(int v) {
    return v >> 8;
  }
}
