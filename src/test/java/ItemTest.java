import static org.junit.Assert.*;

import org.junit.Test;

public class ItemTest extends GameHarness {

  // pixels in the box whose colour passes: bright = white text, red = highlighted row
  static int count(int x0, int y0, int x1, int y1, boolean red) {
    int[] px = new int[(x1 - x0) * (y1 - y0)];
    frame.getRGB(px, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
    int n = 0;
    for (int p : px) {
      int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
      // Red needs r > 160 with g and b < 96; bright needs all three channels > 160.
      n += (red ? r > 160 && g < 96 && b < 96 : r > 160 && g > 160 && b > 160) ? 1 : 0;
    }
    return n;
  }

  static int rowRed(int row) {
    // Row n covers pixels n * fontHeight up to (n + 1) * fontHeight.
    return count(0, row * Layout.fontHeight, 240, (row + 1) * Layout.fontHeight, true);
  }

  // walks into the giver until the item screen opens
  static void openGiver() {
    press(RIGHT);
    for (int i = 0; i < 40 && GameConfig.gameMode != GameConfig.MODE_ITEM; i++) {
      frames(1);
    }
    release(RIGHT);
    assertEquals(GameConfig.MODE_ITEM, GameConfig.gameMode);
  }

  // giver shows its name, then its rows; Down + Fire adds the chosen row and play resumes; it opens only once
  @Test
  public void giverAddsChosenRowOnce() throws Exception {
    newGame();
    // The count of item 6 is read before opening so the +1 can be checked.
    short blue = ItemScreen.itemCounts[6];
    openGiver();
    assertEquals("药铺掌柜", ItemScreen.currentName);
    frames(1);
    // The name shows in x 60 to 179, y 140 to 169 on the first frame and is gone 44 frames later.
    assertTrue(count(60, 140, 180, 170, false) > 10);
    frames(44);
    assertEquals(0, count(60, 140, 180, 170, false));
    assertEquals(3, ItemScreen.itemList.size());
    assertTrue(rowRed(0) > 0);
    tap(DOWN);
    assertEquals(0, rowRed(0));
    assertTrue(rowRed(1) > 0);
    tap(FIRE);
    assertEquals(blue + 1, ItemScreen.itemCounts[6]);
    frames(1);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
    // Walking 40 more frames without returning to MODE_ITEM shows the giver does not open again.
    hold(RIGHT, 40);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
    assertTrue(x(player()) > 144);
  }

  // the back key closes the item screen without adding anything
  @Test
  public void backKeyClosesWithoutAdding() throws Exception {
    newGame();
    openGiver();
    frames(45);
    // The counts are cloned, because the array itself may be updated in place.
    short[] before = ItemScreen.itemCounts.clone();
    tap(RSK);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
    assertArrayEquals(before, ItemScreen.itemCounts);
  }

  // a locked item (row 2, 重生勋章) is not added
  @Test
  public void lockedItemIsNotAdded() throws Exception {
    newGame();
    openGiver();
    frames(45);
    short[] before = ItemScreen.itemCounts.clone();
    tap(DOWN);
    tap(DOWN);
    assertTrue(rowRed(2) > 0);
    tap(FIRE);
    frames(1);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
    assertArrayEquals(before, ItemScreen.itemCounts);
  }

  // with 5 rows the cursor pages: Down 4 times reaches row 4 on the second page, Fire adds that row
  @Test
  public void cursorPagesPastFourRows() throws Exception {
    newGame();
    ItemScreen.data = new ItemScreen();
    ItemScreen.data.hitBox[1] = -1;
    // slotCount 17 is 2 + 3 x 5: five rows of {item, amount, 10} from index 2. Rows 0 to 3 give 1
    // of item 6; row 4 gives 3 of item 5.
    ItemScreen.data.slotCount = 17;
    for (int r = 0; r < 5; r++) {
      ItemScreen.data.hitBox[2 + 3 * r] = (short) (r < 4 ? 6 : 5);
      ItemScreen.data.hitBox[3 + 3 * r] = (short) (r < 4 ? 1 : 3);
      ItemScreen.data.hitBox[4 + 3 * r] = 10;
    }
    // A null name makes the list open without the name phase.
    ItemScreen.currentName = null;
    ItemScreen.buildItemList();
    GameConfig.changeState(GameConfig.MODE_ITEM);
    MenuScreen.push(103);
    frames(1);
    short red = ItemScreen.itemCounts[5], blue = ItemScreen.itemCounts[6];
    for (int i = 0; i < 4; i++) {
      tap(DOWN);
    }
    assertTrue(rowRed(4) > 0);
    assertEquals(0, rowRed(0));
    tap(FIRE);
    // Row 4 adds 3 to item 5 and nothing to item 6.
    assertEquals(red + 3, ItemScreen.itemCounts[5]);
    assertEquals(blue, ItemScreen.itemCounts[6]);
  }

  // the unnamed giver, given a row and met after the named one, opens straight on its row
  @Test
  public void unnamedGiverAfterNamedOneShowsNoName() throws Exception {
    newGame();
    openGiver();
    frames(45);
    tap(RSK);
    int r = GameConfig.recordOffsets[11];
    // These fields give record 11 one row.
    GameConfig.recordData[r + 16] = 5;
    GameConfig.recordData[r + 17] = 5;
    GameConfig.recordData[r + 18] = 1;
    put(1208, 287);
    assertEquals(GameConfig.MODE_ITEM, GameConfig.gameMode);
    assertEquals(1, ItemScreen.itemList.size());
    assertNull(ItemScreen.currentName);
  }

  // a giver with an empty list shows 没有药品可使用！ at the top-left; the back key returns to play
  @Test
  public void emptyListShowsNotice() throws Exception {
    newGame();
    put(1208, 287);
    assertEquals(GameConfig.MODE_ITEM, GameConfig.gameMode);
    assertEquals(0, ItemScreen.itemList.size());
    // The notice must put over 10 bright pixels in x 0 to 119, y 0 to 19.
    assertTrue(count(0, 0, 120, 20, false) > 10);
    tap(RSK);
    assertEquals(GameConfig.MODE_PLAY, GameConfig.gameMode);
  }
}
