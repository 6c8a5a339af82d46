/*
 * Turns raw key codes into bit masks and, once per update, works out which keys went down, came up
 * or were double-tapped from a small queue of buffered masks. Masks are enqueued, and update
 * consumes one per call, falling back to currentKeys when the queue is empty so a held state
 * persists. All state is static and shared.
 */
import java.util.Vector;

public class KeyInput {
	private static final int BUFFER_SIZE = 6;
	private static final int DOUBLE_TAP_FRAMES = 4;

	public static int currentKeys;
	public static int downBits;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int doubleTaps;
	public static int tapCandidate;
	public static int framesSinceTap;
	public static int auxBits;

	public static Vector keyLog = new Vector();

	/**
	 * Ring buffer with one slot kept empty to tell full from empty, so it holds at most five
	 * masks.
	 */
	private static int[] queue = new int[BUFFER_SIZE];
	private static int readPos;
	private static int writePos;

	/**
	 * Negative codes map like their positive value; pairs such as 2 and 56 share one bit, and
	 * unknown codes give 0.
	 */
	public static int toMask(int code) {
		if (code < 0)
			code = -code;

		switch (code) {
			case 1:
			case 50:
				return 1;
			case 2:
			case 56:
				return 2;
			case 3:
			case 52:
				return 4;
			case 4:
			case 54:
				return 8;
			case 5:
			case 53:
				return 16384;
			case 6:
				return 4096;
			case 7:
				return 8192;
			case 11:
				return 32768;
			case 35:
				return 2048;
			case 42:
				return 1024;
			case 48:
				return 16;
			case 49:
				return 32;
			case 51:
				return 64;
			case 55:
				return 256;
			case 57:
				return 512;
			default:
				return 0;
		}
	}

	public static void recordValues(int[] values) {
		GameConfig.keysRecorded = true;
		for (int i = 0; i < values.length; i++)
			keyLog.addElement(String.valueOf(values[i]));
	}

	public static void reset() {
		pressedKeys = releasedKeys = doubleTaps = tapCandidate = framesSinceTap = downBits = 0;
		auxBits = currentKeys = 0;
		for (int i = 0; i < BUFFER_SIZE; i++)
			queue[i] = 0;
		writePos = readPos = 0;
	}

	public static boolean anyPressed() {
		return pressedKeys != 0;
	}

	public static boolean isDoubleTapped(int mask) {
		return (doubleTaps & mask) != 0;
	}

	public static boolean isDown(int mask) {
		return (downBits & mask) != 0;
	}

	public static boolean isPressed(int mask) {
		return (pressedKeys & mask) != 0;
	}

	public static int dequeue() {
		if (writePos == readPos)
			return currentKeys;
		int v = queue[readPos];
		readPos = (readPos + 1) % BUFFER_SIZE;
		return v;
	}

	/**
	 * When full, the mask is dropped and false returned, leaving the queue unchanged.
	 */
	public static boolean enqueue(int value) {
		if ((writePos + 1) % BUFFER_SIZE == readPos)
			return false;
		queue[writePos] = value;
		writePos = (writePos + 1) % BUFFER_SIZE;
		return true;
	}

	/**
	 * Detects edges against the previous mask. A double tap needs the same press mask again while
	 * framesSinceTap is under 4: press, release, press on three consecutive updates reaches 2 and
	 * counts. doubleTaps then lasts one update only.
	 */
	public static void update() {
		int mask = dequeue();
		pressedKeys = ~downBits & mask;
		releasedKeys = downBits & ~mask;
		downBits = mask;
		framesSinceTap++;
		if (pressedKeys != 0) {
			if (tapCandidate != 0 && framesSinceTap < DOUBLE_TAP_FRAMES
					&& tapCandidate == pressedKeys) {
				doubleTaps = pressedKeys;
				tapCandidate = 0;
				return;
			}
			framesSinceTap = doubleTaps = 0;
			tapCandidate = pressedKeys;
		} else if (doubleTaps != 0)
			doubleTaps = 0;
	}
}
