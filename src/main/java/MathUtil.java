/*
 * Static helpers for fixed-point angles on a 256-step circle, a fast distance estimate, rectangle
 * tests, gradient bars, scrolling text, image loading and reading signed integers from bytes. The
 * trigonometry shares the lookup tables in Layout, and atan2Angle gets its angle from
 * lookupIndex's binary search. Rectangles are short arrays of left, top, right, bottom, as read by
 * rectsOverlap and offsetRect.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MathUtil {
    public static Random random = new Random();

    private static int cachedValue = 0;
    private static String cachedText = "";

    /**
     * Folds the vector into one octant: the smaller magnitude over the larger, scaled by 4096, is
     * matched to a table index, taken as 64 minus that index when |x| exceeds |y|, then placed in
     * its quadrant by the final selection. The zero vector returns 0 before any division.
     */
    public static int atan2Angle(int y, int x) {
        if (y == 0 && x == 0) {
            return 0;
        }

        int fullAngle;
        int u0 = y >= 0 ? y : -y;
        int u1 = x >= 0 ? x : -x;
        if (u0 >= u1) {
            fullAngle = lookupIndex((u1 << 12) / u0);
        }
        else {
            fullAngle = 64 - lookupIndex((u0 << 12) / u1);
        }

        return y >= 0 ? x >= 0 ? fullAngle : 256 - fullAngle : x >= 0 ? 128 - fullAngle : 128 + fullAngle;
    }

    /**
     * Draws one-pixel bars across the rectangle stop[1..4] (x, y, width, height), rows when
     * horizontal and columns otherwise. Each channel is blended toward color2 in place with weight
     * alpha/1024, so the shift compounds: the first bar keeps color1 exactly, and later bars
     * approach color2 ever faster as alpha drops by step. For a height of 32, step is 1024 / 32 /
     * 6 = 5.
     */
    public static final void fadeBars(Graphics g, int[] stop, int color1, int color2, boolean horizontal) {
        int a1   = (color1 >> 24) & 0xff;
        int r1   = (color1 >> 16) & 0xff;
        int g1   = (color1 >>  8) & 0xff;
        int b1   = (color1 >>  0) & 0xff;
        int a2   = (color2 >> 24) & 0xff;
        int r2   = (color2 >> 16) & 0xff;
        int g2   = (color2 >>  8) & 0xff;
        int b2   = (color2 >>  0) & 0xff;

        int sx   = stop[1];
        int sy   = stop[2];
        int sw   = stop[3];
        int sh   = stop[4];
        int alpha = 1024;
        int count = (horizontal ? sh : sw) / 1;
        int step = alpha / count / 6;
        if (step <= 0) {
            step = 1;
        }

        for (int i = 0; i < count; i++) {
            a1 = ((a1 - a2) * alpha + (a2 << 10)) >> 10;
            r1 = ((r1 - r2) * alpha + (r2 << 10)) >> 10;
            g1 = ((g1 - g2) * alpha + (g2 << 10)) >> 10;
            b1 = ((b1 - b2) * alpha + (b2 << 10)) >> 10;

            g.setColor(((a1 << 24) & 0xFF000000) | ((r1 << 16) & 0xFF0000) | ((g1 <<  8) & 0xFF00) | ((b1 <<  0) & 0xFF));
            g.fillRect(sx, sy, horizontal ? sw : 1, horizontal ? 1 : sh);

            if (alpha > 0) {
                alpha -= step;
            }
            if (horizontal) {
                sy++;
            }
            else {
                sx++;
            }
        }
    }

    /**
     * Binary search over Layout.tanTable indices 0 to 32, taking the entries as ascending; lo and
     * hi end up bracketing value and the nearer entry wins, a tie going to lo.
     */
    public static int lookupIndex(int value) {
        int lo = 0, hi = 32;
        int mid = 16, step = 16;
        while (step > 0) {
            step = step >> 1;
            if (Layout.tanTable[mid] > value) {
                hi = mid;
                mid -= step;
            }
            else {
                lo = mid;
                mid += step;
            }
        }
        return Layout.tanTable[hi] - value < value - Layout.tanTable[lo] ? hi : lo;
    }

    /**
     * Estimates the length as max + 3/8 of min using shifts: dx 40, dy 30 gives 70 - 15 - 7 + 3 =
     * 51 against the exact 50.
     */
    public static int approxHypot(int dx, int dy) {
        int ax = dx >= 0 ? dx : -dx;
        int ay = dy >= 0 ? dy : -dy;
        int mn = ax > ay ? ay : ax;
        return ax + ay - (mn >> 1) - (mn >> 2) + (mn >> 3);
    }

    /**
     * Overlap is strict, so rectangles that only share an edge do not count, and one whose left
     * equals its right never overlaps.
     */
    public static boolean rectsOverlap(short[] a, short[] b) {
        return (a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]);
    }

    /**
     * Mirrors angle into 0..64 to index Layout.cosTable, whose entries act as 4096-based fixed
     * point, then negates strictly between 64 and 192. Angles must lie in 0..255, since 256 or
     * more gives a negative index; angle 200 folds to 56 and stays positive.
     */
    public static int cosScaled(int scale, int angle) {
        int index = angle;
        if (index >= 128) {
            index = 256 - index;
        }

        if (index > 64) {
            index = 128 - index;
        }

        int value = (scale * Layout.cosTable[index]) >> 12;
        return (angle > 64 && angle < 192 ? -value : value);
    }

    /**
     * Same folding as cosScaled, but negated only above 128, so angle 200 reads sinTable[56]
     * negated.
     */
    public static int sinScaled(int scale, int angle) {
        int index = angle;
        if (index >= 128) {
            index = 256 - index;
        }

        if (index > 64) {
            index = 128 - index;
        }

        int value = (scale * Layout.sinTable[index]) >> 12;
        return (angle <= 128 ? value : -value);
    }

    /**
     * Loads /bin/<name>.png from the resources; any exception yields null, which callers must
     * handle.
     */
    public static final Image loadImage(String name, boolean alpha) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/bin/").append(name).append(".png").toString());
        }
        catch (Exception e) {
            // Image load failed; return null
        }
        return image;
    }

    /**
     * The modulus is high - low + 1, so both ends can come back: for low 3 and high 5, remainders
     * 0..2 become 3..5.
     */
    public static int randomRange(int low, int high) {
        return Math.abs(random.nextInt()) % (high - low + 1) + low;
    }

    /**
     * The byte at offset becomes the most significant and the last one the least; 2- and 1-byte
     * results are then sign-extended. Bytes FF FE with len 2 assemble to 0xFFFE, which the short
     * cast turns into -2.
     */
    public static final int readIntLE(byte[] buf, int offset, int len) {
        int value = 0;
        int shift = 0;
        for (int i = len - 1; i >= 0; --i) {
            int bshift = (len - i - 1) << 3;
            value |= ((((int)(buf[offset + i])) << bshift) & (0xff << bshift));
        }

        switch (len) {
        case 4:
            break;

        case 2:
            value = (int)((short)value);
            break;

        case 1:
            value = (int)((byte)value);
            break;

        default:
            break;
        }
        return value;
    }

    /**
     * Draws the text shifted left by scroll inside a clip 3 px narrower than width and returns the
     * next scroll, 4 px further. Once scroll passes the text width measured in Layout.font it
     * restarts at -width, so the text enters again from the right. The caller passes the result
     * back in; the clip ends reset to the full 240x320 screen.
     */
    public static final int drawScrollingText(Graphics g, String text, int offsetX, int offsetY, int width, int height, int scroll) {
        if (text == null || text == "") {
            return 0;
        }

        g.setClip(offsetX, offsetY, width - 3, height);
        g.drawString(text, offsetX - scroll, offsetY, Graphics.LEFT | Graphics.TOP);
        scroll += 4;
        if (scroll > Layout.font.stringWidth(text)) {
            scroll = -width;
        }

        g.setClip(0, 0, 240, 320);

        return scroll;
    }

    public static final void offsetRect(short[] r, int dx, int dy) {
        r[0] += dx;
        r[2] += dx;
        r[1] += dy;
        r[3] += dy;
    }
}
