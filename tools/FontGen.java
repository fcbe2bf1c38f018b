import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

/**
 * Writes BitmapFont's f.dat: java -Djava.awt.headless=true tools/FontGen.java OUT NARROW GLYPHS
 * (gen_resources.py runs it). Glyph n is character n of GLYPHS, 12 rows of 12 pixels, two bytes a
 * row, high bit leftmost. Codes below NARROW are drawn 6 px apart, so they are fitted into 5 px;
 * the others are widened to fill up to 11 px.
 */
public class FontGen {
    public static void main(String[] args) throws Exception {
        String glyphs = args[2];
        int narrow = Integer.parseInt(args[1]);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[0]));
        out.writeShort(glyphs.length());
        for (int i = 0; i < glyphs.length(); i++) {
            boolean small = i < narrow;
            String c = glyphs.substring(i, i + 1);
            Font font = small ? new Font("DejaVu Sans Mono", Font.PLAIN, 11) : new Font("DejaVu Sans", Font.BOLD, 11);
            int room = small ? 5 : 11, cell = small ? 6 : 12;
            BufferedImage img = new BufferedImage(32, 12, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            double width = Math.max(1, g.getFontMetrics(font).stringWidth(c));
            g.setFont(font.deriveFont(AffineTransform.getScaleInstance(Math.min(small ? 0.85 : 1.3, room / width), 1)));
            g.drawString(c, 2, 10);
            // Centre the drawn columns in the cell.
            int left = 32, right = -1;
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 12; y++) {
                    if ((img.getRGB(x, y) & 255) > 127) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            int shift = (cell - (right - left + 1)) / 2 - left;
            for (int y = 0; y < 12; y++) {
                int row = 0;
                for (int x = left; x <= right && right >= 0; x++) {
                    if ((img.getRGB(x, y) & 255) > 127 && x + shift >= 0 && x + shift < 12) {
                        row |= 0x8000 >> (x + shift);
                    }
                }
                out.writeShort(row);
            }
        }
        out.close();
    }
}
