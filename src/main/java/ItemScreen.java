/*
 * Turns item slots from the shared data actor into a list of string rows, then runs a two-phase
 * display. First a name is shown for 40 render calls, then item menu 103 in MenuScreen.
 * buildItemList must run before render because it is what sets the phase; until then phase is -1
 * and render draws nothing. addItem changes a count only when that index's locked flag is false.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemScreen extends Actor {
    public static short[] itemCounts = new short[10];

    /**
     * Indexed like itemNames; addItem ignores indices whose entry is true, so only indices 4 to 6
     * can accumulate counts.
     */
    public static final boolean[] locked = {true,true,true,true,false,false,false,true};
    public static final String[] itemNames = { "重生勋章", "双倍经验卡片", "三倍经验卡片", "金币", "命运之刃", "红药水", "兰药水", "力量之书" };
    public static Vector itemList;
    private static int timer = 0;
    private static byte phase = -1;
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_OPEN = 1;
    public static String currentName;
    public byte slotCount;

    public static ItemScreen data;

    public void tickEvents() {}

    public void draw(Graphics g) {}

    public void initState() {}

    public static void addItem(int index, int amount) {
        if (!locked[index]) {
            itemCounts[index] += amount;
        }
    }

    public byte[][] getFrameData() {
        return null;
    }

    public static void render(Graphics g) {
        switch (phase) {
            case STATE_IDLE:
                tick();
                if (phase == STATE_IDLE) drawIdle(g);
                break;
            case STATE_OPEN:
                MenuScreen.dispatchActive();
                if (phase == STATE_OPEN) MenuScreen.drawStack(g);
                break;
        }
    }

    private static void tick() {
        // Counts render calls in the idle phase; on the 40th call the name screen gives way to
        // menu 103, and render then skips drawIdle for that call because the phase has changed.
        if (++timer >= 40) {
            phase = STATE_OPEN;
            MenuScreen.push(103);
        }
    }

    private static void drawIdle(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawString(currentName, 120, 160, Graphics.HCENTER | Graphics.BASELINE);
    }

    public static void buildItemList() {
        itemList = new Vector();
        currentName = null;
        if (data.hitBox[1] != -1) {
            currentName = GameConfig.nameTable[data.hitBox[1]];
        }
        // hitBox holds a name index at [1], then triples from [2]: item index and two values, with
        // -100 marking an empty slot. Each row becomes name, first value, second value, item
        // index, which MenuScreen reads as columns 0 to 3.
        for (int i = 2; i < data.slotCount; i += 3) {
            if (data.hitBox[i] != -100) {
                Vector slot = new Vector();
                slot.addElement(itemNames[data.hitBox[i]]);
                slot.addElement(Integer.toString(data.hitBox[i + 1]));
                slot.addElement(Integer.toString(data.hitBox[i + 2]));
                slot.addElement(Integer.toString(data.hitBox[i]));
                itemList.addElement(slot);

                // Phase is set only when at least one slot is non-empty; with no name, render goes
                // straight to the menu branch and skips the 40-call name screen.
                timer = 0;
                if (currentName != null) {
                    phase = STATE_IDLE;
                } else {
                    phase = STATE_OPEN;
                }
            }
        }
    }
}
