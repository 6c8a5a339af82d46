/*
 * Runs a stack of menu screens, each identified by an int id (0, 1, 3 and 103 are handled), and
 * holds the UI sprite data they draw. The static initializer loads sprite tables and images from
 * two bundled resources, indexes frames, and sets up three cursor arrays. push adds a menu or
 * rewinds to it and runs its setup in runScroll. dispatchActive feeds input to the top menu only,
 * while drawStack paints every stacked menu from bottom to top, so lower menus show beneath the
 * top one. Handlers pop themselves and may push a follow-up menu.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {

   private static int[] scrollY = new int[5];
   private static int[] scrollX = new int[5]; 
   private static final int[] pad = new int[5];
   public static Image[] images = new Image[15];
   /**
    * Rows loaded from uidata_n73.bin. Entry 0 is an index into images, and a negative value marks
    * a row that buildFrameIndex turns into a rectangle. Entries 1 to 4 are a source region, and an
    * optional entry 5 is a transform.
    */
   public static short[][] subImages;
   /**
    * Indexed [group][state][index]; each innermost array is a run of triples: sub-image id, x
    * offset, y offset from a rectangle's centre.
    */
   public static short[][][][] frames;
   /**
    * Paged cursor for the item menu, laid out by initCursor: [0] row on page, [1] page, [2] page
    * count, [3] rows per page, [4] rows on the last page, [5] and [6] extra values.
    */
   private static byte[] cursorState;
   private static String[][] itemRows;
   private static final String[] mainItems;
   /**
    * Rectangles here keep x, y, w, h at indices 1 to 4; this one covers the whole 240x320 screen.
    */
   private static final int[] clipRect = { 0, 0, 0, 240, 320 };
   public static int[] layoutRects;
   private static String[] menuTitles = new String[4];
   /**
    * Menu ids from bottom to top; stackTop indexes the top and is -1 when empty. Holds at most 15
    * menus.
    */
   private static int[] stack = new int[15];
   private static int stackTop = -1;
   private static int pendingMenu = -1;
   private static int activeMenu = -1;
   private static int prevMenu = -1;
   private static final int rowStride = 3 * Layout.rowHeight;
   /**
    * Set when main-menu entry 4 is chosen; while set, updateExit only waits for mask 20480 or mask
    * 8192.
    */
   private static boolean exitConfirm;
   private static final String[] placeholders = { "xx", "yy" };
   private static String[][] columnHeaders;
   /**
    * Vertical offset shared by the help and credits texts; drawWrapped adds it to each line's y.
    */
   private static int scrollPos;
   private static int[] scrollDelay = new int[5];
   private static byte[] menuState;
   /**
    * Main-menu cursor in readDirection layout: [0] index, [1] entry count, [2] which key pair
    * moves it (0 uses masks 4 and 8, 1 uses masks 1 and 2).
    */
   private static byte[] exitState;

   static {
      for (int i = stack.length - 1; i >= 0; i--) {
         stack[i] = -1;
      }
      // Both loads must come before buildFrameIndex, which reads subImages and frames.
      loadUiData();
      loadPicData();
      buildFrameIndex();
      columnHeaders = new String[][] { { "名称", "价格", "数量" },
            { "名称", "熟练度", "消耗MP" } };
      menuState = new byte[3];
      resetCursor(menuState, placeholders.length, 0);
      mainItems = new String[] { "新游戏", "继续", "帮助", "关于", "退出" };
      exitState = new byte[3];
      resetCursor(exitState, mainItems.length, 0);
      layoutRects = new int[] { -1, 20, 20, 200, 280 };
      cursorState = new byte[7];
      // The item cursor starts with zero items, giving 0 pages; runScroll rebuilds it whenever
      // menu 103 is pushed.
      initCursor(cursorState, 0, 4, (byte) -1, (byte) 3);
   }

   /**
    * Routes one frame of input to menuId's handler; ids without a handler, including -1, do
    * nothing.
    */
   private static void dispatch(int menuId) {
      switch (menuId) {
      case -1:
      default:
         break;
      case 0:
         updateExit();
         break;
      case 1:
         updateHelp();
         break;
      case 3:
         updateAbout();
         break;
      case 103:
         selectItem();
         break;
      }

   }
   /**
    * Steps a paged cursor. Mask 2 advances within a page, wrapping to the next page and from the
    * last page back to the first. Mask 1 goes back, landing on the last row of the previous page
    * or, from page 0, on the last row of the last page. Returns -1 or -2 for masks 20480 or 8192,
    * but those are checked only when neither movement key is pressed; otherwise it returns 0. With
    * no pages, movement keys return 0 without moving.
    */
   private static int moveCursor(byte[] s) {
      if (KeyInput.isPressed(2)) {
         if (s[2] <= 0) {
            return 0;
         }

         s[0] = (byte)(s[0] + 1);
         // wrapIndex gives the current page's row count; for example, 6 items at 4 per page: on
         // page 1 (2 rows), row 1 + 1 = 2 exceeds 1, so the cursor moves to row 0 of page 0.
         if (s[0] > wrapIndex(s) - 1) {
            s[0] = 0;
            s[1] = (byte)(s[1] + 1);
            if (s[1] > s[2] - 1) {
               s[1] = 0;
            }
         }
      } else if (KeyInput.isPressed(1)) {
         if (s[2] <= 0) {
            return 0;
         }

         s[0] = (byte)(s[0] - 1);
         if (s[0] < 0) {
            s[1] = (byte)(s[1] - 1);
            if (s[1] < 0) {
               s[1] = (byte)(s[2] - 1);
               s[0] = (byte)(s[4] - 1);
            } else {
               s[0] = (byte)(s[3] - 1);
            }
         }
      } else {
         if (KeyInput.isPressed(20480)) {
            return -1;
         }

         if (KeyInput.isPressed(8192)) {
            return -2;
         }
      }

      return 0;
   }
