/*
 * Holds a map as three byte layers (base tiles, overlay tiles, cell attributes), loads it from
 * /bin/map.bin together with only the tile sprites it needs, and draws it through a 256x352
 * off-screen image used as a wrap-around buffer. markViewport redraws into that buffer, via
 * redrawRegion, just the cells that scrolling exposes, recording the cell range it holds in
 * dirtyLeft..dirtyBottom; renderView then copies the 240x320 screen window out of the buffer in up
 * to four pieces. setTileValue edits single cells, logging old values in undoLog. createBuffer
 * must run before drawing, tileSprites must already be allocated for loadMap, and loadMap must
 * precede any redraw.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    // Map attributes
    public static int layerCount = 3;
    /**
     * Cell counts read as unsigned bytes, so 0 to 255; releaseMap sets them to 0, which leaves
     * redrawRegion's loops empty.
     */
    public static int mapWidth, mapHeight;
    public static int mapPixelWidth, mapPixelHeight;
    /**
     * Read from the map, but redrawRegion and the view code space cells 16 px apart regardless of
     * these.
     */
    public static byte tileWidth, tileHeight;

    // Split tile data
    private static byte[] primaryIndex;
    /**
     * Byte pairs of sprite index and frame for base-layer tiles; primaryIndex maps each cell value
     * to a pair of entry number here and draw transform.
     */
    private static byte[] primarySprites;
    /**
     * Sprite ids the base tile set requires; loadMap sets their bits so those sprites get loaded.
     */
    private static short[] primaryObjectIds;
    private static byte primaryObjectCount;
    private static short[][] primaryObjectParts;

    private static byte[] secondaryIndex;
    /**
     * Same sprite-and-frame pairs as primarySprites, for the overlay layer, reached through
     * secondaryIndex.
     */
    private static byte[] secondarySprites;
    /**
     * Sprite ids the overlay tile set requires, merged with the base set's ids in loadMap.
     */
    private static short[] objectIds;
    private static byte objectCount;
    private static short[][] objectParts;

    // Map layer indices
    public static byte layerBaseId = 0, layerOverlayId = 1, layerAttrId = 2;

    // Map data layers
    public static byte[] baseLayer;
    /**
     * Layers hold one byte per cell in row-major order at col + row * mapWidth; in the two tile
     * layers -1 marks a cell with nothing to draw.
     */
    public static byte[] overlayLayer;
    /**
     * getTileAttr reads the low 7 bits as the attribute and the high nibble into lastAttr;
     * loadMap's remap sets bit 7 on some codes.
     */
    public static byte[] attrLayer;

    // Rendering buffer
    public static Image bufferImage;
    /**
     * Drawing target of redrawRegion and drawCellMarker; cell positions wrap modulo the buffer
     * size.
     */
    public static Graphics bufferGraphics;
    public static int bufferWidth, bufferHeight;

    // Tile sprite array
    public static Sprite[] tileSprites;
    // Bit set of the tile sprites currently loaded
    private static long[] dirtyFlags;
    /**
     * High nibble (bits 4 to 7) of the last in-map cell read by getTileAttr; reads outside the map
     * leave it unchanged.
     */
    public static int lastAttr = 0;

    public static Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * When false, renderView draws nothing in the normal view, leaving the screen as it was.
     */
    public static boolean renderEnabled = true;

    /**
     * 256x352 is 16 by 22 cells of 16 px, exactly the range markViewport keeps current, so each
     * cell in view has its own buffer slot.
     */
    public static void createBuffer() {
        bufferWidth = 256;
        bufferHeight = 352;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Clears the layers and tile set tables. With releaseSprites true it also frees every loaded
     * sprite and drops the loaded bits, so the next loadMap reloads all it needs; with false,
     * sprites stay loaded and the next map reuses those it shares.
     */
    public static void releaseMap(boolean releaseSprites) {
        mapWidth = 0;
        mapHeight = 0;
        baseLayer = null;
        overlayLayer = null;
        attrLayer = null;
        primaryObjectIds = null;
        primarySprites = null;
        primaryIndex = null;
        primaryObjectCount = (byte)0;
        objectIds = null;
        secondarySprites = null;
        secondaryIndex = null;
        objectCount = (byte)0;

        if (releaseSprites) {
            for (int i = 0; i < tileSprites.length; ++i) {
                if (tileSprites[i] != null) {
                    tileSprites[i].release();
                    tileSprites[i] = null;
                }
            }
            dirtyFlags = null;
        }

        System.gc();
    }

    /**
     * Debug marker for one buffer cell: types 16, 13, 1, 10 and 3 fill a 15x15 square leaving a 1
     * px gap, 10 and 3 also print col, and other types draw nothing.
     */
    public static void drawCellMarker(int type, int x, int y, int col) {
        bufferGraphics.setFont(labelFont);
        switch (type) {
        case 16:
            bufferGraphics.setColor(291);
            bufferGraphics.fillRect(x, y, 15, 15);
            break;

        case 13:
            bufferGraphics.setColor(255);
            bufferGraphics.fillRect(x, y, 15, 15);
            break;

        case 1:
            bufferGraphics.setColor(1193046);
            bufferGraphics.fillRect(x, y, 15, 15);
            break;

        default:
            break;

        case 10:
            bufferGraphics.setColor(0xff00);
            bufferGraphics.fillRect(x, y, 15, 15);
            bufferGraphics.setColor(0);
            bufferGraphics.drawString(String.valueOf(col), x, y, Graphics.LEFT | Graphics.TOP);
            break;

        case 3:
            bufferGraphics.setColor(255);
            bufferGraphics.fillRect(x, y, 15, 15);
            bufferGraphics.setColor(0);
            bufferGraphics.drawString(String.valueOf(col), x, y, Graphics.LEFT | Graphics.TOP);
            break;
        }
    }

    /**
     * Outside the map it returns 15 while a map is loaded and 0 when none is, without touching
     * lastAttr. Inside, a stored -122 (0x86) returns 6 and sets lastAttr to 128.
     */
    public static int getTileAttr(int col, int row) {
        if (col < 0 || (col >= mapWidth) || row < 0 || (row >= mapHeight)) {
            return attrLayer == null ? 0 : 15;
        }

        byte value = attrLayer[col + row * mapWidth];
        lastAttr = (int)(value) & 240;
        return (int)(value) & 127;
    }

    /**
     * Reads map record mapIndex and its two tile sets from one forward-only stream, skipping other
     * records by the offsets in each section's table, then loads just the sprites now needed but
     * not loaded and releases those no longer needed. mapIndex must be below the record count in
     * the second table.
     */
    public static void loadMap(int mapIndex) {
        InputStream in = null;
        DataInputStream dis = null;

        try {
            // Created once with one bit per sprite and kept across maps, so sprites shared by
            // consecutive maps stay loaded.
            if (dirtyFlags == null) {
                dirtyFlags = new long[(GameConfig.spriteCount / 64) + 1];
            }
            // prevFlags gathers the sprites the new map needs; clearFlags and setFlags receive its
            // difference from the loaded set.
            long[] prevFlags = new long[dirtyFlags.length];
            long[] clearFlags = new long[dirtyFlags.length];
            long[] setFlags = new long[dirtyFlags.length];
            in = "".getClass().getResourceAsStream("/bin/map.bin");
            dis = new DataInputStream(in);

            // First table: a count byte then count + 1 ints, only read past here.
            int[] mapOffsets = new int[dis.readByte() + 1];
            for (int i = 0; i < mapOffsets.length; ++i) {
                mapOffsets[i] = dis.readInt();
            }

            // Map record offsets relative to the end of this table, with a last entry giving the
            // section's total length, so skipping block2Offsets[mapIndex] lands on the wanted
            // record.
            byte block2Count = dis.readByte();
            int[] block2Offsets = new int[block2Count + 1];
            for (int i = 0; i < block2Offsets.length; ++i) {
                block2Offsets[i] = dis.readInt();
            }

            dis.skip(block2Offsets[mapIndex]);

            // Masked so sizes up to 255 do not read as negative.
            mapWidth = dis.readByte() & 0xff;
            mapHeight = dis.readByte() & 0xff;
            tileWidth = dis.readByte();
            tileHeight = dis.readByte();
            mapPixelWidth = (short)(mapWidth * (int)(tileWidth));
            mapPixelHeight = (short)(mapHeight * (int)(tileHeight));
            
            // Tile set numbers for the base and overlay layers, used below to choose records in
            // the tile set sections.
            byte baseSet = dis.readByte();
            byte overlaySet = dis.readByte();

            baseLayer = new byte[mapWidth * mapHeight];
            dis.readFully(baseLayer);
            overlayLayer = new byte[mapWidth * mapHeight];
            dis.readFully(overlayLayer);
            attrLayer = new byte[mapWidth * mapHeight];
            dis.readFully(attrLayer);

            // Remap the stored attribute codes to their runtime values
            for (int i = 0; i < attrLayer.length; ++i) {
                if (attrLayer[i] == (byte)6) {
                    attrLayer[i] = (byte)6;
                }
                else if (attrLayer[i] == (byte)5) {
                    attrLayer[i] = (byte)5;
                }
                else if (attrLayer[i] == (byte)4) {
                    attrLayer[i] = (byte)4;
                }
                else if (attrLayer[i] == (byte)20) {
                    // 20, 21 and 22 become 6, 5 and 4 with bit 7 set: -122 is 0x86, which
                    // getTileAttr reads as 6 with lastAttr 128.
                    attrLayer[i] = (byte)-122;
                }
                else if (attrLayer[i] == (byte)21) {
                    attrLayer[i] = (byte)-123;
                }
                else if (attrLayer[i] == (byte)22) {
                    attrLayer[i] = (byte)-124;
                }

                // This chain tests the result of the one above; 17 and 18 likewise become 9 and 8
                // with bit 7 set, 12 becomes 10, 15 becomes 1, and codes not listed keep their
                // stored value.
                if (attrLayer[i] == (byte)9) {
                    attrLayer[i] = (byte)9;
                }
                else if (attrLayer[i] == (byte)8) {
                    attrLayer[i] = (byte)8;
                }
                else if (attrLayer[i] == (byte)17) {
                    attrLayer[i] = (byte)-119;
                }
                else if (attrLayer[i] == (byte)18) {
                    attrLayer[i] = (byte)-120;
                }
                else if (attrLayer[i] == (byte)0) {
                    attrLayer[i] = (byte)0;
                }
                else if (attrLayer[i] == (byte)12) {
                    attrLayer[i] = (byte)10;
                }
                else if (attrLayer[i] == (byte)15) {
                    attrLayer[i] = (byte)1;
                }
                else if (attrLayer[i] == (byte)7) {
                    attrLayer[i] = (byte)7;
                }
            }

            // Moves from the end of this record to the end of the map section, which relies on the
            // record being exactly block2Offsets[mapIndex + 1] - block2Offsets[mapIndex] bytes
            // long.
            dis.skip(block2Offsets[block2Count] - block2Offsets[mapIndex + 1]);

            // Base tile set section, laid out like the map section: count, offset table, records.
            int subCount = dis.readByte() & 0xff;
            int[] subRecordOffsets = new int[subCount + 1];
            for (int i = 0; i < subRecordOffsets.length; ++i) {
                subRecordOffsets[i] = dis.readInt();
            }

            dis.skip(subRecordOffsets[baseSet]);

            // Read as a signed byte, so at most 127 ids.
            primaryObjectCount = dis.readByte();
            primaryObjectIds = new short[primaryObjectCount];
            primaryObjectParts = new short[primaryObjectCount][];

            for (int i = 0; i < primaryObjectCount; ++i) {
                primaryObjectIds[i] = dis.readShort();
                // Marks the id in the needed bits: word id / 64, bit id % 64, so id 70 sets bit 6
                // of word 1.
                prevFlags[(int)(primaryObjectIds[i]) / 64] |= (long)1 << ((int)(primaryObjectIds[i]) % 64);
            }

            for (int i = 0; i < primaryObjectCount; ++i) {
                short subcount = dis.readShort();
                primaryObjectParts[i] = new short[subcount];
                for (int j = 0; j < subcount; ++j) {
                    primaryObjectParts[i][j] = dis.readShort();
                }
            }

            // The length byte counts pairs, hence the doubling.
            primarySprites = new byte[(dis.readByte() & 0xff) << 1];
            dis.readFully(primarySprites);

            primaryIndex = new byte[(dis.readByte() & 0xff) << 1];
            dis.readFully(primaryIndex);

            // Skips to the end of the base tile set section, where the overlay tile set section
            // starts.
            dis.skip(subRecordOffsets[subCount] - subRecordOffsets[baseSet + 1]);

            int subCount2 = dis.readByte() & 0xff;
            int[] subRecordOffsets2 = new int[subCount2 + 1];
            for (int i = 0; i < subRecordOffsets2.length; ++i) {
                subRecordOffsets2[i] = dis.readInt();
            }

            // Same layout as the base set; overlaySet selects the record.
            dis.skip(subRecordOffsets2[overlaySet]);

            objectCount = dis.readByte();
            objectIds = new short[objectCount];
            objectParts = new short[objectCount][];

            for (int i = 0; i < objectCount; ++i) {
                objectIds[i] = dis.readShort();
                // Overlay ids land in the same bits, so a sprite used by both sets is loaded once.
                prevFlags[(int)(objectIds[i]) / 64] |= (long)1 << ((int)(objectIds[i]) % 64);
            }

            for (int i = 0; i < objectCount; ++i) {
                short subcount = dis.readShort();
                objectParts[i] = new short[subcount];
                for (int j = 0; j < subcount; ++j) {
                    objectParts[i][j] = dis.readShort();
                }
            }

            secondarySprites = new byte[(dis.readByte() & 0xff) << 1];
            dis.readFully(secondarySprites);

            secondaryIndex = new byte[(dis.readByte() & 0xff) << 1];
            dis.readFully(secondaryIndex);

            dis.skip(subRecordOffsets2[subCount2] - subRecordOffsets2[overlaySet + 1]);

            // Sprite data follows this table in id order; entry i + 1 minus entry i is sprite i's
            // byte length.
            int[] tileOffsets = new int[GameConfig.spriteCount + 1];
            for (int i = 0; i < tileOffsets.length; ++i) {
                tileOffsets[i] = dis.readInt();
            }

            // Per 64-bit word, clear keeps bits loaded but not needed and set keeps bits needed
            // but not loaded: with loaded 0110 and needed 0011 the xor is 0101, clear 0100, set
            // 0001, and the loaded bits become 0011.
            for (int i = 0; i < dirtyFlags.length; ++i) {
                clearFlags[i] = (dirtyFlags[i] ^ prevFlags[i]) & dirtyFlags[i];
                setFlags[i] = (dirtyFlags[i] ^ prevFlags[i]) & prevFlags[i];
                dirtyFlags[i] |= setFlags[i];
                dirtyFlags[i] &= ~clearFlags[i];
            }

            // Releases run before any loading, so old sprites give back their memory before new
            // ones are created.
            for (int i = 0; i < GameConfig.spriteCount; ++i) {
                if ((clearFlags[i / 64] & ((long)1 << (i % 64))) != 0) {
                    tileSprites[i].release();
                }
            }

            // The stream only moves forward, so every sprite is visited in id order and either
            // loaded or skipped by its length; Sprite.load must consume exactly that many bytes.
            for (int i = 0; i < GameConfig.spriteCount; ++i) {
                if ((setFlags[i / 64] & ((long)1 << (i % 64))) != 0) {
                    tileSprites[i] = Sprite.load(dis);
                }
                else {
                    dis.skip(tileOffsets[i + 1] - tileOffsets[i]);
                }
            }
            dis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the base tile, the overlay tile and, in debug mode, the attribute marker of each cell
     * in the clamped range into buffer slot col * 16 mod 256, row * 16 mod 352. Column 17 goes to
     * x 16 and row 22 to y 0, the slots of column 1 and row 0.
     */
    public static void redrawRegion(int leftCol, int topRow, int rightCol, int bottomRow) {
        if (leftCol < 0) {
            leftCol = 0;
        }

        if (topRow < 0) {
            topRow = 0;
        }

        if (rightCol >= mapWidth) {
            rightCol = mapWidth - 1;
        }

        if (bottomRow >= mapHeight) {
            bottomRow = mapHeight - 1;
        }

        int attrValue = 0;
        int subCount = 0;
        int pixelY = topRow * 16 % bufferHeight;
        for (int mapRow = topRow; mapRow <= bottomRow; ++mapRow) {
            int pixelX = leftCol * 16 % bufferWidth;
            for (int mapCol = leftCol; mapCol <= rightCol; ++mapCol) {
                for (int layerId = 0; layerId < layerCount; ++layerId) {
                    int mapIndex = mapCol + mapRow * mapWidth;
                    // The cell's row, passed to drawCellMarker as the number it prints.
                    int objectType = mapRow;
                    if (layerId == layerBaseId) {
                        attrValue = (int)(baseLayer[mapIndex]);
                        // Masking every value below -1 turns bytes 0x80..0xFE into 128..254, so -1
                        // is the only negative value left and skips the cell.
                        if (attrValue < -1) {
                            attrValue &= 0xff;
                        }
                    }
                    else if (layerId == layerOverlayId) {
                        attrValue = (int)(overlayLayer[mapIndex]);
                        if (attrValue < -1) {
                            attrValue &= 0xff;
                        }
                    }
                    else if (layerId == layerAttrId) {
                        // Attribute values are never negative here, so only Debug.showAttributes
                        // decides whether a marker is drawn.
                        attrValue = getTileAttr(mapCol, mapRow);
                    }

                    if (attrValue >= 0) {
                        if (layerId == 0) {
                            try {
                                // Two-step lookup: cell value v picks pair v in primaryIndex
                                // (entry e, transform), and e picks pair e in primarySprites
                                // (sprite index, frame); for v 3 that reads primaryIndex[6] and
                                // [7], then primarySprites[2e] and [2e + 1]. A failure is printed
                                // and the later layers still draw.
                                int entry = (int)(primaryIndex[attrValue << 1]) & 0xff;
                                byte transform = primaryIndex[(attrValue << 1) + 1];
                                attrValue = entry << 1;
                                byte spriteIndex = primarySprites[attrValue++];
                                subCount = (int)(primarySprites[attrValue]) & 0xff;
                                tileSprites[spriteIndex].drawFrame(bufferGraphics, subCount, pixelX, pixelY, Graphics.TOP | Graphics.LEFT, transform);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (layerId == 1) {
                            // Same two-step lookup through the overlay tables.
                            int entry = (int)(secondaryIndex[attrValue << 1]) & 0xff;
                            byte transform = secondaryIndex[(attrValue << 1) + 1];
                            attrValue = entry << 1;
                            byte spriteIndex = secondarySprites[attrValue++];
                            subCount = (int)(secondarySprites[attrValue]) & 0xff;
                            tileSprites[spriteIndex].drawFrame(bufferGraphics, subCount, pixelX, pixelY, Graphics.TOP | Graphics.LEFT, transform);
                        }
                        else if (layerId == 2 && Debug.showAttributes) {
                            drawCellMarker(attrValue, pixelX, pixelY, objectType);
                        }
                    }
                }

                // Wraps to the buffer's left edge past its width, matching the modulo used for the
                // start column.
                pixelX += 16;
                if (pixelX >= bufferWidth) {
                    pixelX -= bufferWidth;
                }
            }

            pixelY += 16;
            if (pixelY >= bufferHeight) {
                pixelY -= bufferHeight;
            }
        }
    }

    /**
     * Shows the buffer area at (bufX, bufY) of size w by h at (destX, destY) by clipping to the
     * destination and offsetting the whole image; the clip stays set afterwards.
     */
    public static void drawBufferRegion(Graphics g, int bufX, int bufY, int w, int h, int destX, int destY) {
        g.setClip(destX, destY, w, h);
        g.drawImage(bufferImage, destX - bufX, destY - bufY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * pixelX and pixelY act as column and row: the cell index is pixelY * mapWidth + pixelX, and
     * they are compared with the cell range held in the buffer. Returns false without logging when
     * the stored byte already equals value.
     */
    public static boolean setTileValue(int layerId, int pixelX, int pixelY, int value) {
        int mapIndex = pixelY * mapWidth + pixelX;
        int oldValue = 0;
        if (layerId == 2) {
            oldValue = (int)(attrLayer[mapIndex]);
        }
        else if (layerId == 0) {
            oldValue = (int)(baseLayer[mapIndex]);
        }
        else if (layerId == 1) {
            oldValue = (int)(overlayLayer[mapIndex]);
        }
        if (oldValue == value) {
            return false;
        }
        // Logs the raw previous byte, so restoring it brings back remapped attribute codes
        // exactly.
        undoLog[undoLength + 0] = layerId;
        undoLog[undoLength + 1] = pixelX;
        undoLog[undoLength + 2] = pixelY;
        undoLog[undoLength + 3] = oldValue;
        undoLength += 4;
        if (layerId == 2) {
            attrLayer[mapIndex] = (byte)value;
        }
        else if (layerId == 0) {
            baseLayer[mapIndex] = (byte)value;
        }
        else if (layerId == 1) {
            overlayLayer[mapIndex] = (byte)value;
        }
        // The buffer is refreshed only in attribute debug mode and only for a cell inside the
        // range it currently holds; other cells are drawn from the layers once scrolling exposes
        // them.
        if (!Debug.showAttributes) {
            return true;
        }
        if (dirtyLeft > pixelX || pixelX > dirtyRight || dirtyTop > pixelY || pixelY > dirtyBottom) {
            return true;
        }
        redrawRegion(pixelX, pixelY, pixelX, pixelY);
        return true;
    }

    /**
     * The debug attribute view fills the screen and draws labels directly, a hidden map clears to
     * black, and otherwise the 240x320 window at the scroll position is copied from the
     * wrap-around buffer.
     */
    public static void renderView(Graphics g, int scrollX, int scrollY) {
        if (Debug.attributeView) {
            g.setClip(0, 0, 240, 320);
            g.setColor(10461087);
            g.fillRect(0, 0, 240, 320);
            drawObjectLabels(scrollX, scrollY, g);
            return;
        }

        if (!GameConfig.mapVisible) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
            return;
        }

        // Window edges inside the buffer; when the right or bottom edge wraps below the left or
        // top, the window crosses the buffer's seam and is drawn in two or four pieces. scrollX
        // 100 gives leftX 100 and rightX 84, so buffer columns 100..255 fill screen x 0..155 and
        // columns 0..83 fill x 156..239.
        int leftX = scrollX % bufferWidth;
        int topY = scrollY % bufferHeight;
        int rightX = (scrollX + 240) % bufferWidth;
        int bottomY = (scrollY + 320) % bufferHeight;
        short mapRow = (short)(scrollY / 16);
        short mapCol = (short)(scrollX / 16);
        byte remainderY = (byte)(scrollY % 16);
        byte remainderX = (byte)(scrollX % 16);

        if (renderEnabled) {
            if (rightX > leftX) {
                if (bottomY > topY) {
                    drawBufferRegion(g, leftX, topY, 240, 320, 0, 0);
                }
                else {
                    drawBufferRegion(g, leftX, topY, 240, 320 - bottomY, 0, 0);
                    drawBufferRegion(g, leftX, 0, 240, bottomY, 0, 320 - bottomY);
                }
            }
            else if (bottomY > topY) {
                drawBufferRegion(g, leftX, topY, 240 - rightX, 320, 0, 0);
                drawBufferRegion(g, 0, topY, rightX, 320, 240 - rightX, 0);
            }
            else {
                // Crossing both seams: one piece per corner.
                drawBufferRegion(g, leftX, topY, 240 - rightX, 320 - bottomY, 0, 0);
                drawBufferRegion(g, leftX, 0, 240 - rightX, bottomY, 0, 320 - bottomY);
                drawBufferRegion(g, 0, topY, rightX, 320 - bottomY, 240 - rightX, 0);
                drawBufferRegion(g, 0, 0, rightX, bottomY, 240 - rightX, 320 - bottomY);
            }
        }
    }

    /**
     * Draws attribute squares straight to the screen, offset by the scroll, for every cell from
     * the scroll position through one cell past the 240x320 view; cells outside the map read 15
     * and draw nothing.
     */
    public static void drawObjectLabels(int scrollX, int scrollY, Graphics g) {
        int startCol = scrollX / 16;
        int endCol = (scrollX + 240) / 16;
        int startRow = scrollY / 16;
        int endRow = (scrollY + 320) / 16;
        for (int row = startRow; row <= endRow; ++row) {
            for (int col = startCol; col <= endCol; ++col) {
                int startX = col * 16;
                int startY = row * 16;
                g.setClip(0, 0, 240, 320);
                switch (getTileAttr(col, row)) {
                case 4:
                    g.setColor(16777184);
                    g.fillRect(startX - scrollX, startY - scrollY, 15, 15);
                    g.setColor(0);
                    g.drawString(String.valueOf(4), startX - scrollX, startY - scrollY, Graphics.LEFT | Graphics.TOP);
                    break;

                case (byte)6:
                    g.setColor(1044704);
                    g.fillRect(startX - scrollX, startY - scrollY, 15, 15);
                    g.setColor(0);
                    g.drawString(String.valueOf((byte)6), startX - scrollX, startY - scrollY, Graphics.LEFT | Graphics.TOP);
                    break;

                case (byte)5:
                    g.setColor(16773120);
                    g.fillRect(startX - scrollX, startY - scrollY, 15, 15);
                    g.setColor(0);
                    g.drawString(String.valueOf((byte)5), startX - scrollX, startY - scrollY, Graphics.LEFT | Graphics.TOP);
                    break;

                case 9:
                    g.setColor(65472);
                    g.fillRect(startX - scrollX, startY - scrollY, 15, 15);
                    g.setColor(0);
                    g.drawString(String.valueOf(9), startX - scrollX, startY - scrollY, Graphics.LEFT | Graphics.TOP);
                    break;

                case 8:
                    g.setColor(65504);
                    g.fillRect(startX - scrollX, startY - scrollY, 15, 15);
                    g.setColor(0);
                    g.drawString(String.valueOf(8), startX - scrollX, startY - scrollY, Graphics.LEFT | Graphics.TOP);
                    break;

                case 10:
                    // Unlike the other cases, the label here is the column number.
                    if ((getTileAttr(col, row) & 64) == 64) {
                        g.setColor(11141290);
                        g.fillRect(startX - scrollX, startY - scrollY, 15, 15);
                    }
                    else {
                        g.setColor(11141120);
                        g.fillRect(startX - scrollX, startY - scrollY, 15, 15);
                    }
                    g.setColor(0);
                    g.drawString(String.valueOf(col), startX - scrollX, startY - scrollY, Graphics.LEFT | Graphics.TOP);
                    break;

                case 17:
                    g.setColor(16773312);
                    g.fillRect(startX - scrollX, startY - scrollY, 15, 15);
                    g.setColor(0);
                    g.drawString(String.valueOf((byte)7), startX - scrollX, startY - scrollY, Graphics.LEFT | Graphics.TOP);
                    break;
                }
            }
        }
    }

    /**
     * Keeps the buffer holding columns startCol..startCol + 15 and rows startRow..startRow + 21,
     * its full 16 by 22 cells, by redrawing only the columns and then the rows that scrolling
     * brought in. force redraws the whole range first, after which both checks find nothing left.
     * Skipped in the attribute debug view.
     */
    public static void markViewport(int scrollX, int scrollY, boolean force) {
        if (Debug.attributeView) {
            return;
        }

        int startCol = scrollX / 16;
        int endCol = startCol + 15;
        int startRow = scrollY / 16;
        int endRow = startRow + 20 + 1;

        if (force) {
            redrawRegion(startCol, startRow, endCol, endRow);
            dirtyLeft = startCol;
            dirtyTop = startRow;
            dirtyRight = endCol;
            dirtyBottom = endRow;
        }

        // Scrolling right from columns 0..15 to 2..17 redraws 16..17; scrolling left from 2..17 to
        // 0..15 redraws 0..1, in both cases across the new rows.
        if (dirtyLeft != startCol || dirtyRight != endCol) {
            int updateLeft, updateRight;
            if (dirtyLeft < startCol) {
                updateLeft = dirtyRight + 1;
                updateRight = endCol;
            }
            else {
                updateLeft = startCol;
                updateRight = dirtyLeft - 1;
            }
            redrawRegion(updateLeft, startRow, updateRight, endRow);
            dirtyLeft = startCol;
            dirtyRight = endCol;
        }

        // Rows are handled the same way over the new column range, which the step above has
        // already brought up to date.
        if (dirtyTop != startRow || dirtyBottom != endRow) {
            int updateTop, updateBottom;
            if (dirtyTop < startRow) {
                updateTop = dirtyBottom + 1;
                updateBottom = endRow;
            }
            else {
                updateTop = startRow;
                updateBottom = dirtyTop - 1;
            }
            redrawRegion(startCol, updateTop, endCol, updateBottom);
            dirtyTop = startRow;
            dirtyBottom = endRow;
        }
    }

    // Tile range currently drawn into the buffer
    public static int dirtyLeft, dirtyRight, dirtyTop, dirtyBottom;
    /**
     * Four ints per change from setTileValue: layer, column, row and previous value, so 250
     * changes fit.
     */
    public static int[] undoLog = new int[1000];
    /**
     * Next free slot in undoLog, advanced by 4 per logged change.
     */
    public static int undoLength = 0;
}
