/*
 * Builds the game's binary resource files from tables written in code: single-colour rectangle
 * PNGs packed into sprite records, tile maps drawn as character grids, animation records put
 * together by the Anim builder, actor and cut-scene records for two levels, and one-note MIDI
 * tracks. main calls each generator once. Each generator fills a ByteArrayOutputStream through a
 * big-endian DataOutputStream and passes the bytes to write. Sprite modules sit side by side in
 * one image, so a module's x offset is the sum of the widths before it; png and sprite must both
 * follow that rule for the rectangles to match the pixels.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

// Writes the game's data files under src/main/resources/bin: java tools/MakeData.java
// All art is plain one-colour rectangles, a colour per kind.
public class MakeData {
  /**
   * A relative path, so the tool has to run from the directory that contains src, and the bin
   * directory must already exist.
   */
  static final String OUT = "src/main/resources/bin/";

  // sprite 0: tiles; 1: player; 2: enemies; 3: objects. {w, h, rgb} per module
  static final int[][][] SPRITES = {
    { {16, 16, 0x8EC8F0}, {16, 16, 0x3C9A3C}, {16, 16, 0x7A4E2A}, {16, 16, 0xE0A040}, {16, 16, 0x909090},
      {16, 16, 0xA0A040}, {16, 16, 0xD02020}, {16, 16, 0x2050C0}, {16, 16, 0x404040}, {16, 16, 0x606878},
      {16, 16, 0x2E6B2E}, {16, 16, 0xF0F0F0} },
    { {12, 30, 0x2040FF}, {14, 16, 0x2040FF}, {18, 4, 0xFFFF40}, {12, 30, 0xFF80C0}, {30, 10, 0x2040FF},
      {44, 8, 0x8B5A2B}, {4, 4, 0xFFFFFF}, {14, 20, 0x2040FF} },
    { {14, 32, 0xC02020}, {16, 4, 0xFF9020}, {4, 4, 0xFFFFFF}, {14, 32, 0xFF80C0}, {32, 10, 0xC02020},
      {8, 8, 0xFF9020}, {20, 40, 0x8020C0}, {40, 12, 0x8020C0}, {20, 40, 0xFF80C0} },
    { {24, 24, 0x8B5A2B}, {24, 4, 0xA0A0A0}, {8, 16, 0x20C020}, {8, 16, 0xFFE020}, {16, 48, 0x505050},
      {10, 10, 0x20E040}, {8, 8, 0x90F090}, {12, 12, 0xFFFFFF}, {10, 10, 0x20E0E0}, {24, 40, 0xE0C020},
      {8, 24, 0xF8F8F8}, {16, 20, 0xC8A070}, {6, 6, 0xC8A070}, {20, 40, 0x6070A0}, {20, 40, 0x404870},
      {2, 8, 0x6B4A2B}, {6, 6, 0x000000}, {48, 10, 0x5A3A1B}, {20, 8, 0xC0C0C0}, {20, 8, 0xFF3030},
      {12, 30, 0x20A060}, {12, 30, 0xE0E0E0}, {120, 24, 0xE0C020} }
  };

  public static void main(String[] args) throws IOException {
    // Written as four zero bytes.
    write("uidata_n73.bin", new byte[4]);
    ui();
    map();
    anims();
    levels();
    // Track i gets MIDI note 60 + i, so "menu" plays 60 and "endgame" plays 67.
    String[] tracks = {"menu", "0", "1", "2", "3", "last_boss", "gameover", "endgame"};
    for (int i = 0; i < tracks.length; i++) {
      write(tracks[i] + ".mid", midi(60 + i));
    }
  }

  static void write(String name, byte[] data) throws IOException {
    // Replaces any existing file of the same name. FileOutputStream throws if the directory under
    // OUT is missing.
    FileOutputStream f = new FileOutputStream(OUT + name);
    f.write(data);
    f.close();
  }

  static byte[] png(int[][] modules) throws IOException {
    // The image is as wide as all the modules together and as tall as the tallest one; h starts at
    // 1 so the height is never 0. For the player sprite the widths add up to 148 and the tallest
    // height is 30, which gives a 148x30 image.
    int w = 0, h = 1;
    for (int[] m : modules) {
      w += m[0];
      h = Math.max(h, m[1]);
    }
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    int x = 0;
    for (int[] m : modules) {
      for (int i = 0; i < m[0]; i++) {
        for (int j = 0; j < m[1]; j++) {
          // OR-ing in 0xFF000000 makes every module fully opaque, so module 0x000000 comes out as
          // solid black. Pixels below a shorter module keep the image's initial zero, which is
          // transparent.
          img.setRGB(x + i, j, 0xFF000000 | m[2]);
        }
      }
      x += m[0];
    }
    // The PNG is encoded in memory so its length can be written ahead of the bytes by the callers.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  // uiDia.bin: image 9 is the menu backdrop
  static void ui() throws IOException {
    // Writes three header shorts, then the PNG's byte length as an int, then the PNG: one 240x320
    // image in a single colour.
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    byte[] backdrop = png(new int[][] { {240, 320, 0x202848} });
    d.writeShort(15);
    d.writeShort(1);
    d.writeShort(9);
    d.writeInt(backdrop.length);
    d.write(backdrop);
    write("uiDia.bin", b.toByteArray());
  }

  // Sprite.load record
  static byte[] sprite(int[][] modules) throws IOException {
    // Writes the module count, then x, y, width and height of each module as shorts. y is always 0
    // and x moves right by each width, the same way png lays the modules out. For example, player
    // module 2 starts at x 26 (12 + 14). Then come a byte 1, the PNG length and the PNG.
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(modules.length);
    int x = 0;
    for (int[] m : modules) {
      d.writeShort(x);
      d.writeShort(0);
      d.writeShort(m[0]);
      d.writeShort(m[1]);
      x += m[0];
    }
    byte[] image = png(modules);
    d.writeByte(1);
    d.writeInt(image.length);
    d.write(image);
    return b.toByteArray();
  }

  // ---------------------------------------------------------------- maps

  // map cell: base tile, overlay tile, stored attribute
  static int[] cell(char c) {
    // Maps a grid character to {base tile, overlay tile, attribute}. Overlay -1 means none;
    // levelRecord stores it as the byte 0xFF. '*' and 'o' draw tile 10 or 11 over an empty base.
    // '.' and any other unlisted character give an empty cell.
    switch (c) {
      case '=': return new int[] {1, -1, 10};
      case 'g': return new int[] {1, -1, 7};
      case '#': return new int[] {2, -1, 10};
      case 'L': return new int[] {3, -1, 11};
      case 'C': return new int[] {4, -1, 3};
      case 'a': return new int[] {5, -1, 20};
      case 'b': return new int[] {5, -1, 21};
      case 'c': return new int[] {5, -1, 22};
      case 'd': return new int[] {5, -1, 4};
      case 'e': return new int[] {5, -1, 5};
      case 'f': return new int[] {5, -1, 6};
      case '^': return new int[] {6, -1, 14};
      case '~': return new int[] {7, -1, 0};
      case '-': return new int[] {8, -1, 0};
      case 'S': return new int[] {9, -1, 10};
      case '*': return new int[] {0, 10, 0};
      case 'o': return new int[] {0, 11, 0};
      default: return new int[] {0, -1, 0};
    }
  }

  /**
   * Every map is 22 rows. Rows 0-17 are empty, row 18 is '=' surface and rows 19-21 are '#' fill.
   * Columns 0 and w-1 are 'S' from row 0 to row 17.
   */
  static char[][] grid(int w) {
    char[][] g = new char[22][w];
    for (int r = 0; r < 22; r++) {
      for (int c = 0; c < w; c++) {
        g[r][c] = r == 18 ? '=' : r > 18 ? '#' : '.';
      }
    }
    for (int r = 0; r < 18; r++) {
      g[r][0] = 'S';
      g[r][w - 1] = 'S';
    }
    // Decoration repeats every 13 columns: a pair of 'o' in row 3, 4 or 5 (picked by c % 3) and a
    // '*' in row 17 four columns further on. For c = 5 the pair lands in row 5 at columns 5-6 and
    // the '*' at column 9. Stopping at w - 5 keeps c + 4 inside the right border.
    for (int c = 5; c < w - 5; c += 13) {
      g[3 + c % 3][c] = 'o';
      g[3 + c % 3][c + 1] = 'o';
      g[17][c + 4] = '*';
    }
    return g;
  }

  /**
   * Both ends are inclusive and the arguments run column first, then row, so fill(g, 44, 21, 46,
   * 21, '^') sets three cells of row 21.
   */
  static void fill(char[][] g, int c0, int r0, int c1, int r1, char ch) {
    for (int r = r0; r <= r1; r++) {
      for (int c = c0; c <= c1; c++) {
        g[r][c] = ch;
      }
    }
  }

  /**
   * Level 0 is 80 columns wide. It has a raised block at columns 14-20 with a walkable top and 'L'
   * ends, and a pit at columns 44-46 that is cut through the ground down to a '^' bottom row.
   */
  static char[][] level0() {
    char[][] g = grid(80);
    // The block is filled first and its top row is overwritten next, so the '=' surface wins over
    // '#'.
    fill(g, 14, 14, 20, 17, '#');
    fill(g, 14, 14, 20, 14, '=');
    g[14][14] = 'L';
    g[14][20] = 'L';
    g[17][13] = 'C';
    g[17][26] = 'a';
    g[17][27] = 'b';
    g[17][28] = 'c';
    fill(g, 29, 17, 31, 17, 'g');
    g[17][32] = 'd';
    g[17][33] = 'e';
    g[17][34] = 'f';
    fill(g, 44, 18, 46, 20, '.');
    fill(g, 44, 21, 46, 21, '^');
    return g;
  }

  /**
   * Level 1 is 140 columns wide. It has a ledge at columns 8-13, two dips, a row of '-' bar tiles
   * at row 13, a '~' pool at columns 50-57 with 'S' above it, and a final pit with '~' over a '^'
   * row.
   */
  static char[][] level1() {
    char[][] g = grid(140);
    fill(g, 8, 15, 13, 17, '#');
    fill(g, 8, 15, 13, 15, '=');
    g[15][8] = 'L';
    g[15][13] = 'L';
    fill(g, 30, 18, 35, 19, '.');
    fill(g, 40, 18, 46, 19, '.');
    // Row 13 covers y 208-223, the band the bar actor's region (y 208-222) sits in.
    fill(g, 38, 13, 47, 13, '-');
    fill(g, 50, 18, 57, 20, '~');
    fill(g, 51, 16, 56, 17, 'S');
    g[18][49] = 'L';
    g[18][58] = 'L';
    fill(g, 113, 18, 117, 21, '.');
    fill(g, 113, 21, 117, 21, '^');
    fill(g, 113, 19, 117, 20, '~');
    return g;
  }

  static byte[] levelRecord(char[][] g) {
    int h = g.length, w = g[0].length;
    // The layout is w, h, two bytes of 16, two zero bytes, then three row-major planes of w*h
    // bytes: base, overlay, attribute. Level 0 has 80*22 = 1760 cells, so 6 + 3*1760 = 5286 bytes.
    // Width and height are single bytes, so each must stay below 256.
    byte[] r = new byte[6 + 3 * w * h];
    r[0] = (byte) w;
    r[1] = (byte) h;
    r[2] = 16;
    r[3] = 16;
    for (int i = 0; i < w * h; i++) {
      // Cell i is row i / w, column i % w.
      int[] c = cell(g[i / w][i % w]);
      r[6 + i] = (byte) c[0];
      r[6 + w * h + i] = (byte) c[1];
      r[6 + 2 * w * h + i] = (byte) c[2];
    }
    return r;
  }

  // a tileset: every sprite listed (tiles and actors load with the map), item i = tile module i
  static byte[] tileset() throws IOException {
    // Writes the sprite count as a byte, the sprite indices 0..3 as shorts and four zero shorts.
    // Then come two tables of n byte pairs, n being the 12 tile modules: (0, i) pairs first, then
    // (i, 0) pairs.
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeByte(SPRITES.length);
    for (int i = 0; i < SPRITES.length; i++) {
      d.writeShort(i);
    }
    for (int i = 0; i < SPRITES.length; i++) {
      d.writeShort(0);
    }
    int n = SPRITES[0].length;
    d.writeByte(n);
    for (int i = 0; i < n; i++) {
      d.writeByte(0);
      d.writeByte(i);
    }
    d.writeByte(n);
    for (int i = 0; i < n; i++) {
      d.writeByte(i);
      d.writeByte(0);
    }
    return b.toByteArray();
  }

  // records with an offset table (s32 each, from after the table)
  static void block(DataOutputStream d, boolean unsignedCount, byte[]... records) throws IOException {
    // Writes the record count as a byte, then one int offset per record counted from the end of
    // the table, then the total length. Record i therefore spans offset i to offset i+1. For two
    // records of lengths 10 and 20 the table is 0, 10, 30.
    d.writeByte(records.length);
    int off = 0;
    for (byte[] r : records) {
      d.writeInt(off);
      off += r.length;
    }
    d.writeInt(off);
    for (byte[] r : records) {
      d.write(r);
    }
  }

  static void map() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // Writes a zero byte and a zero int, then the levels block and two identical tileset blocks.
    d.writeByte(0);
    d.writeInt(0);
    block(d, false, levelRecord(level0()), levelRecord(level1()));
    block(d, true, tileset());
    block(d, true, tileset());
    // The sprite table has no count byte, unlike block. It is four int offsets plus the total,
    // then the sprite records in SPRITES order.
    byte[][] sprites = new byte[SPRITES.length][];
    int off = 0;
    for (int i = 0; i < SPRITES.length; i++) {
      sprites[i] = sprite(SPRITES[i]);
      d.writeInt(off);
      off += sprites[i].length;
    }
    d.writeInt(off);
    for (byte[] s : sprites) {
      d.write(s);
    }
    write("map.bin", b.toByteArray());
  }

  // ---------------------------------------------------------------- animations

  // an Animation.load record
  static class Anim {
    /**
     * The sprite index. It also fills the high 16 bits of every info key.
     */
    int layer;
    /**
     * Distinct (sprite << 16 | module) keys. refs point into this list by position.
     */
    List<Integer> info = new ArrayList<>();
    /**
     * One entry per frame: {body box index, attack box index, first ref, part count}.
     */
    List<int[]> frames = new ArrayList<>();
    List<Integer> refs = new ArrayList<>();
    /**
     * bodies, attacks and models each get an all-zero entry at index 0 from the constructor, so
     * index 0 means no box or no motion.
     */
    List<int[]> bodies = new ArrayList<>();
    List<int[]> attacks = new ArrayList<>();
    List<int[]> models = new ArrayList<>();
    /**
     * Sorted by action id, so bytes() writes the ids in order and can use lastKey for the count.
     */
    TreeMap<Integer, int[][]> actions = new TreeMap<>();
    TreeMap<Integer, Integer> actionModels = new TreeMap<>();

    Anim(int sprite) {
      layer = sprite;
      bodies.add(new int[4]);
      attacks.add(new int[4]);
      models.add(new int[4]);
    }

    // body box, attack box (null = none), then parts {module, dx, dy}
    int frame(int[] body, int[] attack, int[]... parts) {
      // Each part becomes one ref: info index << 18 | dx << 9 | dy. dx and dy are kept to 9 bits,
      // so they must lie in -256..255. The player STAND body part {0, -6, -30} gives 506 << 9 |
      // 482 = 259554.
      int start = refs.size();
      for (int[] p : parts) {
        int key = layer << 16 | p[0];
        if (!info.contains(key)) {
          info.add(key);
        }
        // indexOf finds the entry just added or the earlier equal key, so repeated modules share
        // one info slot.
        refs.add(info.indexOf(key) << 18 | (p[1] & 511) << 9 | p[2] & 511);
      }
      // A body box is appended for every frame, even when the same array was used before.
      bodies.add(body);
      int a = 0;
      if (attack != null) {
        attacks.add(attack);
        a = attacks.size() - 1;
      }
      frames.add(new int[] {bodies.size() - 1, a, start, parts.length});
      return frames.size() - 1;
    }

    int model(int vx, int vy, int ax, int ay) {
      // bytes() writes each value as one byte, so velocities and accelerations must fit in
      // -128..127.
      models.add(new int[] {vx, vy, ax, ay});
      return models.size() - 1;
    }

    // steps {frame, duration, hit info}
    void act(int id, int model, int[]... steps) {
      // A second call with the same id replaces the first. doors() relies on this to give action
      // 13 the banner.
      actions.put(id, steps);
      actionModels.put(id, model);
    }

    byte[] bytes() throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      // Header: shorts 1, layer and 0, then a zero byte.
      d.writeShort(1);
      d.writeShort(layer);
      d.writeShort(0);
      d.writeByte(0);
      d.writeShort(info.size());
      for (int i : info) {
        d.writeInt(i);
      }
      d.writeShort(frames.size());
      // Frame data goes out as three parallel arrays: box index pairs as bytes, part counts as
      // bytes, then first-ref indices as shorts.
      for (int[] f : frames) {
        d.writeByte(f[0]);
        d.writeByte(f[1]);
      }
      for (int[] f : frames) {
        d.writeByte(f[3]);
      }
      for (int[] f : frames) {
        d.writeShort(f[2]);
      }
      d.writeShort(refs.size());
      // The ref count is written twice before the refs.
      d.writeShort(refs.size());
      for (int r : refs) {
        d.writeInt(r);
      }
      // The action count is the highest id + 1. A missing id in between gets a copy of the lowest
      // id's steps and model byte 0.
      int count = actions.lastKey() + 1;
      int[][][] steps = new int[count][][];
      d.writeShort(count);
      for (int a = 0; a < count; a++) {
        steps[a] = actions.containsKey(a) ? actions.get(a) : actions.get(actions.firstKey());
        d.writeByte(actions.containsKey(a) ? actionModels.get(a) : 0);
      }
      for (int a = 0; a < count; a++) {
        d.writeByte(steps[a].length);
      }
      int at = 0, total = 0;
      // Writes count + 1 offsets. Each advances by 2 per step because every step is written as two
      // shorts, so the last offset is twice the total.
      for (int a = 0; a <= count; a++) {
        d.writeShort(at);
        if (a < count) {
          at += 2 * steps[a].length;
          total += steps[a].length;
        }
      }
      d.writeShort(total);
      for (int a = 0; a < count; a++) {
        for (int[] s : steps[a]) {
          // The frame index sits in the low 10 bits (below 1024) and the duration above it. The
          // player's s(HIT, 3), with HIT = 5, gives 5 | 3 << 10 = 3077.
          d.writeShort(s[0] | s[1] << 10);
          // Steps built by the two-argument s carry no hit info and write 0.
          d.writeShort(s.length > 2 ? s[2] : 0);
        }
      }
      d.writeShort(bodies.size());
      d.writeShort(attacks.size());
      // Each box is four shorts: left, top, right, bottom.
      for (int[] box : bodies) {
        for (int v : box) {
          d.writeShort(v);
        }
      }
      for (int[] box : attacks) {
        for (int v : box) {
          d.writeShort(v);
        }
      }
      d.writeShort(models.size());
      for (int[] m : models) {
        for (int v : m) {
          d.writeByte(v);
        }
        // Each model's four value bytes are followed by a zero pad byte.
        d.writeByte(0);
      }
      return b.toByteArray();
    }
  }

  // hit info of a key frame: damage (or frame event), knock-back px, hit-stop, the victim's action
  static int hit(int damage, int knock, int stop, int action) {
    // knock, stop and action each take 4 bits and must stay below 16, or they spill into the field
    // above. damage takes the top 4 bits of the 16 that bytes() keeps. hit(15, 8, 2, 1) = 61440 +
    // 2048 + 32 + 1 = 63521.
    return damage << 12 | knock << 8 | stop << 4 | action;
  }

  static int[] box(int l, int t, int r, int b) {
    // Coordinates are relative to the actor's feet at y 0, so a standing box has a negative top.
    return new int[] {l, t, r, b};
  }

  static int[] s(int frame, int duration) {
    return new int[] {frame, duration};
  }

  static int[] s(int frame, int duration, int hit) {
    return new int[] {frame, duration, hit};
  }

  static void anims() throws IOException {
    // Each record's position in this array is its position in anim.bin. The two enemy sets use
    // body modules 0 and 6, whose 14x32 and 20x40 sizes match the boxes passed in.
    Anim[] all = {player(), enemy(0, 1, 3, 4, 5, box(-7, -32, 7, 0)), enemy(6, 1, 8, 7, 5, box(-10, -40, 10, 0)),
      figure(21, 13), figure(20, 5), boxAnim(), pickups(), doors(), rope(), breakable(), block(), plate(), gate(),
      ferry(), hazards(), lever()};
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(all.length);
    for (Anim a : all) {
      d.write(a.bytes());
    }
    write("anim.bin", b.toByteArray());
  }

  static Anim player() {
    // Frame constants are frame indices in creation order (STAND 0, BOB 1, ..., HIT 5). The eye
    // and blade parts use modules 6 and 2.
    Anim a = new Anim(1);
    int[] stand = box(-6, -30, 6, 0), duck = box(-7, -16, 7, 0), below = box(-6, 1, 6, 31);
    int[] eye = {6, 1, -27}, blade = {2, 6, -22};
    int STAND = a.frame(stand, null, new int[] {0, -6, -30}, eye);
    int BOB = a.frame(stand, null, new int[] {0, -6, -29}, new int[] {6, 1, -26});
    int DUCK = a.frame(duck, null, new int[] {1, -7, -16}, new int[] {6, 2, -14});
    int BALL = a.frame(stand, null, new int[] {7, -7, -26}, new int[] {6, 2, -24});
    int WIND = a.frame(stand, null, new int[] {0, -6, -30}, eye, new int[] {2, -16, -26});
    int HIT = a.frame(stand, box(4, -26, 26, -12), new int[] {0, -6, -30}, eye, blade);
    int LOW = a.frame(duck, box(4, -12, 26, -2), new int[] {1, -7, -16}, new int[] {6, 2, -14}, new int[] {2, 7, -8});
    int BIG = a.frame(stand, box(-40, -50, 50, 0), new int[] {0, -6, -30}, eye, blade, new int[] {2, -24, -22},
        new int[] {2, -9, -40});
    int HURT = a.frame(stand, null, new int[] {3, -6, -30});
    int LIE = a.frame(box(-15, -10, 15, 0), null, new int[] {4, -15, -10});
    int HANG = a.frame(box(-12, 1, -1, 31), null, new int[] {0, -12, 1}, new int[] {6, -6, 3});
    int CLIMB = a.frame(box(-10, -14, 2, 16), null, new int[] {0, -10, -14}, new int[] {6, -3, -11});
    int TOP = a.frame(box(1, -30, 13, 0), null, new int[] {0, 1, -30}, new int[] {6, 8, -27});
    int EDGE = a.frame(box(1, -16, 15, 0), null, new int[] {1, 1, -16});
    int BAR = a.frame(below, null, new int[] {0, -6, 1}, new int[] {6, 1, 3});
    int BAR2 = a.frame(below, null, new int[] {0, -6, 2}, new int[] {6, 1, 4});
    int BARHIT = a.frame(below, box(4, 4, 24, 16), new int[] {0, -6, 1}, new int[] {6, 1, 3}, new int[] {2, 6, 8});
    int BARHURT = a.frame(below, null, new int[] {3, -6, 1});
    int PUSH = a.frame(stand, null, new int[] {0, -4, -29}, new int[] {6, 3, -26}, new int[] {6, 6, -16});
    int ITEM = a.frame(stand, null, new int[] {0, -6, -30}, eye, new int[] {2, -9, -36});
    int BOAT = a.frame(stand, null, new int[] {0, -6, -30}, eye, new int[] {5, -22, 0});
    // Model values are {vx, vy, ax, ay}: walk moves 4 and run 8, and the jumps start at vy -12
    // with ay 1.
    int none = a.model(0, 0, 0, 0), walk = a.model(4, 0, 0, 0), run = a.model(8, 0, 0, 0);
    int roll = a.model(6, 0, 0, 0), crawl = a.model(2, 0, 0, 0), jump = a.model(0, -12, 0, 1);
    int runJump = a.model(8, -12, 0, 1), fall = a.model(0, 0, 0, 1), hurt = a.model(-1, 0, 0, 0);
    int slow = a.model(2, 0, 0, 0), back = a.model(-2, 0, 0, 0), swim = a.model(3, 0, 0, 0);
    int wallRun = a.model(0, -10, 0, 1), slide = a.model(0, 2, 0, 0);
    // Actions 0-3 play the same three-step hurt sequence with a backward push.
    for (int i = 0; i < 4; i++) {
      a.act(i, hurt, s(HURT, 2), s(HURT, 2), s(HURT, 2));
    }
    a.act(4, none, s(STAND, 8), s(BOB, 8));
    a.act(5, walk, s(STAND, 3), s(BOB, 3));
    a.act(6, run, s(STAND, 2), s(BOB, 2));
    a.act(7, slow, s(STAND, 3));
    a.act(8, none, s(DUCK, 8));
    a.act(9, crawl, s(DUCK, 3), s(DUCK, 3));
    a.act(10, roll, s(BALL, 2), s(BALL, 2), s(BALL, 2), s(BALL, 2));
    a.act(11, none, s(DUCK, 2));
    a.act(12, jump, s(BALL, 4), s(BALL, 4), s(BALL, 4));
    a.act(13, fall, s(BALL, 4));
    a.act(14, none, s(DUCK, 2));
    a.act(15, runJump, s(BALL, 3));
    a.act(16, fall, s(BALL, 4), s(BALL, 4));
    a.act(17, fall, s(BALL, 4));
    a.act(18, none, s(STAND, 4));
    a.act(19, none, s(DUCK, 3));
    a.act(20, fall, s(BALL, 4));
    a.act(21, none, s(HURT, 3), s(LIE, 3), s(LIE, 3));
    a.act(22, none, s(LIE, 6), s(LIE, 6));
    a.act(23, none, s(LIE, 4));
    a.act(24, none, s(HANG, 8));
    a.act(25, none, s(CLIMB, 3), s(TOP, 3));
    a.act(26, none, s(EDGE, 3), s(HANG, 3));
    a.act(27, none, s(HANG, 4));
    a.act(28, none, s(BAR, 8));
    a.act(29, swim, s(BAR, 3), s(BAR2, 3));
    a.act(30, none, s(BARHURT, 2), s(BARHURT, 2));
    a.act(31, none, s(BAR, 2), s(BARHIT, 3, hit(5, 3, 1, 0)), s(BAR, 2));
    a.act(32, wallRun, s(STAND, 3), s(BOB, 3), s(STAND, 3));
    a.act(33, slide, s(STAND, 4));
    a.act(34, none, s(STAND, 2), s(STAND, 2));
    a.act(35, none, s(STAND, 3));
    a.act(36, slow, s(PUSH, 3), s(PUSH, 3));
    a.act(37, back, s(PUSH, 3), s(PUSH, 3));
    a.act(38, none, s(PUSH, 8));
    a.act(39, none, s(PUSH, 4));
    // Only the striking step carries hit info. Here that is 5 damage, 4 knock-back and 1 hit-stop.
    a.act(40, none, s(WIND, 2), s(HIT, 3, hit(5, 4, 1, 0)), s(STAND, 3));
    a.act(41, none, s(WIND, 2), s(HIT, 3, hit(6, 4, 1, 0)), s(STAND, 3));
    a.act(42, none, s(WIND, 2), s(HIT, 3, hit(8, 6, 1, 1)), s(STAND, 4));
    a.act(43, slow, s(HIT, 3, hit(7, 6, 1, 0)), s(STAND, 3));
    a.act(44, none, s(WIND, 3), s(BIG, 4, hit(15, 8, 2, 1)), s(STAND, 4));
    a.act(45, none, s(STAND, 4));
    a.act(46, none, s(BAR, 6));
    a.act(47, none, s(BAR, 3));
    a.act(48, none, s(BAR2, 3));
    a.act(49, none, s(STAND, 4));
    a.act(50, none, s(BAR, 4));
    a.act(51, none, s(BAR2, 4));
    a.act(52, none, s(DUCK, 2), s(LOW, 3, hit(5, 3, 1, 0)), s(DUCK, 3));
    a.act(53, hurt, s(DUCK, 3));
    a.act(54, none, s(ITEM, 4), s(ITEM, 4));
    a.act(55, none, s(WIND, 3), s(BIG, 3, hit(7, 6, 1, 0)), s(BIG, 3, hit(7, 6, 1, 0)), s(STAND, 3));
    a.act(56, none, s(BOAT, 4), s(BOAT, 4));
    a.act(57, none, s(STAND, 4));
    a.act(58, none, s(BOAT, 6), s(BOAT, 6), s(BOAT, 6), s(BOAT, 6));
    a.act(59, none, s(ITEM, 4), s(STAND, 4));
    a.act(60, none, s(HIT, 3, hit(6, 4, 1, 0)), s(STAND, 3));
    a.act(61, none, s(WIND, 2), s(HIT, 3, hit(5, 4, 1, 0)), s(STAND, 3));
    a.act(62, none, s(WIND, 2), s(HIT, 3, hit(6, 4, 1, 0)), s(STAND, 3));
    a.act(63, none, s(WIND, 2), s(HIT, 3, hit(8, 6, 1, 1)), s(STAND, 4));
    a.act(64, none, s(STAND, 4));
    a.act(65, none, s(WIND, 3), s(BIG, 3, hit(9, 6, 2, 0)), s(BIG, 3, hit(9, 6, 2, 0)), s(STAND, 3));
    // A long charged move whose fourth and seventh steps each hit, with the same packed value.
    a.act(66, none, s(WIND, 7), s(BIG, 7), s(BIG, 7), s(BIG, 7, hit(12, 6, 2, 0)), s(BIG, 7), s(BIG, 7),
        s(BIG, 7, hit(12, 6, 2, 0)));
    return a;
  }

  // enemies and bosses: actions 0-27 as Monster.actionTable rows 0 and 1 use them
  static Anim enemy(int bodyModule, int bladeModule, int hurtModule, int lieModule, int shotModule, int[] body) {
    Anim a = new Anim(2);
    // h is the body height and w its half-width. box(-7, -32, 7, 0) gives h 32 and w 7, so the
    // body part is drawn at (-7, -32) and the eye at (1, -29).
    int h = -body[1], w = body[2];
    int[] eye = {2, w - 6, 3 - h};
    int STAND = a.frame(body, null, new int[] {bodyModule, -w, -h}, eye);
    int BOB = a.frame(body, null, new int[] {bodyModule, -w, 1 - h}, new int[] {2, w - 6, 4 - h});
    int WIND = a.frame(body, null, new int[] {bodyModule, -w, -h}, eye, new int[] {bladeModule, -w - 12, 8 - h});
    // For the 32-tall body the attack box is (4, -24, 33, -14), in front of the body at chest
    // height.
    int HIT = a.frame(body, box(4, 8 - h, w + 26, 18 - h), new int[] {bodyModule, -w, -h}, eye,
        new int[] {bladeModule, w, 12 - h});
    int HURT = a.frame(body, null, new int[] {hurtModule, -w, -h});
    // h / 2 truncates, so the lying box is h wide and 10 tall.
    int LIE = a.frame(box(-h / 2, -10, h / 2, 0), null, new int[] {lieModule, -h / 2, -10});
    int SHOT = a.frame(box(-4, -8, 4, 0), box(-4, -8, 4, 0), new int[] {shotModule, -4, -8});
    int none = a.model(0, 0, 0, 0), walk = a.model(2, 0, 0, 0), back = a.model(-2, 0, 0, 0);
    int fall = a.model(0, 0, 0, 1), shot = a.model(4, 0, 0, 0);
    // strike packs to 8 << 12 | 3 << 8 | 1 << 4 = 33552.
    int strike = hit(8, 3, 1, 0);
    for (int i = 0; i < 4; i++) {
      a.act(i, back, s(HURT, 3), s(HURT, 3));
    }
    a.act(4, none, s(STAND, 6), s(BOB, 6));
    a.act(5, walk, s(STAND, 4), s(BOB, 4));
    a.act(6, none, s(STAND, 3));
    a.act(7, back, s(STAND, 3), s(BOB, 3));
    // These seven ids share one wind-up and strike sequence. Id 10 between them is a plain stand.
    for (int i : new int[] {8, 9, 11, 12, 13, 14, 15}) {
      a.act(i, none, s(WIND, 7), s(HIT, 3, strike), s(STAND, 3));
    }
    a.act(10, none, s(STAND, 5));
    a.act(16, none, s(STAND, 5), s(HURT, 3), s(LIE, 6));
    a.act(17, none, s(HURT, 3), s(LIE, 5), s(LIE, 5));
    a.act(18, none, s(HURT, 3), s(LIE, 5), s(LIE, 5));
    a.act(19, fall, s(STAND, 4));
    a.act(20, none, s(STAND, 5));
    a.act(21, fall, s(STAND, 4));
    a.act(22, shot, s(SHOT, 2, strike), s(SHOT, 2, strike));
    for (int i = 23; i < 28; i++) {
      a.act(i, none, s(STAND, 4));
    }
    return a;
  }

  // script figures: the trigger/director (14 actions) and the walking stranger
  static Anim figure(int module, int count) {
    // The loop is inclusive, so figure(21, 13) makes 14 identical actions and figure(20, 5) makes
    // 6. Every action alternates the two frames, one pixel apart, five ticks each.
    Anim a = new Anim(3);
    int f = a.frame(box(-6, -30, 6, 0), null, new int[] {module, -6, -30});
    int g = a.frame(box(-6, -30, 6, 0), null, new int[] {module, -6, -29});
    int none = a.model(0, 0, 0, 0);
    for (int i = 0; i <= count; i++) {
      a.act(i, none, s(f, 5), s(g, 5));
    }
    return a;
  }

  static Anim boxAnim() {
    Anim a = new Anim(3);
    int f = a.frame(box(-12, -24, 12, 0), null, new int[] {0, -12, -24});
    int none = a.model(0, 0, 0, 0), fall = a.model(0, 0, 0, 1);
    a.act(0, none, s(f, 8));
    a.act(1, none, s(f, 8));
    // Only action 2 uses the falling model (ay 1).
    a.act(2, fall, s(f, 8));
    a.act(3, none, s(f, 4));
    return a;
  }

  // class 12 pickups: even actions lie there (0 heal 50, 2 heal 10, 4 full, 12 charge), odd ones vanish
  static Anim pickups() {
    // Variant i uses modules[i]. Action 2i bobs in place between two frames two pixels apart;
    // action 2i+1 rises at vy -2. For example i = 1 draws module 6 for actions 2 and 3.
    Anim a = new Anim(3);
    int none = a.model(0, 0, 0, 0), rise = a.model(0, -2, 0, 0);
    int[] modules = {5, 6, 7, 5, 5, 5, 8};
    for (int i = 0; i < 7; i++) {
      int m = modules[i];
      int f = a.frame(box(-6, -12, 6, 0), null, new int[] {m, -5, -11});
      int g = a.frame(box(-6, -12, 6, 0), null, new int[] {m, -5, -13});
      a.act(2 * i, none, s(f, 6), s(g, 6));
      a.act(2 * i + 1, rise, s(g, 3), s(g, 3));
    }
    return a;
  }

  // class 13: 9 checkpoint, 10 exit door, 13 the exit's banner at the screen centre
  static Anim doors() {
    Anim a = new Anim(3);
    int flag = a.frame(box(-4, -24, 4, 0), null, new int[] {10, -4, -24});
    int door = a.frame(box(-12, -40, 12, 0), null, new int[] {9, -12, -40});
    int banner = a.frame(box(-60, -12, 60, 12), null, new int[] {22, -60, -12});
    int none = a.model(0, 0, 0, 0);
    // Ids 0-13 all get a door, except 9, which gets the flag. Action 13 is then replaced below.
    for (int i = 0; i <= 13; i++) {
      a.act(i, none, s(i == 9 ? flag : door, 6));
    }
    a.act(13, none, s(banner, 6), s(banner, 6), s(banner, 6));
    return a;
  }

  // class 22: 0 a rope segment (its body box height is the segment), 1 the anchor
  static Anim rope() {
    Anim a = new Anim(3);
    int none = a.model(0, 0, 0, 0);
    // A segment's body box is 8 pixels tall, drawn with the 2x8 module 15.
    a.act(0, none, s(a.frame(box(-1, 0, 1, 8), null, new int[] {15, -1, 0}), 8));
    a.act(1, none, s(a.frame(box(-3, -3, 3, 3), null, new int[] {16, -3, -3}), 8));
    return a;
  }

  static Anim breakable() {
    Anim a = new Anim(3);
    int[] body = box(-8, -20, 8, 0);
    int pot = a.frame(body, null, new int[] {11, -8, -20});
    int bits = a.frame(body, null, new int[] {12, -8, -6}, new int[] {12, 2, -8}, new int[] {12, -3, -14});
    int none = a.model(0, 0, 0, 0);
    a.act(0, none, s(pot, 8));
    // Action 1 shows the whole pot for 2 ticks, then its scattered bits for 6.
    a.act(1, none, s(pot, 2), s(bits, 3), s(bits, 3));
    return a;
  }

  // class 9/10: 0 stands, 5 takes a hit, 1 breaks, 2 lies broken
  static Anim block() {
    Anim a = new Anim(3);
    int[] body = box(-10, -40, 10, 0);
    int whole = a.frame(body, null, new int[] {13, -10, -40});
    int cracked = a.frame(body, null, new int[] {14, -10, -40});
    int bits = a.frame(body, null, new int[] {12, -9, -6}, new int[] {12, 3, -6}, new int[] {12, -3, -12});
    int none = a.model(0, 0, 0, 0);
    // Actions 3 and 4 repeat the standing frame of action 0.
    a.act(0, none, s(whole, 8));
    a.act(1, none, s(cracked, 3), s(bits, 3));
    a.act(2, none, s(bits, 8));
    a.act(3, none, s(whole, 8));
    a.act(4, none, s(whole, 8));
    a.act(5, none, s(cracked, 2), s(whole, 2));
    return a;
  }

  // class 7 pressure plate: 0 up, 1 and 2 pressed
  static Anim plate() {
    Anim a = new Anim(3);
    int up = a.frame(box(-12, -4, 12, 0), null, new int[] {1, -12, -4});
    int down = a.frame(box(-12, -2, 12, 0), null, new int[] {1, -12, -2});
    int none = a.model(0, 0, 0, 0);
    a.act(0, none, s(up, 8));
    a.act(1, none, s(down, 8));
    a.act(2, none, s(down, 8));
    return a;
  }

  // class 8 switch: 0 off, 1 and 2 on
  static Anim lever() {
    Anim a = new Anim(3);
    int off = a.frame(box(-4, -16, 4, 0), null, new int[] {2, -4, -16});
    int on = a.frame(box(-4, -16, 4, 0), null, new int[] {3, -4, -16});
    int none = a.model(0, 0, 0, 0);
    a.act(0, none, s(off, 8));
    a.act(1, none, s(on, 8));
    a.act(2, none, s(on, 8));
    return a;
  }

  // class 27 gate, set going by its plate or switch: 0 shut, 1 starting, 2 rising
  static Anim gate() {
    Anim a = new Anim(3);
    int f = a.frame(box(-8, -48, 8, 0), null, new int[] {4, -8, -48});
    // Only action 2 moves, rising at vy -2.
    a.act(0, a.model(0, 0, 0, 0), s(f, 8));
    a.act(1, a.model(0, 0, 0, 0), s(f, 8));
    a.act(2, a.model(0, -2, 0, 0), s(f, 8));
    return a;
  }

  static Anim ferry() {
    Anim a = new Anim(3);
    int f = a.frame(box(-24, -10, 24, 0), null, new int[] {17, -24, -10});
    int none = a.model(0, 0, 0, 0);
    // Seven identical actions (ids 0-6), all with the same still frame.
    for (int i = 0; i <= 6; i++) {
      a.act(i, none, s(f, 8));
    }
    return a;
  }

  // hazards: 0 idle, 1 striking, 2 and 3 moving right and left, all but 0 with an attack box
  static Anim hazards() {
    Anim a = new Anim(3);
    int[] body = box(-10, -8, 10, 0);
    int idle = a.frame(body, null, new int[] {18, -10, -8});
    // The live frame's attack box equals its body box, so it hurts anything touching it. The idle
    // frame has none.
    int live = a.frame(body, box(-10, -8, 10, 0), new int[] {19, -10, -8});
    a.act(0, a.model(0, 0, 0, 0), s(idle, 8));
    a.act(1, a.model(0, 0, 0, 0), s(live, 4), s(live, 4), s(live, 4));
    a.act(2, a.model(1, 0, 0, 0), s(live, 8));
    a.act(3, a.model(-1, 0, 0, 0), s(live, 8));
    return a;
  }

  // ---------------------------------------------------------------- levels

  // an actor record: class, state flags, action, position, region box, then parameters p0...
  static short[] rec(int cls, int flags, int action, int x, int y, int[] region, int... params) {
    // The record has at least 33 shorts: 15 fixed slots plus a parameter area padded to 18. r[5]
    // starts at -1 and is the parent link that level 1 sets on one record. Slots 1, 3, 4, 6 and 14
    // stay zero.
    short[] r = new short[15 + Math.max(params.length, 18)];
    r[0] = (short) cls;
    r[2] = (short) flags;
    r[5] = -1;
    r[7] = (short) action;
    r[8] = (short) x;
    r[9] = (short) y;
    for (int i = 0; i < 4; i++) {
      r[10 + i] = (short) region[i];
    }
    for (int i = 0; i < params.length; i++) {
      r[15 + i] = (short) params[i];
    }
    return r;
  }

  /**
   * An all-zero region box.
   */
  static final int[] NONE = new int[4];

  // the box of tiles c0..c1 x r0..r1
  static int[] tiles(int c0, int r0, int c1, int r1) {
    // Right and bottom extend one tile past c1 and r1, so tiles(37, 14, 39, 17) is {592, 224, 640,
    // 288}.
    return new int[] {c0 * 16, r0 * 16, c1 * 16 + 16, r1 * 16 + 16};
  }

  static int[] around(int x, int y) {
    // A 32-wide box from 40 pixels above y to 1 below it. around(56, 287) is {40, 247, 72, 288}.
    return new int[] {x - 16, y - 40, x + 16, y + 1};
  }

  static int X(int col) {
    // The centre x of a column: X(38) = 616.
    return col * 16 + 8;
  }

  /**
   * Row 18 starts at y 288, so 287 is the lowest pixel of row 17, just above the '=' surface.
   */
  static final int GROUND = 287;

  // enemy parameters: HP, patrol range, sight, attack range, variant
  static short[] enemy(int cls, int x, int y, int hp, int variant) {
    // Parameters land from r[15] on, so hp sits in r[17], the 48 in r[18] and the variant in
    // r[32].
    return rec(cls, 0x9, 4, x, y, around(x, y), 0, 0, hp, 48, 120, 0, 30, 0, 0, 0, 0, variant);
  }

  // a script: trigger id, then per track {actor id, keys...}, a key {time, action, x, y, command bits}
  static class Script {
    /**
     * The id of the record that starts the script.
     */
    int trigger;
    /**
     * Parallel lists: the record id of each track and that track's keys.
     */
    List<Integer> actors = new ArrayList<>();
    List<int[][]> keys = new ArrayList<>();

    Script(int trigger) {
      this.trigger = trigger;
    }

    /**
     * Returns this, so tracks can be chained.
     */
    Script track(int actor, int[]... k) {
      actors.add(actor);
      keys.add(k);
      return this;
    }
  }

  static int[] key(int time, int action, int x, int y, int cmd) {
    return new int[] {time, action, x, y, cmd};
  }

  static byte[] levelBlock(List<short[]> records, List<Script> scripts) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // Each actor record is written as its length in shorts, then the shorts.
    d.writeShort(records.size());
    for (short[] r : records) {
      d.writeShort(r.length);
      for (short v : r) {
        d.writeShort(v);
      }
    }
    d.writeShort(scripts.size());
    for (Script s : scripts) {
      // Per script: trigger short and track count byte. Per track: actor short and key count. Each
      // key is 9 bytes: time short, action byte, zero byte, x and y shorts, command byte.
      d.writeShort(s.trigger);
      d.writeByte(s.actors.size());
      for (int t = 0; t < s.actors.size(); t++) {
        d.writeShort(s.actors.get(t));
        d.writeShort(s.keys.get(t).length);
        for (int[] k : s.keys.get(t)) {
          d.writeShort(k[0]);
          d.writeByte(k[1]);
          d.writeByte(0);
          d.writeShort(k[2]);
          d.writeShort(k[3]);
          d.writeByte(k[4]);
        }
      }
    }
    return b.toByteArray();
  }

  static void levels() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // Two levels follow back to back with no offsets, so level 1 can only be found by reading all
    // of level 0.
    d.writeByte(2);
    d.write(level0Actors());
    d.write(level1Actors());
    write("level.bin", b.toByteArray());
  }

  static byte[] level0Actors() throws IOException {
    // A record's index in r is the actor id that scripts and parameters refer to.
    List<short[]> r = new ArrayList<>();
    List<Script> scripts = new ArrayList<>();
    r.add(rec(0, 0x8, 4, 56, GROUND, around(56, GROUND)));
    // 1: the chemist: name 0, 11 shorts, then item, amount, price
    r.add(rec(39, 0, 0, X(7), GROUND, tiles(6, 15, 8, 17), 0, 11, 5, 2, 10, 6, 1, 20, 0, 1, 99));
    // 2, 3: the trigger and the stranger of the script
    int tx = X(38);
    r.add(rec(1, 0, 0, tx, GROUND, tiles(37, 14, 39, 17), 0, 2));
    r.add(rec(3, 0, 4, tx + 100, GROUND, NONE));
    // The trigger track ends at tick 36 with bits 2 | 8. The stranger starts at 716 facing left
    // and reaches 656 by tick 12, 5 pixels a tick. It is hidden at 30 (1 | 2) and removed at 34
    // (4).
    scripts.add(new Script(2)
        .track(2, key(0, 1, tx, GROUND, 2), key(12, 0, tx, GROUND, 2), key(24, 0, tx, GROUND, 2),
            key(36, 2, tx, GROUND, 2 | 8))
        .track(3, key(0, 4, tx + 100, GROUND, 1), key(12, 0, tx + 40, GROUND, 1), key(30, 0, tx + 40, GROUND, 3),
            key(34, 0, tx + 40, GROUND, 4)));
    // Class 13 with action 9 is a checkpoint flag; action 10 further on is the exit door.
    r.add(rec(13, 0x8, 9, X(50), GROUND, around(X(50), GROUND)));
    r.add(rec(26, 0x8, 0, X(54), GROUND, around(X(54), GROUND), 0));
    r.add(enemy(14, X(60), GROUND, 30, 0));
    // Pickup action 12 (charge) here and action 2 (heal 10) below.
    r.add(rec(12, 0x8, 12, X(64), GROUND, around(X(64), GROUND)));
    r.add(enemy(15, X(68), GROUND, 30, 1));
    r.add(rec(12, 0x8, 2, X(71), GROUND, around(X(71), GROUND)));
    r.add(rec(9, 0x9, 0, X(73), GROUND, around(X(73), GROUND), 0, 30));
    r.add(rec(39, 0, 0, X(75), GROUND, tiles(75, 15, 75, 17), -1, 2));
    r.add(rec(13, 0x8, 10, X(78), GROUND, around(X(78), GROUND)));
    return levelBlock(r, scripts);
  }

  static byte[] level1Actors() throws IOException {
    List<short[]> r = new ArrayList<>();
    List<Script> scripts = new ArrayList<>();
    r.add(rec(0, 0x8, 4, 56, GROUND, around(56, GROUND)));
    // 1 box on the ledge, pressing plate 2 and falling on enemy 3; plate 2 sets gate 4 going
    r.add(rec(2, 0x8, 0, X(12), 239, tiles(8, 12, 16, 17), 2, 3));
    r.add(rec(7, 0x8, 0, X(15), GROUND, tiles(13, 14, 17, 17), 4));
    short[] crushed = enemy(16, X(15), GROUND, 40, 0);
    // Clears the enemy's r[18], set to 48 by enemy().
    crushed[18] = 0;
    r.add(crushed);
    r.add(rec(27, 0x8, 0, X(19), GROUND, around(X(19), GROUND)));
    // 5 switch, setting gate 6 going
    r.add(rec(8, 0x8, 0, X(23), GROUND, tiles(22, 15, 24, 17), 6));
    r.add(rec(27, 0x8, 0, X(27), GROUND, around(X(27), GROUND)));
    // 7 rope over the dip: anchor, region as long as the rope
    r.add(rec(22, 0x8, 0, X(33), 184, new int[] {X(33) - 10, 184, X(33) + 10, 240}, 1));
    // 8 bars, 9 water
    r.add(rec(4, 0, 0, X(43), 220, new int[] {X(38), 208, X(47), 222}));
    // x 816-912 is columns 51-56, under the 'S' cells above the pool.
    r.add(rec(4, 0, 3, X(53), GROUND, new int[] {816, 287, 912, 300}));
    // 10-12 hazards: guard, patrol, striker (period, damage), a jump apart
    r.add(rec(25, 0x8, 1, X(62), GROUND, around(X(62), GROUND), 0, 10));
    r.add(rec(24, 0x8, 2, X(70), GROUND, around(X(70), GROUND), 40, 10));
    r.add(rec(23, 0x8, 0, X(80), GROUND, around(X(80), GROUND), 30, 10));
    // 13 spawner with enemies 14-16 (hidden, region only through their link), well past the hazards
    r.add(rec(6, 0, 2, X(94), GROUND, tiles(92, 12, 96, 17), 0, 1, 20, 14, 15, 16));
    for (int i = 0; i < 3; i++) {
      short[] e = enemy(14, X(93 + i), GROUND, 20, i % 2);
      // Clearing the flags and the region hides these enemies until the spawner brings them in. i
      // % 2 alternates their variant 0, 1, 0.
      e[2] = 0;
      e[10] = e[11] = e[12] = e[13] = 0;
      r.add(e);
    }
    // 17 ferry with destination 18 and the dock trigger 19 (script 11), well past the spawner's fight
    r.add(rec(5, 0x8, 2, X(112), GROUND, tiles(110, 15, 114, 17), 1, 0, 0, -1, -1, -1, 18, 0));
    r.add(rec(28, 0, 0, X(119), GROUND, tiles(108, 15, 120, 17)));
    r.add(rec(1, 0, 0, X(111), GROUND, tiles(110, 15, 112, 17), 2, 99));
    // Eleven empty scripts with trigger -1 put the dock script at position 11 of the list.
    for (int i = 0; i < 11; i++) {
      scripts.add(new Script(-1));
    }
    // The single track plays action 1 from tick 0, then at tick 40 switches to action 2 with hide
    // and track-end bits.
    scripts.add(new Script(19).track(19, key(0, 1, X(111), GROUND, 2), key(40, 2, X(111), GROUND, 2 | 8)));
    // 20 arena for 21, the boss; 22 heal; 23 exit
    r.add(rec(11, 0, 0, 2040, 192, tiles(120, 10, 134, 17), 1, 1, 0, 0, 1, 21, -1, -1, -1));
    short[] boss = rec(17, 0x9, 4, X(130), GROUND, around(X(130), GROUND), 0, 0, 120, 64, 160, 0, 34, 0, 0, 0, 0, 0);
    r.add(boss);
    r.add(rec(12, 0x8, 4, X(122), GROUND, around(X(122), GROUND)));
    r.add(rec(13, 0x8, 10, X(138), GROUND, around(X(138), GROUND)));
    // 24 a hazard past the arena, before the exit, that goes with the boss (its parent record)
    short[] child = rec(23, 0x8, 0, X(136), GROUND, around(X(136), GROUND), 45, 10);
    // Links the hazard to record 21, the boss added above.
    child[5] = 21;
    r.add(child);
    // 25 a checkpoint after the pool
    r.add(rec(13, 0x8, 9, X(59), GROUND, around(X(59), GROUND)));
    return levelBlock(r, scripts);
  }

  // ---------------------------------------------------------------- music

  // one note, the smallest valid MIDI file
  static byte[] midi(int note) {
    // A fixed byte sequence with the note value placed in two positions, so the eight tracks
    // differ only in that value.
    return new byte[] {0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 0x4D, 0x54, 0x72, 0x6B, 0, 0, 0,
      12, 0, (byte) 0x90, (byte) note, 0x40, 0x60, (byte) 0x80, (byte) note, 0x40, 0, (byte) 0xFF, 0x2F, 0};
  }
}
