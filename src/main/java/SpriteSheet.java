/*
 * Loads and draws sprites stored in a binary format, with up to 400 slots held in parallel arrays.
 * load() checks a signature int and then reads three tables: regions, which are x, y, w, h
 * rectangles in the image; parts, which place regions with an offset and a transform; and frames,
 * which hold a transform followed by part indices. The image slot (initIndex) and the data slot
 * (loadIndex) are filled separately. refCounts count shared loads, and release() clears a slot
 * only when its count falls to 0. To draw, callers choose setFrame and setPart and set offsetX and
 * offsetY, then call paintFrame. paintFrame combines each placement's transform with the frame's,
 * moves the placement to match, and blits it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    /**
     * Combines two drawRegion transform values: row t is a part's own transform and column m is
     * the frame's. Row 0 is the identity, so an untransformed part simply takes m.
     */
    public static int[][] transformTable = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0}
    };
    /**
     * Read only by remapPart, which takes column 2 of the frame's current transform row.
     */
    public static int[][] cornerTable = {
        {6, 5, 2, 1},
        {7, 4, 3, 0},
        {4, 7, 0, 3},
        {5, 6, 1, 2},
        {1, 2, 5, 6},
        {0, 3, 4, 7},
        {3, 0, 7, 4},
        {2, 1, 6, 5}
    };
    /**
     * Each frame row is [size, count, transform, entries...]; paintFrame reads part indices from
     * index 3.
     */
    int[][][] frameData = new int[400][][];
    int[] frameCounts = new int[400];
    /**
     * Each part row is [size, region count, ref count], followed by groups of 4 ints: region
     * index, x, y and transform.
     */
    int[][][] partData = new int[400][][];
    int[] partCounts = new int[400];
    int[][][] regionData = new int[400][][];
    int[] regionCounts = new int[400];
    /**
     * Counts how many load calls share each data slot; release undoes one each.
     */
    int[] refCounts = new int[400];
    /**
     * One frame and part selection shared by every slot this object draws.
     */
    int frameIndex;
    int partIndex;
    Image[] images = new Image[400];
    int offsetX;
    int offsetY;
    boolean loaded;
    /**
     * Bit 0 picks the compact frame layout.
     */
    byte flags;
    boolean compactFormat;

    /**
     * Later loads of a filled slot only raise the count, because the image is created only for an
     * empty slot and parsing stops when regions already exist. Exceptions are printed and
     * swallowed, so a failed read can leave a slot partly filled with its count already raised.
     */
    public void load(String imagePath, String name, int initIndex, int loadIndex) {
        int i, count, refCount, size;
        try {
            InputStream input;
            DataInputStream data;
            refCounts[loadIndex]++;
            if (images[initIndex] == null) {
                setImage(Image.createImage(imagePath), initIndex);
            }
            if (regionData[loadIndex] != null) {
                return;
            }
            input = getClass().getResourceAsStream(name);
            data = new DataInputStream(input);
            // file signature
            if (data.readInt() != 1397772888) {
                throw new Exception("invalid SpriteX format\n");
            }
            flags = data.readByte();
            compactFormat = (flags & 1) != 0;
            regionCounts[loadIndex] = data.readInt();
            regionData[loadIndex] = new int[regionCounts[loadIndex]][4];
            for (i = 0; i < regionCounts[loadIndex]; i++) {
                regionData[loadIndex][i][0] = data.readInt();
                regionData[loadIndex][i][1] = data.readInt();
                regionData[loadIndex][i][2] = data.readInt();
                regionData[loadIndex][i][3] = data.readInt();
            }
            partCounts[loadIndex] = data.readInt();
            partData[loadIndex] = new int[partCounts[loadIndex]][];
            for (i = 0; i < partCounts[loadIndex]; i++) {
                regionCounts[loadIndex] = data.readInt();
                refCount = data.readInt();
                // E.g. 2 regions and 1 ref give 2*4 + 1*4 + 3 = 15 ints, including the three
                // header ints.
                size = regionCounts[loadIndex] * 4 + refCount * 4 + 3;
                partData[loadIndex][i] = new int[size];
                partData[loadIndex][i][0] = size;
                partData[loadIndex][i][1] = regionCounts[loadIndex];
                partData[loadIndex][i][2] = refCount;
                int pos = 3;
                int j = 0;
                for (j = 0; j < regionCounts[loadIndex]; j++) {
                    partData[loadIndex][i][0 + pos] = data.readInt();
                    partData[loadIndex][i][1 + pos] = data.readInt();
                    partData[loadIndex][i][2 + pos] = data.readInt();
                    partData[loadIndex][i][3 + pos] = data.readInt();
                    pos = pos + 4;
                }
                // The ref groups follow the region groups, 4 ints each.
                for (j = 0; j < refCount; j++) {
                    partData[loadIndex][i][0 + pos] = data.readInt();
                    partData[loadIndex][i][1 + pos] = data.readInt();
                    partData[loadIndex][i][2 + pos] = data.readInt();
                    partData[loadIndex][i][3 + pos] = data.readInt();
                    pos = pos + 4;
                }
            }
            frameCounts[loadIndex] = data.readInt();
            frameData[loadIndex] = new int[frameCounts[loadIndex]][];
            if (compactFormat) {
                for (i = 0; i < frameCounts[loadIndex]; i++) {
                    count = data.readInt();
                    // Compact frames store pairs, so 3 entries take 3*2 + 3 = 9 ints.
                    size = count * 2 + 3;
                    frameData[loadIndex][i] = new int[size];
                    frameData[loadIndex][i][0] = size;
                    frameData[loadIndex][i][1] = count;
                    frameData[loadIndex][i][2] = data.readInt();
                    int pos = 3;
                    for (int j = 0; j < count; j++) {
                        frameData[loadIndex][i][pos] = data.readInt();
                        frameData[loadIndex][i][pos + 1] = data.readInt();
                        pos = pos + 2;
                    }
                }
            } else {
                for (i = 0; i < frameCounts[loadIndex]; i++) {
                    count = data.readInt();
                    size = count + 3;
                    frameData[loadIndex][i] = new int[size];
                    frameData[loadIndex][i][0] = size;
                    frameData[loadIndex][i][1] = count;
                    frameData[loadIndex][i][2] = data.readInt();
                    int pos = 3;
                    for (int j = 0; j < count; j++) {
                        frameData[loadIndex][i][pos] = data.readInt();
                        pos++;
                    }
                }
            }
            // Set on the whole object, not per slot, so paintFrame draws any slot once a single
            // load has succeeded.
            loaded = true;
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative sprIndex skips the count and clears only the image. The bounds checks ignore
     * indices outside the arrays.
     */
    public void release(int imgIndex, int sprIndex) {
        if (sprIndex >= 0) {
            refCounts[sprIndex]--;
            if (refCounts[sprIndex] > 0) {
                return;
            }
        }
        if (imgIndex >= 0 && imgIndex < images.length) {
            images[imgIndex] = null;
        }
        if (sprIndex >= 0 && sprIndex < frameData.length) {
            frameData[sprIndex] = (int[][]) null;
            frameCounts[sprIndex] = 0;
            partData[sprIndex] = (int[][]) null;
            partCounts[sprIndex] = 0;
            regionData[sprIndex] = (int[][]) null;
            regionCounts[sprIndex] = 0;
        }
    }

    /**
     * The first image stored in a slot stays; later calls leave it unchanged.
     */
    public void setImage(Image imgData, int index) {
        if (images[index] == null) {
            images[index] = imgData;
        }
    }

    public void setFrame(int frame) {
        frameIndex = frame;
    }

    /**
     * The bound comes from the current frame, so setFrame must be called first for this check to
     * be right.
     */
    public void setPart(int index, int part) {
        if (part >= 0 && part < getPartCount(index)) {
            partIndex = part;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Replaces the current frame's transform with cornerTable[old][2]; e.g. 0 becomes 2.
     */
    void remapPart(int sprIndex) {
        int flip = frameData[sprIndex][frameIndex][2];
        frameData[sprIndex][frameIndex][2] = cornerTable[flip][2];
    }

    public int getPartCount(int index) {
        return frameData[index][frameIndex][1];
    }

    /**
     * A negative index is returned as it is, without touching the arrays.
     */
    public int getFrameParts(int index, int frame) {
        if (index < 0) {
            return index;
        }
        return frameData[index][frame][1];
    }

    /**
     * The frame's transform m decides the path: m 0 draws each placement at its stored offset, and
     * a placement with transform 0 uses GameRenderer.drawImageAt.
     */
    public void paintFrame(Graphics g, int imgIndex, int sprIndex) {
        if (g == null) {
            throw new NullPointerException();
        }
        if (!loaded) {
            return;
        }
        int m = frameData[sprIndex][frameIndex][2];
        if (m == 0) {
            int i = frameData[sprIndex][frameIndex][partIndex + 3];
            int count = partData[sprIndex][i][1];
            int pos = 3;
            for (int k = 0; k < count; k++) {
                int partX, partY;
                int curReg = partData[sprIndex][i][0 + pos];
                int x = partData[sprIndex][i][1 + pos] + offsetX;
                int y = partData[sprIndex][i][2 + pos] + offsetY;
                int t = partData[sprIndex][i][3 + pos];
                partX = regionData[sprIndex][curReg][0];
                partY = regionData[sprIndex][curReg][1];
                int partW = regionData[sprIndex][curReg][2];
                int partH = regionData[sprIndex][curReg][3];
                if (t == 0) {
                    GameRenderer.drawImageAt(images[imgIndex], x, y, partW, partH, partX, partY);
                } else {
                    drawPart(g, images[imgIndex], partX, partY, partW, partH, t, x, y, 0);
                }
                pos = pos + 4;
            }
        } else {
            int i = frameData[sprIndex][frameIndex][partIndex + 3];
            int count = partData[sprIndex][i][1];
            int pos = 3;
            for (int k = 0; k < count; k++) {
                int partX, partY;
                int curReg = partData[sprIndex][i][0 + pos];
                int x = partData[sprIndex][i][1 + pos] + offsetX;
                int y = partData[sprIndex][i][2 + pos] + offsetY;
                int t = partData[sprIndex][i][3 + pos];
                partX = regionData[sprIndex][curReg][0];
                partY = regionData[sprIndex][curReg][1];
                int partW = regionData[sprIndex][curReg][2];
                int partH = regionData[sprIndex][curReg][3];
                // dx and dy are the placement's negative offsets from the origin; e.g. x offset 5
                // and width 10 give dx -5.
                int dx = offsetX - x;
                int dy = offsetY - y;
                int tf = transformTable[t][m];
                // mirror or rotate the part's position around the sprite origin
                if (m == 1) {
                    y = offsetY - (partH - dy);
                } else if (m == 2) {
                    // Mirrors horizontally; with dx -5 and width 10, x becomes offsetX - 15, so
                    // the span 5..15 flips to -15..-5.
                    x = offsetX - (partW - dx);
                } else if (m == 3) {
                    x = offsetX - (partW - dx);
                    y = offsetY - (partH - dy);
                } else if (m == 4) {
                    // Transforms 4 to 7 swap the axes, so the y offset feeds x and the x offset
                    // feeds y.
                    x = offsetX - dy;
                    y = offsetY - dx;
                } else if (m == 5) {
                    x = offsetX - (partH - dy);
                    y = offsetY - dx;
                } else if (m == 6) {
                    x = offsetX - dy;
                    y = offsetY - (partW - dx);
                } else if (m == 7) {
                    x = offsetX - (partH - dy);
                    y = offsetY - (partW - dx);
                }
                if (tf == 0) {
                    GameRenderer.drawImageAt(images[imgIndex], x, y, partW, partH, partX, partY);
                } else {
                    drawPart(g, images[imgIndex], partX, partY, partW, partH, tf, x, y, 0);
                }
                pos = pos + 4;
            }
        }
    }

    public static void drawPart(Graphics g, Image img, int x1, int y1, int w, int h, int trans, int x2, int y2, int anchor) {
        // The clip is set to the destination rectangle and left in place afterwards; each call
        // adds one to GameRenderer.drawCount.
        g.setClip(x2, y2, w, h);
        g.drawRegion(img, x1, y1, w, h, trans, x2, y2, anchor);
        GameRenderer.drawCount++;
    }
}
