/*
 * Renders text from a bitmap glyph sheet read from /bin/f.dat, in which each glyph takes 24 bytes:
 * 12 rows of 12 pixels. Text arrives as arrays of glyph indices, and every draw routine moves x on
 * by a full or half glyph width, treating codes below a limit as narrow. A negative colour picks
 * the per-row gradient in the static palette, so buildPalette must fill it first. loadTable is a
 * separate reader for tables of shorts from any resource.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {
    private static byte glyphWidth = 12;
    // Codes below this value are drawn at half width
    private static byte narrowLimit = 46;
    static int[] palette = new int[12];
    /**
     * Loaded in the field initializer, so the glyph data is in place before the constructor body
     * runs and before any drawGlyph call.
     */
    private byte[] glyphData = loadGlyphs();

    public BitmapFont() {
        glyphWidth = 12;
    }

    /**
     * If reading fails, the stack trace is printed and whatever bData held is returned: null, or
     * an array that is only partly filled.
     */
    public byte[] loadGlyphs() {
        byte[] bData = null;
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/bin/f.dat"));
        try {
            // The leading unsigned short is the glyph count, at 24 bytes each; for example, 100
            // glyphs means 2400 bytes.
            bData = new byte[dataInputStream.readUnsignedShort() * 24];
            dataInputStream.readFully(bData);
            dataInputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bData;
    }

    /**
     * Reads a short row count, then for each row a short byte length that is halved into a count
     * of shorts; a length of 6 gives 3 values, each sign-extended to int. If reading fails, a
     * partial array or null is returned.
     */
    public int[][] loadTable(String resourcePath) {
        int[][] result = (int[][]) null;
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        try {
            short count = dataInputStream.readShort();
            result = new int[count][];
            for (int i = 0; i < count; i++) {
                int subCount = dataInputStream.readShort() / 2;
                result[i] = new int[subCount];
                for (int j = 0; j < subCount; j++) {
                    result[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    // Fills the palette with a 12-step gradient, one colour per glyph row
    public void buildPalette(int fromColor, int toColor) {
        // Each channel's step is the difference divided by 12 with truncation, so row 11 stops
        // short of toColor; red going from 0 to 240 steps by 20 and ends at 220.
        int rDiff = ((toColor >> 16) - (fromColor >> 16)) / 12;
        int gDiff = ((toColor >> 8 & 255) - (fromColor >> 8 & 255)) / 12;
        int bDiff = ((toColor & 255) - (fromColor & 255)) / 12;
        for (int i = 0; i < 12; i++) {
            // The addition happens before the shift, and the mask keeps the result in the red
            // byte; green is handled the same way.
            int r = (fromColor >> 16) + rDiff * i << 16 & 16711680;
            int g = (fromColor >> 8 & 255) + gDiff * i << 8 & 65280;
            int blue = (fromColor & 255) + bDiff * i;
            palette[i] = r | g | blue;
        }
    }

    // Each glyph is 12 rows of two bytes: 8 pixels from the first, 4 from the second
    public void drawGlyph(Graphics g, int charCode, int x, int y, int color) {
        int offset = charCode * 24;
        for (int row = 0; row < 12; row++) {
            byte rowData = this.glyphData[offset++];
            // A negative colour takes palette[row], giving each row its own gradient shade.
            g.setColor(color < 0 ? palette[row] : color);
            for (int bit = 0; bit < 8; bit++) {
                // Testing 128 >> bit reads the most significant bit first, so bit 0 is the
                // leftmost pixel.
                if ((rowData & 128 >> bit) != 0) {
                    g.fillRect(x + bit, y + row, 1, 1);
                }
            }
            byte rowData2 = this.glyphData[offset++];
            // Only the top four bits of the second byte are used, drawn as columns 8 to 11.
            for (int bit2 = 0; bit2 < 4; bit2++) {
                if ((rowData2 & 128 >> bit2) != 0) {
                    g.fillRect((x + bit2) + 8, y + row, 1, 1);
                }
            }
        }
    }

    public void drawGlyphOutlined(Graphics g, int charCode, int x, int y, int outlineColor, int fillColor) {
        g.setClip(0, 0, 240, 320);
        // Four copies shifted one pixel left, up, right and down form the outline. The fill is
        // drawn last so it sits on top.
        drawGlyph(g, charCode, x - 1, y, outlineColor);
        drawGlyph(g, charCode, x, y - 1, outlineColor);
        drawGlyph(g, charCode, x + 1, y, outlineColor);
        drawGlyph(g, charCode, x, y + 1, outlineColor);
        drawGlyph(g, charCode, x, y, fillColor);
    }

    public void drawWordsOutlined(Graphics g, int[] wordCodes, int startX, int y, int outlineColor, int fillColor, int extraSpacing) {
        g.setClip(0, 0, 240, 320);
        int wordCount = wordCodes.length;
        // Shifts left by the code count times 12, divided by extraSpacing. With 5 codes and
        // extraSpacing 2, that is 60 / 2 = 30. When extraSpacing is not positive, the divisor is
        // larger than the numerator, so there is no shift.
        int centeredStartX = startX - ((wordCount * 12) / (extraSpacing > 0 ? extraSpacing : (wordCount * 12) + 1));
        if (extraSpacing > 0) {
            for (int i = 0; i < wordCount; i++) {
                if (wordCodes[i] < 20) {
                    // Adds back part of the shift for each half-width code; with extraSpacing 2,
                    // that is 3 pixels per narrow code.
                    centeredStartX += 6 / extraSpacing;
                }
            }
        }
        int currentOffset = 0;
        for (int i2 = 0; i2 < wordCount; i2++) {
            drawGlyphOutlined(g, wordCodes[i2], centeredStartX + currentOffset, y, outlineColor, fillColor);
            // Here the narrow cut-off is 20, not narrowLimit, and the advance is a fixed 6 or 12
            // pixels.
            currentOffset += wordCodes[i2] < 20 ? 6 : 12;
        }
    }

    public void drawWords(Graphics g, int[] wordCodes, int startX, int y, int widthPerChar, int threshold) {
        g.setClip(0, 0, 240, 320);
        int wordCount = wordCodes.length;
        int currentOffset = 0;
        for (int i = 0; i < wordCount; i++) {
            // The threshold value is passed on as the colour, so a negative value draws with the
            // palette gradient.
            drawGlyph(g, wordCodes[i], startX + currentOffset, y, threshold);
            if (wordCodes[i] < narrowLimit) {
                // Integer halving, so a widthPerChar of 11 advances narrow codes by 5.
                currentOffset += widthPerChar / 2;
            } else {
                currentOffset += widthPerChar;
            }
        }
    }

    public void drawWordsCentered(Graphics g, int[] wordCodes, int startX, int y, int widthPerChar, int threshold, int spacing) {
        g.setClip(0, 0, 240, 320);
        int wordCount = wordCodes.length;
        int currentOffset = 0;
        // Centres the same way as drawWordsOutlined, assuming 12 pixels per code even though the
        // advance below uses widthPerChar.
        int centeredStartX = startX - ((wordCount * 12) / (spacing > 0 ? spacing : (wordCount * 12) + 1));
        if (spacing > 0) {
            for (int i = 0; i < wordCount; i++) {
                if (wordCodes[i] < narrowLimit) {
                    centeredStartX += 6 / spacing;
                }
            }
        }
        for (int i2 = 0; i2 < wordCount; i2++) {
            drawGlyph(g, wordCodes[i2], centeredStartX + currentOffset, y, threshold);
            if (wordCodes[i2] < narrowLimit) {
                currentOffset += widthPerChar / 2;
            } else {
                currentOffset += widthPerChar;
            }
        }
    }

    /**
     * Leaves the caller's clip in place and ignores widthPerChar, always advancing by glyphWidth
     * or half of it.
     */
    public void drawWordsPacked(Graphics g, int[] wordCodes, int startX, int y, int widthPerChar, int threshold) {
        int wordCount = wordCodes.length;
        int currentOffset = 0;
        for (int i = 0; i < wordCount; i++) {
            drawGlyph(g, wordCodes[i], startX + currentOffset, y, threshold);
            if (wordCodes[i] < narrowLimit) {
                currentOffset += glyphWidth / 2;
            } else {
                currentOffset += glyphWidth;
            }
        }
    }

    // Returns the index where drawing stopped once maxLines is reached, the line count when maxLines is negative, else -1
    public int drawWrapped(Graphics g, int[] wordCodes, int startIndex, int startX, int y, int maxWidth, int lineHeight, int maxLines, int color) {
        int wordCount = wordCodes.length;
        int line = 0;
        int currentOffset = 0;
        for (int i = startIndex; i < wordCount; i++) {
            drawGlyph(g, wordCodes[i], startX + currentOffset, y + (lineHeight * line), color);
            if (wordCodes[i] < narrowLimit) {
                currentOffset += glyphWidth / 2;
            } else {
                currentOffset += glyphWidth;
            }
            // Wraps once less than one full glyph width is left. With maxWidth 100, eight wide
            // glyphs reach 96, and since 4 is less than 12 the next glyph starts a new line.
            if (maxWidth - currentOffset < glyphWidth) {
                currentOffset = 0;
                line++;
                if (line >= maxLines && maxLines >= 0) {
                    // Returns the index of the last glyph drawn, so the caller can resume at i +
                    // 1. When maxLines is 0, the first wrap returns.
                    return i;
                }
            }
        }
        if (maxLines < 0) {
            // With no limit, this is the number of wraps, which is the zero-based index of the
            // last line.
            return line;
        }
        return -1;
    }
}
