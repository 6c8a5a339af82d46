import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// An image cut into numbered modules (x, y, w, h); one image per palette.
// Record: s16 M; M x {s16 x, y, w, h}; u8 K; K x {s32 len; len bytes PNG}.
// M = 0 borrows the module table of the sprite handed to selectPalette.
public class Sprite {
  // engine transform code 0..7 -> MIDP transform
  public static final int[] TRANSFORMS = {
    javax.microedition.lcdui.game.Sprite.TRANS_NONE,
    javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
    javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
    javax.microedition.lcdui.game.Sprite.TRANS_ROT270,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90
  };

  private short[] modules;
  private short[] drawModules;
  private javax.microedition.lcdui.Image[] images;
  private javax.microedition.lcdui.Image image;

  public static Sprite load(DataInputStream in) throws IOException {
    Sprite s = new Sprite();
    // Each module is four shorts (x, y, w, h), so the count is shifted left by 2; for example, M =
    // 3 reads 12 shorts.
    s.modules = new short[in.readShort() << 2];
    for (int i = 0; i < s.modules.length; i++) {
      s.modules[i] = in.readShort();
    }
    // Masking with 0xFF reads the count as unsigned, so a sprite holds 0 to 255 palette images.
    s.images = new javax.microedition.lcdui.Image[in.readByte() & 0xFF];
    for (int i = 0; i < s.images.length; i++) {
      // Each image is a 32-bit length followed by that many PNG bytes; readFully throws
      // EOFException if the stream ends early.
      byte[] png = new byte[in.readInt()];
      in.readFully(png);
      s.images[i] = javax.microedition.lcdui.Image.createImage(png, 0, png.length);
    }
    // Drawing uses the sprite's own table until selectPalette swaps in another sprite's table for
    // M = 0.
    s.drawModules = s.modules;
    // With no images, image stays null and drawFrame draws nothing.
    s.image = s.images.length > 0 ? s.images[0] : null;
    return s;
  }

  public void release() {
    // After release, drawFrame returns early and selectPalette leaves image unset, while the
    // module tables remain.
    images = null;
    image = null;
  }

  // picks the palette image and, for an alternative without modules, the modules of src
  public void selectPalette(Sprite src, int palette) {
    drawModules = modules.length > 0 ? modules : src.modules;
    if (images != null && images.length > 0) {
      // A palette at or past the image count falls back to image 0.
      image = images[palette < images.length ? palette : 0];
    }
  }

  public void drawFrame(Graphics g, int module, int x, int y, int anchor, int transform) {
    if (image == null) {
      return;
    }
    // The entries for module n start at 4n; for example, module 2 uses entries 8 to 11.
    int i = module << 2;
    // Masking with 7 keeps the index inside the eight-entry table, so engine code 9 draws as code
    // 1.
    g.drawRegion(image, drawModules[i], drawModules[i + 1], drawModules[i + 2], drawModules[i + 3],
        TRANSFORMS[transform & 7], x, y, anchor);
  }

  // module height
  public int moduleHeight(int module) {
    // Entry +3 is the height; +2 (below) is the width.
    return drawModules[(module << 2) + 3];
  }

  // module width
  public int moduleWidth(int module) {
    return drawModules[(module << 2) + 2];
  }
}
