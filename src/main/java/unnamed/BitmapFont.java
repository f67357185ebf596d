/*
 * Draws text with a bitmap font that is read from the font.bin resource once, when the class is
 * first used. The static initializer fills a table from character to glyph index, each glyph's
 * width and column offset, and one shared pixel strip that holds every glyph side by side. Each
 * drawing method looks up a character, walks that glyph's columns of the strip and plots the set
 * pixels one by one. The outlined variants first stamp a ring in the outline color around each set
 * pixel. Characters missing from the table draw nothing and measure zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    /**
     * Indexed [row][column], with one row per glyph row and as many columns as all glyph widths
     * added together; a nonzero entry is a set pixel.
     */
    private static byte[][] glyphBitmaps;
    private static int[] glyphWidths;
    private static int[] glyphOffsets;
    /**
     * Maps a character code, boxed as an Integer, to its position in the charset read from the
     * resource.
     */
    private static Hashtable charIndex;
    private static boolean loaded;
    private static byte glyphHeight;
    /**
     * Width in pixels of a fixed sample string, measured once after loading.
     */
    public static int sampleWidth;

    /**
     * Sums the advance widths of the characters. For a character not in the table, get returns
     * null, unboxing it throws, and the catch skips that character. The sum is cast to short, so a
     * total above 32767 wraps.
     */
    private static short measureString(String s)
    {
        int total = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            Integer key = new Integer(s.charAt(i));
            try {
                int glyphIndex = ((Integer) charIndex.get(key)).intValue();
                total += glyphWidths[glyphIndex];
            } catch (Exception e) {
            }
        }
        return (short) total;
    }

    public static int charWidth(char ch)
    {
        try {
            return glyphWidths[((Integer) charIndex.get(new Integer(ch))).intValue()];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shifts the anchor point to the top-left corner and then draws in the chosen mode. HCENTER is
     * tested before RIGHT, so a 40-pixel string at x 100 with HCENTER starts at 80. BASELINE is
     * treated like VCENTER and takes off half the glyph height.
     */
    private static void drawAlignedString(Graphics g, String text, int x, int y, int anchor, int color, int outline, byte mode)
    {
        short width = measureString(text);
        int drawX = x - ((anchor & javax.microedition.lcdui.Graphics.HCENTER) != 0
                ? width >> 1
                : (anchor & javax.microedition.lcdui.Graphics.RIGHT) != 0
                ? width : 0);
        int drawY = y - ((anchor & javax.microedition.lcdui.Graphics.VCENTER) != 0
                ? glyphHeight >> 1
                : (anchor & javax.microedition.lcdui.Graphics.BOTTOM) != 0
                ? glyphHeight
                : (anchor & javax.microedition.lcdui.Graphics.BASELINE) != 0
                ? glyphHeight >> 1 : 0);

        // Modes 0 and 3 fill in color, mode 1 adds an outline, and mode 2 keeps the current
        // Graphics color; any other mode draws nothing.
        switch (mode) {
            case 0:
                drawStringInColor(g, text, drawX, drawY, color);
                break;
            case 1:
                drawOutlinedString(g, text, drawX, drawY, color, outline);
                break;
            case 2:
                drawString(g, text, drawX, drawY);
                break;
            case 3:
                drawStringInColor(g, text, drawX, drawY, color);
                break;
        }
    }

    private static void drawStringInColor(Graphics g, String text, int x, int y, int color)
    {
        int oldColor = g.getColor();
        g.setColor(color);
        drawString(g, text, x, y);
        g.setColor(oldColor);
    }

    /**
     * Returns the advance width so the caller can move its pen; 0 means the character is not in
     * the table.
     */
    public static final int drawChar(Graphics g, char ch, int x, int y)
    {
        Integer key = new Integer(ch);
        try {
            int glyphIndex = ((Integer) charIndex.get(key)).intValue();
            int width = glyphWidths[glyphIndex];
            int offset = glyphOffsets[glyphIndex];
            for (int row = 0; row < glyphHeight; row++) {
                for (int col = 0; col < width; col++) {
                    if (glyphBitmaps[row][col + offset] != 0) {
                        // A line from a point to the same point plots a single pixel.
                        g.drawLine(x + col, y + row, x + col, y + row);
                    }
                }
            }
            return width;
        } catch (Exception e) {
            return 0;
        }
    }

    public static final int drawCharOutlined(Graphics g, char ch, int x, int y, int fillColor, int outlineColor)
    {
        Integer key = new Integer(ch);
        try {
            int oldColor = g.getColor();
            int glyphIndex = ((Integer) charIndex.get(key)).intValue();
            int width = glyphWidths[glyphIndex];
            int offset = glyphOffsets[glyphIndex];
            // The outline pass draws in outlineColor under the fill pass.
            g.setColor(outlineColor);
            for (int row = 0; row < glyphHeight; row++) {
                for (int col = 0; col < width; col++) {
                    if (glyphBitmaps[row][col + offset] != 0) {
                        // drawRect with width and height 2 strokes the 3 by 3 square around the
                        // pixel, and the fill pass below covers its center.
                        g.drawRect(x + col - 1, y + row - 1, 2, 2);
                    }
                }
            }
            g.setColor(fillColor);
            for (int row = 0; row < glyphHeight; row++) {
                for (int col = 0; col < width; col++) {
                    if (glyphBitmaps[row][col + offset] != 0) {
                        g.drawLine(x + col, y + row, x + col, y + row);
                    }
                }
            }
            g.setColor(oldColor);
            return width;
        } catch (Exception e) {
            System.out.println(new StringBuffer("char: ").append(ch).toString());
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Each character moves the pen by its own width, and an unknown character adds 0.
     */
    public static final void drawString(Graphics g, String text, int x, int y)
    {
        int drawX = x;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            drawX += drawChar(g, text.charAt(i), drawX, y);
        }
    }

    public static final void drawOutlinedString(Graphics g, String text, int x, int y, int fillColor, int outlineColor)
    {
        int drawX = x;
        int length = text.length();
        int oldColor = g.getColor();

        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            Integer key = new Integer(ch);
            // An unknown character throws when its index is unboxed, so it neither draws nor moves
            // the pen.
            try {
                int glyphIndex = ((Integer) charIndex.get(key)).intValue();
                int width = glyphWidths[glyphIndex];
                int offset = glyphOffsets[glyphIndex];
                g.setColor(outlineColor);
                // A hyphen draws neither fill nor outline, but its width still moves the pen.
                if (ch != '-') {
                    for (int row = 0; row < glyphHeight; row++) {
                        for (int col = 0; col < width; col++) {
                            if (glyphBitmaps[row][col + offset] != 0) {
                                g.drawRect(drawX + col - 1, y + row - 1, 2, 2);
                            }
                        }
                    }
                    g.setColor(fillColor);
                    for (int row = 0; row < glyphHeight; row++) {
                        for (int col = 0; col < width; col++) {
                            if (glyphBitmaps[row][col + offset] != 0) {
                                g.drawLine(drawX + col, y + row, drawX + col, y + row);
                            }
                        }
                    }
                }
                drawX += width;
            } catch (Exception e) {
            }
        }
        // The color is restored once for the whole string.
        g.setColor(oldColor);
    }

    /**
     * Applies the same rule as drawAlignedString: half of v for HCENTER, all of v for RIGHT,
     * otherwise 0.
     */
    private static final int alignOffsetX(int anchor, int v)
    {
        if ((anchor & javax.microedition.lcdui.Graphics.HCENTER) != 0) {
            return v >> 1;
        } else if ((anchor & javax.microedition.lcdui.Graphics.RIGHT) != 0) {
            return v;
        } else {
            return 0;
        }
    }

    private static final int alignOffsetY(int anchor, int v)
    {
        if ((anchor & javax.microedition.lcdui.Graphics.VCENTER) != 0) {
            return v >> 1;
        } else if ((anchor & javax.microedition.lcdui.Graphics.BOTTOM) != 0) {
            return v;
        } else if ((anchor & javax.microedition.lcdui.Graphics.BASELINE) != 0) {
            return v >> 1;
        }
        return 0;
    }

    private static void drawRGBRegion(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
    {
        g.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Gives full opacity to a color whose alpha byte is zero, so 0x00FF0000 becomes 0xFFFF0000; a
     * color with any other alpha is returned unchanged.
     */
    private static int toOpaqueArgb(int color)
    {
        if ((color & 0xFF000000) == 0) {
            return 0xFF000000 | color;
        }
        return color;
    }

    private static void drawStringDefault(Graphics g, String text, int x, int y, int anchor, int color)
    {
        drawAlignedString(g, text, x, y, anchor, color, 0xFFFFFFFF, (byte) 0);
    }

    private static void drawStringAt(Graphics g, String text, int x, int y, int anchor, int color, int outline)
    {
        // An outline of -1, which is 0xFFFFFFFF, picks plain mode 0; any other outline color picks
        // outlined mode 1.
        drawAlignedString(g, text, x, y, anchor, color, outline, (byte) (outline == -1 ? 0 : 1));
    }

    static {
        // The stream holds a UTF charset string, one glyph-height byte, one width byte per charset
        // character, and then the packed pixel bits.
        if (glyphBitmaps == null) {
            charIndex = new Hashtable();
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/font.bin"));
            try {
                String charset = stream.readUTF();
                glyphHeight = stream.readByte();
                int length = charset.length();
                glyphWidths = new int[length];
                glyphOffsets = new int[length];
                int xOffset = 0;
                for (int i = 0; i < length; i++) {
                    glyphWidths[i] = stream.readByte();
                    // Offsets add up the widths before them, so widths 3, 5 and 4 give offsets 0,
                    // 3 and 8 and a strip 12 columns wide.
                    glyphOffsets[i] = xOffset;
                    xOffset += glyphWidths[i];
                    charIndex.put(new Integer(charset.charAt(i)), new Integer(i));
                }
                glyphBitmaps = new byte[glyphHeight][xOffset];
                // Glyph pixels are packed one bit each, least significant bit first
                int bitPos = 7;
                byte currentByte = 0;
                for (int row = 0; row < glyphHeight; row++) {
                    for (int col = 0; col < xOffset; col++) {
                        // bitPos starts at 7, so the first step reaches 8 and reads the first
                        // byte. It is never reset between rows, so rows are not byte-aligned. With
                        // 12 columns, row 0 uses all of byte 0 and the low 4 bits of byte 1, and
                        // row 1 begins with the upper 4 bits of byte 1.
                        bitPos++;
                        if (bitPos >= 8) {
                            bitPos = 0;
                            currentByte = stream.readByte();
                        }
                        if ((currentByte & 1) != 0) {
                            glyphBitmaps[row][col] = 1;
                        }
                        // The shift copies the sign bit in, but those bits are never tested,
                        // because a fresh byte is read after eight shifts.
                        currentByte = (byte) (currentByte >> 1);
                    }
                }
                stream.close();
                sampleWidth = measureString("nhung");
            } catch (Exception e) {
                // A failed read prints the stack trace and leaves in place whatever was built
                // before the failure.
                e.printStackTrace();
            }
        }
    }
}