public static void dispatchActive() {
		dispatch(activeMenu);
	}

	// the main menu entry chosen once the menus are all closed, else -1
	public static int mainChoice() {
		return activeMenu < 0 ? exitState[0] : -1;
	}

	/**
	 * Moves a wrapping single-list cursor and reports action keys; unlike moveCursor, the action
	 * checks run even when a movement key was pressed in the same frame.
	 */
	private static int readDirection(byte[] s) {
		int result = 0;
		if (s[2] == 0 && KeyInput.isPressed(4) || s[2] == 1
				&& KeyInput.isPressed(1)) {
			// Decrements first, then wraps below 0 to count - 1; with 5 entries, 0 becomes 4.
			s[0] = (byte) --s[0] < 0 ? (byte) (s[1] - 1) : s[0];
		}
		if (s[2] == 0 && KeyInput.isPressed(8) || s[2] == 1
				&& KeyInput.isPressed(2)) {
			// Wraps past the last entry back to 0; with 5 entries, 4 becomes 0.
			s[0] = (byte) ++s[0] > s[1] - 1 ? (byte) 0 : s[0];
		}
		if (KeyInput.isPressed(20480)) {
			result = -1;
		} else if (KeyInput.isPressed(8192)) {
			result = -2;
		}
		return result;
	}

	/**
	 * A result of -2 closes the item menu and puts the game back in play mode. A result of -1
	 * credits the selected row's item index (column 3) with its first value (column 1) through
	 * addItem, then closes the menu without changing mode.
	 */
	private static final void selectItem() {
		switch (moveCursor(cursorState)) {
			case -2:
				pop();
				GameConfig.changeState(GameConfig.MODE_PLAY);
				break;
			case -1:
				if (itemRows.length > 0) {
					// Flattens page and row into an itemRows index.
					byte sel = cursorIndex(cursorState);
					ItemScreen.addItem(Integer.parseInt(itemRows[sel][3]), Integer.parseInt(itemRows[sel][1]));
				}
				pop();
				break;
		}
	}

	/**
	 * While confirming, mask 20480 pops and exits the game and mask 8192 cancels. Otherwise, a -1
	 * from readDirection acts on the entry: 0 and 1 just pop, 2 and 3 replace this menu with menu
	 * 1 or 3, and 4 arms the confirmation. A -2 result is ignored.
	 */
	private static final void updateExit() {
		if (exitConfirm) {
			if (KeyInput.isPressed(20480)) {
				pop();
				GameConfig.exitGame();
			} else if (KeyInput.isPressed(8192)) {
				exitConfirm = false;
			}
			return;
		}
		switch (MenuScreen.readDirection(exitState)) {
			case -1:
				switch (exitState[0]) {
					case 0:
					case 1:
						pop();
						break;
					case 2:
						pop();
						MenuScreen.push(1);
						break;
					case 3:
						pop();
						MenuScreen.push(3);
						break;
					case 4:
						exitConfirm = true;
						break;
				}
				break;
		}
	}

	/**
	 * Mask 8192 closes the help page and opens menu 0 in its place.
	 */
	private static final void updateHelp() {
		if (KeyInput.isPressed(8192)) {
			pop();
			MenuScreen.push(0);
		}
	}

	/**
	 * Same return path as the help page: mask 8192 swaps back to menu 0.
	 */
	private static final void updateAbout() {
		if (KeyInput.isPressed(8192)) {
			pop();
			MenuScreen.push(0);
		}
	}

	/**
	 * Splits text into lines on '&' or when the summed char width passes rect[3], and draws each
	 * line clipped to rect. Lines go on successive rows of fontHeight + 2 starting at rect[2],
	 * shifted by yOffset. Returns the y just below the last line, not counting yOffset, or 0 if
	 * nothing is drawn.
	 */
	public static final int drawWrapped(Graphics g, String text, int yOffset,
			int[] rect, int anchor) {
		int anchorValue = 38; // '&' 表示换行
		String currentLine = null;
		int currentWidth = 0;
		int lineX = rect[1];
		int lineY = rect[2];
		int maxWidth = rect[3];
		int lineHeight = 0;
		int lineEnd = 0;
		int maxHeight = rect[4];
		int lineSpacing = 2;
		int lineStart = 0;
		int sectionEnd = 0;
		for (int i = 0; i < text.length(); i++) {
			currentWidth += g.getFont().charWidth(text.charAt(i));
			if (text.charAt(i) == anchorValue) {
				lineStart = lineEnd;
				// The '&' itself is left out of the line, and the next line starts after it.
				currentLine = text.substring(lineStart, i - 1 + 1);
				lineEnd = i + 1;
				lineStart = lineEnd = i + 1;
				currentWidth = 0;
			} else if (currentWidth > maxWidth) {
				lineStart = lineEnd;
				// Backs up one char so the overflowing char starts the next line; the loop's i++
				// revisits it with the width reset to 0.
				i--;
				currentLine = text.substring(lineStart, i + 1);
				currentWidth = 0;
				lineEnd = i + 1;
				lineStart = i + 1;
			} else if (i == text.length() - 1) {
				lineStart = lineEnd;
				currentLine = text.substring(lineStart, i + 1);
				currentWidth = 0;
			}
			if (currentLine != null) {
				g.setClip(rect[1], rect[2], rect[3], rect[4]);

				int[] s = new int[5];
				s[0] = -1;
				s[1] = lineX;
				s[2] = lineY;
				s[3] = rect[3];
				// Each line gets its own row rect so layoutRect can place it by anchor; anchor 65
				// (HCENTER | BASELINE) centres it horizontally and adds Layout.centerOffset to the
				// row's middle.
				s[4] = Layout.fontHeight + lineSpacing;
				int[] pos = layoutRect(s, anchor);
				g.drawString(currentLine, pos[0], pos[1] + yOffset, anchor);
				lineY += Layout.fontHeight + lineSpacing;
				lineHeight = lineY;
				currentLine = null;
				// Restores the full-screen clip for later drawing.
				g.setClip(0, 0, 240, 320);
			}
		}
		return lineHeight;
	}

	private static final void drawHelp(Graphics g) {
		g.setColor(16777215);
		// Each call scrolls the text up 3 pixels. With layoutRects {-1, 20, 20, 200, 280},
		// scrolling starts at offset 280, so the first line sits at y 300, the bottom edge of the
		// clip.
		int endY = drawWrapped(g,
				"　　　主菜单操作&方向键：移动选项&左软键：确定&右软键：返回&　　　战斗菜单操作&方向键：移动选项&左软键：确定&右软键：返回&0键查看怪物血和名称&#键关闭打开快捷面板与小地图&　　　游戏操作&2,4,6,8键及方向键：&四方向移动&5键及中间键：攻击和对话&1、3、7、9、*键快捷补药及施放技能&左软键：游戏菜单&右软键：游戏帮助&",
				scrollPos -= 3, layoutRects, 20);
		// Restarts once the bottom of the whole block has scrolled above y 0.
		if (-scrollPos > endY) {
			scrollPos = layoutRects[4];
		}
	}

	/**
	 * Draws one row per item at fontHeight spacing from the top: column 0 left-aligned at x 0,
	 * column 1 centred at 120, column 2 right-aligned at 240. The cursor's row is red and every
	 * other row white, and all rows are drawn whatever the page.
	 */
	private static final void drawItems(Graphics g) {
		for (int s = itemRows.length, t = 0; t < s; t++) {
			if (t == cursorIndex(cursorState)) {
				g.setColor(16711680);
			} else {
				g.setColor(16777215);
			}
			g.drawString(itemRows[t][0], 0, t * Layout.fontHeight, 20);
			g.drawString(itemRows[t][2], 240, t * Layout.fontHeight, 24);
			g.drawString(itemRows[t][1], 120, t * Layout.fontHeight, 17);
		}
		if (itemRows.length == 0) {
			g.setColor(16777215);
			g.drawString("没有药品可使用！", 0, 0, 20);
		}
	}

	/**
	 * Centres image 9 on screen, shows the selected main-menu label near the bottom, and overlays
	 * the exit question while exitConfirm is set.
	 */
	private static final void drawExitPrompt(Graphics g) {
		g.drawImage(images[9], 120, 160, 3);
		g.setColor(16777215);
		g.drawString(mainItems[exitState[0]], 120, 307, 33);
		if (exitConfirm) {
			g.setColor(16777215);
			g.drawString("退出游戏吗？", 120, 160, 65);
		}
	}

	private static final void drawCredits(Graphics g) {
		g.setColor(16777215);
		// Scrolls like the help text but centres each line with anchor 65.
		int endY = drawWrapped(g,
				"示例工作室&www.studio.example&000-00000000&help@studio.example&制作人员&策划：张三&程序：李四　王五　赵六&美术：孙七&测试：周八",
				scrollPos -= 3, layoutRects, 65);
		if (-scrollPos > endY) {
			scrollPos = layoutRects[4];
		}
	}

	/**
	 * Drops the top menu and re-reads activeMenu and prevMenu from the stack; popping an empty
	 * stack leaves stackTop at -1 and activeMenu at -1.
	 */
	private static void pop() {
		stackTop--;
		if (stackTop >= 0) {
			activeMenu = stack[stackTop];
			if (stackTop > 0) {
				prevMenu = stack[stackTop - 1];
			} else {
				prevMenu = -1;
			}
		} else {
			activeMenu = -1;
			if (stackTop < -1) {
				stackTop = -1;
			}
		}
	}

	/**
	 * Per-menu setup on push. Help and credits restart scrolling at layoutRects[4]. Menu 103
	 * copies ItemScreen.itemList into itemRows and rebuilds the item cursor at 4 rows per page.
	 */
	private static void runScroll(int i) {
		switch (i) {
			case 0:
				noop();
				break;
			case 1:
				resetHelpScroll();
				break;
			case 3:
				resetCreditsScroll();
				break;
			case 103:
				// Each itemList element is a Vector of four strings, and copyInto needs a target
				// array at least that long.
				itemRows = new String[ItemScreen.itemList.size()][4];
				for (int r = 0; r < itemRows.length; r++) {
					((java.util.Vector) ItemScreen.itemList.elementAt(r)).copyInto(itemRows[r]);
				}
				initCursor(cursorState, itemRows.length, 4, (byte) -1, (byte) 3);
				break;
		}
	}

	/**
	 * Sets the cursor to row 0 of page 0, the page count to the ceiling of total / perPage, and
	 * stores the last page's row count. For example, 6 items give 2 pages with 2 rows last, 8
	 * items give 2 pages with 4 rows last, and 0 items give 0 pages and 0 rows. Counts are stored
	 * as bytes.
	 */
	private static void initCursor(byte[] a, int totalPerPage, int perPage, byte type, byte initialState) {
		a[0] = 0;
		a[1] = 0;
		byte byte0 = (byte) (totalPerPage / perPage);
		if (totalPerPage % perPage != 0) {
			byte0++;
		}
		a[2] = byte0;
		a[3] = (byte) perPage;
		byte0 = (byte) (totalPerPage % perPage);
		if (totalPerPage != 0 && totalPerPage % perPage == 0) {
			byte0 = a[3];
		}
		a[4] = byte0;
		a[5] = type;
		a[6] = initialState;
	}

	/**
	 * Sets up a readDirection cursor: index 0, i entries, key-pair selector j.
	 */
	private static void resetCursor(byte[] s, int i, int j) {
		s[0] = 0;
		s[1] = (byte) i;
		s[2] = (byte) j;
	}

	private static final void noop() {}

	private static final void resetCreditsScroll() {
		scrollPos = layoutRects[4];
	}

	private static final void resetHelpScroll() {
		scrollPos = layoutRects[4];
	}

	/**
	 * Draws from the bottom of the stack so the top menu is painted last.
	 */
	public static void drawStack(Graphics g) {
		for (int i = 0; i <= stackTop; i++) {
			drawState(g, stack[i]);
		}
	}

	/**
	 * Reads big-endian shorts: a row count for subImages, each row as a length then values, then
	 * frames as nested length-prefixed arrays. A read failure prints a message and stops, keeping
	 * whatever was built so far.
	 */
	public static void loadUiData() {
		try {
			DataInputStream dis = new DataInputStream("".getClass()
					.getResourceAsStream("/bin/uidata_n73.bin"));
			subImages = new short[dis.readShort()][];
			for (int i = 0; i < subImages.length; i++) {
				subImages[i] = new short[dis.readShort()];
				for (int j = 0; j < subImages[i].length; j++) {
					subImages[i][j] = dis.readShort();
				}
			}
			frames = new short[dis.readShort()][][][];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new short[dis.readShort()][][];
				for (int j = 0; j < frames[i].length; j++) {
					frames[i][j] = new short[dis.readShort()][];
					for (int k = 0; k < frames[i][j].length; k++) {
						frames[i][j][k] = new short[dis.readShort()];
						for (int m = 0; m < frames[i][j][k].length; m++) {
							frames[i][j][k][m] = dis.readShort();
						}
					}
				}
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("readDataInfo()");
		}
	}

	/**
	 * Reads a slot count, an entry count, then for each entry a slot number, a byte length and the
	 * encoded image, which is decoded into images[slot]. A single image that fails to decode is
	 * reported, and the rest still load. Slot numbers must fit both the first count and the 15
	 * entries of images.
	 */
	public static void loadPicData() {
		try {
			DataInputStream dis = new DataInputStream("".getClass()
					.getResourceAsStream("/bin/uiDia.bin"));
			byte[][] bytes = new byte[dis.readShort()][];
			int n = dis.readShort();
			for (int i = 0; i < n; i++) {
				short no = dis.readShort();
				byte[] sizeb = new byte[dis.readInt()];
				dis.readFully(sizeb);
				bytes[no] = sizeb;
				try {
					images[no] = Image.createImage(bytes[no], 0,
							bytes[no].length);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("readPicInfo()");
		}
	}

	/**
	 * If id is already on the stack, the stack is cut back to it rather than adding a duplicate;
	 * for example, stack [0, 1, 3] with push(1) becomes [0, 1]. Otherwise id goes on top. Either
	 * way runScroll reruns that menu's setup, so pushing 103 again rereads the item list.
	 */
	public static void push(int id) {
		boolean flag = false;
		for (int i = 0; i <= stackTop; i++) {
			if (stack[i] == id) {
				flag = true;
				stackTop = i;
				activeMenu = stack[stackTop];
				if (stackTop > 0) {
					prevMenu = stack[stackTop - 1];
				} else {
					prevMenu = -1;
				}
				break;
			}
		}
		if (!flag) {
			prevMenu = activeMenu;
			activeMenu = id;
			stackTop++;
			stack[stackTop] = activeMenu;
		}
		runScroll(activeMenu);
	}

	private static void drawState(Graphics g, int i) {
		switch (i) {
			case 0:
				drawExitPrompt(g);
				break;
			case 1:
				drawHelp(g);
				break;
			case 3:
				drawCredits(g);
				break;
			case 103:
				drawItems(g);
				break;
		}
	}

	/**
	 * Takes the frame's second indexed rectangle, so the frame must hold at least two. It fills
	 * that rectangle in a solid colour, lays MathUtil.fadeBars over it, then draws the frame's
	 * sprites around the screen centre.
	 */
	public static final void drawFrame(Graphics g, int frameId) {
		int[] rect = getFrame(frameId)[1];
		g.setColor(1920347);
		g.fillRect(rect[1], rect[2], rect[3], rect[4]);
		MathUtil.fadeBars(g, rect, 2338, 1589858, true);
		drawFrameById(g, frameId);
	}

	/**
	 * id packs group, state and index in bits 16-23, 8-15 and 0-7, the same keys buildFrameIndex
	 * stores. Each piece is centred on the rect's centre plus its offsets. For example, with
	 * clipRect the centre is (120, 160), so a 40x20 piece at offset (10, -5) is drawn from (110,
	 * 145). Sub-images with a negative image index are skipped together with their two offsets.
	 */
	private static void drawSprites(Graphics g, int id, int[] rect) {
		int group = id >> 16 & 255;
		int state = id >> 8 & 255;
		int index = id >> 0 & 255;
		int centerX = rect[1] + (rect[3] >> 1);
		int centerY = rect[2] + (rect[4] >> 1);
		short[] sprites = frames[group][state][index];
		for (int i = 0, s = sprites.length; i < s;) {
			int subId = sprites[i++];
			short[] sub = subImages[subId];
			if (sub[0] < 0) {
				i++;
				i++;
				continue;
			}
			short transform = sub.length <= 5 ? (short) 0 : sub[5];
			int xOff = sprites[i++];
			int yOff = sprites[i++];
			if (images[sub[0]] == null) {
				System.out.println("UI image=null! subImgID=" + subId);
				System.out.println("\tid=" + group + "  state=" + state
						+ "  frameID=" + index);
			}
			GameConfig.drawRegion(g, images[sub[0]], sub[1], sub[2], sub[3], sub[4],
					centerX + xOff - (sub[3] >> 1),
					centerY + yOff - (sub[4] >> 1), 20, transform);
		}
	}

	private static void drawFrameById(Graphics g, int id) {
		drawSprites(g, id, clipRect);
	}

	/**
	 * Turns an x, y, w, h rect and a Graphics anchor into the point drawString needs for that
	 * anchor. For example, 17 (TOP | HCENTER) gives (x + w/2, y) and 40 (BOTTOM | RIGHT) gives (x
	 * + w, y + h). Any other anchor gives (0, 0).
	 */
	private static int[] layoutRect(int[] rect, int anchor) {
		int[] result = new int[2];
		switch (anchor) {
			case 3:
				result[0] = rect[1] + (rect[3] >> 1);
				result[1] = rect[2] + (rect[4] >> 1);
				break;
			case 10:
				result[0] = rect[1] + rect[3];
				result[1] = rect[2] + (rect[4] >> 1);
				break;
			case 36:
				result[0] = rect[1];
				result[1] = rect[2] + rect[4];
				break;
			case 6:
				result[0] = rect[1];
				result[1] = rect[2] + (rect[4] >> 1);
				break;
			case 17:
				result[0] = rect[1] + (rect[3] >> 1);
				result[1] = rect[2];
				break;
			case 24:
				result[0] = rect[1] + rect[3];
				result[1] = rect[2];
				break;
			case 33:
				result[0] = rect[1] + (rect[3] >> 1);
				result[1] = rect[2] + rect[4];
				break;
			case 65:
				result[0] = rect[1] + (rect[3] >> 1);
				result[1] = rect[2] + (rect[4] >> 1) + Layout.centerOffset;
				break;
			case 20:
				result[0] = rect[1];
				result[1] = rect[2];
				break;
			case 40:
				result[0] = rect[1] + rect[3];
				result[1] = rect[2] + rect[4];
				break;
		}
		return result;
	}

	public static final int[][] getFrame(int frameId) {
		return getSubImages(frameId);
	}

	private static Hashtable subImageMap;

	/**
	 * Keys are decimal strings of the packed id; the result is null for ids with no indexed
	 * rectangles.
	 */
	private static int[][] getSubImages(int id) {
		return (int[][]) subImageMap.get(String.valueOf(id));
	}

	/**
	 * For each frame, turns every triple whose sub-image row has a negative entry 0 into an int
	 * rect {entry 0, left, top, w, h}. The offsets are measured from the screen centre (120, 160),
	 * and w and h come from entries 4 and 5 of that row. Frames with at least one such rect are
	 * stored under their packed id, and if no row is negative the map stays empty.
	 */
	private static void buildFrameIndex() {
		subImageMap = new Hashtable();
		Hashtable hashtable = new Hashtable();
		for (int i1 = 0; i1 < subImages.length; i1++) {
			if (subImages[i1][0] < 0) {
				hashtable.put(String.valueOf(i1), subImages[i1]);
			}
		}
		if (hashtable.size() == 0) {
			return;
		}
		for (int i1 = 0; i1 < frames.length; i1++) {
			for (int i2 = 0; i2 < frames[i1].length; i2++) {
				for (int i3 = 0; i3 < frames[i1][i2].length; i3++) {
					Vector vector = new Vector();
					for (int i4 = 0,
							n = frames[i1][i2][i3].length / 3 == 0 ? 1
									: frames[i1][i2][i3].length / 3; i4 < n; i4++) {
						String key = String
								.valueOf(frames[i1][i2][i3][i4 * 3]);
						if (hashtable.containsKey(key)) {
							short[] sub = (short[]) hashtable.get(key);
							short si = sub[0];
							short w = sub[4];
							short h = sub[5];
							short x = frames[i1][i2][i3][i4 * 3 + 1];
							short y = frames[i1][i2][i3][i4 * 3 + 2];
							// For example, w 40, h 20 at offset (10, -5) gives left 120 + 10 - 20
							// = 110 and top 160 - 5 - 10 = 145.
							int[] rect = { si,
									x - (w >> 1) + 240 / 2, y - (h >> 1) + 320 / 2,
									w, h };
							vector.addElement(rect);
						}
					}
					if (vector.size() != 0) {
						int[][] rects = new int[vector.size()][5];
						for (int i5 = 0, i6 = 0; i5 < rects.length; i5++, i6++) {
							rects[i5] = (int[]) vector.elementAt(i6);
						}
						subImageMap.put(String.valueOf((i1 << 16) | (i2 << 8)
								| (i3 << 0)), rects);
					}
				}
			}
		}
	}

	/**
	 * Computes page * rowsPerPage + row; page 1, row 1 at 4 per page is item 5.
	 */
	private static byte cursorIndex(byte[] s) {
		return (byte) (s[1] * s[3] + s[0]);
	}

	/**
	 * Returns the last page's row count on the last page and the full page size elsewhere.
	 */
	private static byte wrapIndex(byte[] s) {
		return s[1] == s[2] - 1 ? s[4] : s[3];
	}
}
