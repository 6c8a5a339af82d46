/*
 * Loads an animation set from a binary stream and draws its frames as layered sprite parts. It
 * also decodes per-frame hit values and collision boxes. load fills flat tables in a fixed read
 * order. Each cell reaches its frames in cellData through cellIndex, two shorts per frame: the
 * first names a frame definition and its duration, the second packs hit values. A frame definition
 * lists parts in tileRefs, which point through tileInfo to a sprite id and image index. Drawing
 * resolves each sprite id to the sprite that renderWithPalette last chose for that layer, and
 * advanceFrame steps a frame and tick pair held by the caller.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Animation {
	// Set when advanceFrame runs past the last frame of a cell
	public static boolean frameWrapped;
	// If set, advanceFrame holds the last frame; otherwise it wraps to frame 0
	public static boolean looping;

	/**
	 * Shared by all instances and set through setSprites; indexed by sprite ids, so it must hold
	 * every id the loaded data names.
	 */
	public static Sprite[] sprites;
	/**
	 * getBox copies into these and returns them, so each call overwrites the box returned by the
	 * previous call of the same type.
	 */
	private static short[] scratchA = new short[4];
	private static short[] scratchB = new short[4];

	// Per-layer sprite ids and current selections
	public short[] layerIds;
	/**
	 * Sprite id actually drawn for each layer, rewritten by renderWithPalette and read by
	 * findSprite.
	 */
	private short[] activeIds;
	private short[] defaultIds;
	public short layerCount;

	// Per-layer lists of further sprite ids
	private short[][] layerOptions;
	private short[][] frameOptions;

	// Cell tables
	public short[] cellData;
	public byte[] speedIds;
	public byte[] frameCounts;
	public byte[] speeds;

	public short cellCount;
	public short speedCount;

	// Per frame definition: slot indexes, part count and first part index
	private short tileCount;
	private byte[] cellSlots;
	private byte[] tileLayerCount;
	private short[] tileStart;

	private short dataCount;
	// Packed sprite id (high 16 bits) and image index (low 16 bits)
	private int[] tileInfo;

	// Four shorts per entry
	private short[] bodyBoxes;
	private short[] attackBoxes;
	private short bodyBoxCount;
	private short attackBoxCount;

	// Packed parts: transform, tileInfo index, x and y offset
	private int[] tileRefs;
	private short refCount;

	// First cellData offset of each cell
	public short[] cellIndex;

	private short infoCount;

	/**
	 * Drops the loaded tables; rendering and frame queries on this instance read them and cannot
	 * be used afterwards.
	 */
	public void release() {
		tileInfo = null;
		cellSlots = null;
		tileLayerCount = null;
		tileRefs = null;
		speedIds = null;
		frameCounts = null;
		cellData = null;
		bodyBoxes = null;
		attackBoxes = null;
		speeds = null;
	}

	public void renderWithFrames(Graphics g, int cell, short[] frames, int x,
			int y, boolean flip, short[] options) {
		renderWithPalette(g, cell, frames[0], x, y, flip, options);
	}

	public void renderDefault(Graphics g, int cell, int frame, int x, int y,
			boolean flip) {
		renderWithPalette(g, cell, frame, x, y, flip, defaultIds);
	}

	/**
	 * Each options entry packs a choice in its high byte and an index in its low byte. A choice of
	 * 0 keeps the layer's own sprite and n picks frameOptions[layer][n-1]; the index is passed to
	 * selectPalette. For example 0x0203 picks the second option and passes 3. Null options fall
	 * back to the defaults.
	 */
	public void renderWithPalette(Graphics g, int cell, int frame, int dx,
			int dy, boolean flip, short[] options) {
		short[] ids = options == null ? defaultIds : options;
		for (int i = 0; i < layerCount; i++) {
			int sub = (ids[i] >> 8) & 0xFF;
			int frameIdx = ids[i] & 0xFF;
			activeIds[i] = (sub == 0) ? layerIds[i]
					: frameOptions[i][sub - 1];
			sprites[activeIds[i]].selectPalette(sprites[layerIds[i]], frameIdx);
		}
		renderCell(g, cell, frame, dx, dy, flip);
	}

	public void renderCell(Graphics g, int cell, int frame, int dx, int dy,
			boolean flip) {
		// The low 10 bits of a frame's first short name its frame definition; bits 10 to 14 hold
		// its duration, which advanceFrame reads.
		int cellDef = ((cellData[cellIndex[cell] + (frame << 1)] >> 0)
				& 0x3FF);
		for (int k = 0; k < tileLayerCount[cellDef]; k++) {
			int ri = tileStart[cellDef] + k;
			// Each part packs the transform in bits 28 to 30, the tileInfo index in bits 18 to 27,
			// and 9-bit x and y offsets below those.
			int sub = (tileRefs[ri] >> 18) & 1023;
			int px = (tileRefs[ri] >> 9) & 511;
			int py = tileRefs[ri] & 511;
			int trans = (tileRefs[ri] >> 28) & 7;

			// Sign-extends the 9-bit offsets, so a stored 511 becomes -1 and 256 becomes -256.
			if ((px & 256) != 0)
				px |= -512;
			if ((py & 256) != 0)
				py |= -512;

			int mi = (tileInfo[sub] >> 16) & '\uffff';
			int mj = tileInfo[sub] & '\uffff';
			Sprite sp = findSprite(mi);
			if (sp == null)
				continue;

			// Mirroring swaps transforms in fixed pairs (0 and 4, 2 and 5, 1 and 6, 3 and 7) and
			// reflects x about the anchor. The part's extent along x is its module height for
			// transforms 1, 3, 6 and 7 after the swap, and its width otherwise, so px 10 with
			// width 16 draws at -26.
			if (flip) {
				if (trans == 0)
					trans = 4;
				else if (trans == 4)
					trans = 0;
				else if (trans == 2)
					trans = 5;
				else if (trans == 5)
					trans = 2;
				else if (trans == 1)
					trans = 6;
				else if (trans == 3)
					trans = 7;
				else if (trans == 6)
					trans = 1;
				else if (trans == 7)
					trans = 3;

				if (trans == 1 || trans == 3 || trans == 6 || trans == 7)
					px = -px - sp.moduleHeight(mj);
				else
					px = -px - sp.moduleWidth(mj);
			}

			sp.drawFrame(g, mj, dx + px, dy + py, Graphics.TOP | Graphics.LEFT, trans);
		}
	}

	/**
	 * The second short of a frame packs, from low to high nibble, hit action, hit stop, knockback
	 * and damage.
	 */
	public int getHitAction(int cell, int frame) {
		return cellData[cellIndex[cell] + (frame << 1) + 1] & 0xF;
	}

	public int getKnockback(int cell, int frame) {
		return (cellData[cellIndex[cell] + (frame << 1) + 1] & 0xF00) >> 8;
	}

	public int getDamage(int cell, int frame) {
		return (cellData[cellIndex[cell] + (frame << 1) + 1] & 0xF000) >> 12;
	}

	public int getHitStop(int cell, int frame) {
		return (cellData[cellIndex[cell] + (frame << 1) + 1] & 0xF0) >> 4;
	}

	/**
	 * Type 1 reads the body box slot and type 2 the attack box slot of the frame's definition;
	 * each slot is read as an unsigned byte and multiplied by four shorts per box.
	 */
	public short[] getBox(byte type, int cell, int frame) {
		int cellDef = ((cellData[cellIndex[cell] + (frame << 1)] >> 0)
				& 0x3FF);
		int offset;

		switch (type) {
			case 1 :
				offset = (cellSlots[cellDef << 1] & 255) << 2;
				System.arraycopy(bodyBoxes, offset, scratchA, 0, 4);
				return scratchA;
			case 2 :
				offset = (cellSlots[(cellDef << 1) + 1] & 255) << 2;
				System.arraycopy(attackBoxes, offset, scratchB, 0, 4);
				return scratchB;
			default :
				return null;
		}
	}

	/**
	 * A missing default list is created as all zeros, meaning every layer keeps its own sprite
	 * with index 0; callers get a copy they can change without touching the defaults.
	 */
	public short[] copyDefaultIds() {
		if (defaultIds == null)
			defaultIds = new short[layerCount];
		short[] copy = new short[layerCount];
		System.arraycopy(defaultIds, 0, copy, 0, layerCount);
		return copy;
	}

	/**
	 * Finds the layer whose base id matches and returns that layer's currently active sprite.
	 */
	private Sprite findSprite(int id) {
		int idx = 0;
		while (idx < layerCount && layerIds[idx] != id)
			idx++;
		return sprites[activeIds[idx]];
	}

	/**
	 * Sets bit id % 64 of word id / 64 for each layer id and each frameOptions id, so bits needs
	 * at least highest id / 64 + 1 words.
	 */
	public void markUsed(long[] bits) {
		for (int i = 0; i < layerIds.length; i++) {
			bits[layerIds[i] / 64] |= 1L << layerIds[i] % 64;
			for (int j = 0; j < frameOptions[i].length; j++)
				bits[frameOptions[i][j] / 64] |= 1L << frameOptions[i][j] % 64;
		}
	}

	public static Sprite[] getSprites() {
		return sprites;
	}

	/**
	 * True when any of the four packed hit values of the frame is nonzero.
	 */
	public boolean isKeyFrame(int cell, int frame) {
		return cellData[cellIndex[cell] + (frame << 1) + 1] != 0;
	}

	/**
	 * Reads the tables in exactly this order, so the stream must follow it. The start tables hold
	 * one more entry than their counts, and cellData holds two shorts per frame. Ends by creating
	 * the all-zero default choices.
	 */
	public static Animation load(DataInputStream in) throws Exception {
		Animation m = new Animation();
		m.layerCount = in.readShort();
		m.layerIds = new short[m.layerCount];
		m.activeIds = new short[m.layerCount];
		m.layerOptions = new short[m.layerCount][];
		m.frameOptions = new short[m.layerCount][];

		int i;
		for (i = 0; i < m.layerCount; i++) {
			m.layerIds[i] = in.readShort();
			m.activeIds[i] = m.layerIds[i];
		}

		for (i = 0; i < m.layerCount; i++) {
			short count = in.readShort();
			m.layerOptions[i] = new short[count];
			for (int j = 0; j < count; j++)
				m.layerOptions[i][j] = in.readShort();
		}

		// Option counts here are read as single signed bytes, unlike the short counts above.
		for (i = 0; i < m.layerCount; i++) {
			byte count = in.readByte();
			m.frameOptions[i] = new short[count];
			for (int j = 0; j < count; j++)
				m.frameOptions[i][j] = in.readShort();
		}

		m.infoCount = in.readShort();
		m.tileInfo = new int[m.infoCount];
		for (i = 0; i < m.infoCount; i++)
			m.tileInfo[i] = in.readInt();

		m.tileCount = in.readShort();
		m.cellSlots = new byte[m.tileCount << 1];
		in.readFully(m.cellSlots);
		m.tileLayerCount = new byte[m.tileCount];
		in.readFully(m.tileLayerCount);
		m.tileStart = new short[m.tileCount + 1];
		for (i = 0; i < m.tileStart.length; i++)
			m.tileStart[i] = in.readShort();

		m.refCount = in.readShort();
		m.tileRefs = new int[m.refCount];
		for (i = 0; i < m.refCount; i++)
			m.tileRefs[i] = in.readInt();

		m.cellCount = in.readShort();
		m.speedIds = new byte[m.cellCount];
		in.readFully(m.speedIds);
		m.frameCounts = new byte[m.cellCount];
		in.readFully(m.frameCounts);
		m.cellIndex = new short[m.cellCount + 1];
		for (i = 0; i < m.cellIndex.length; i++)
			m.cellIndex[i] = in.readShort();

		m.dataCount = in.readShort();
		m.cellData = new short[m.dataCount << 1];
		for (i = 0; i < m.cellData.length; i++)
			m.cellData[i] = in.readShort();

		m.bodyBoxCount = in.readShort();
		m.attackBoxCount = in.readShort();
		m.bodyBoxes = new short[m.bodyBoxCount << 2];
		m.attackBoxes = new short[m.attackBoxCount << 2];
		for (i = 0; i < m.bodyBoxes.length; i++)
			m.bodyBoxes[i] = in.readShort();
		for (i = 0; i < m.attackBoxes.length; i++)
			m.attackBoxes[i] = in.readShort();

		m.speedCount = in.readShort();
		// Five bytes per speed entry.
		m.speeds = new byte[m.speedCount * 5];
		in.readFully(m.speeds);

		m.copyDefaultIds();
		return m;
	}

	public static void setSprites(Sprite[] s) {
		sprites = s;
	}

	/**
	 * state[0] is the frame and state[1] the ticks spent on it. With a duration of 3, the first
	 * two calls only count and the third moves to the next frame. A duration of 0 advances on
	 * every call. frameWrapped is only ever set here, never cleared.
	 */
	public void advanceFrame(short cell, short[] state) {
		state[1]++;
		if (state[1] < ((cellData[cellIndex[cell]
				+ (state[0] << 1)] >> 10) & 31))
			return;

		state[1] = 0;
		state[0]++;
		if (state[0] < frameCounts[cell])
			return;

		Animation.frameWrapped = true;
		if (Animation.looping)
			state[0] = (short) (frameCounts[cell] - 1);
		else
			state[0] = 0;
	}
}
