import javax.microedition.lcdui.Font;

public class Layout {

  // tan of 0..45 degrees in 1/256 turns, scale 4096
  public static final int[] tanTable = {
    0, 101, 201, 302, 403, 505, 608, 711, 815, 920, 1026, 1134, 1243, 1353, 1466, 1580, 1697, 1816, 1937,
    2062, 2189, 2320, 2455, 2594, 2737, 2885, 3038, 3197, 3362, 3533, 3712, 3900, 4096
  };

  // quarter sine wave, 256 steps a turn, scale 4096
  public static final int[] sinTable = {
    0, 101, 201, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1285, 1380, 1474, 1567, 1660, 1751, 1842,
    1931, 2019, 2106, 2191, 2276, 2359, 2440, 2520, 2598, 2675, 2751, 2824, 2896, 2967, 3035, 3102, 3166, 3229,
    3290, 3349, 3406, 3461, 3513, 3564, 3612, 3659, 3703, 3745, 3784, 3822, 3857, 3889, 3920, 3948, 3973, 3996,
    4017, 4036, 4052, 4065, 4076, 4085, 4091, 4095, 4096
  };

  public static final int[] cosTable = new int[65];

  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static int fontHeight = font.getHeight();
  public static int rowHeight = fontHeight + 2;
  // baseline of a line drawn with HCENTER | BASELINE, from the middle of its row
  public static int centerOffset = font.getBaselinePosition() - fontHeight / 2;

  static {
    for (int i = 0; i <= 64; i++) {
      cosTable[i] = sinTable[64 - i];
    }
  }
}
