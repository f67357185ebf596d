/*
 * Draws the game's screens through MIDP Graphics: a wrap-around back buffer for tile maps,
 * bordered frames and panels, text, numbers and bars. createBuffer must run before the tile and
 * sprite helpers. Those helpers write into bufferGraphics at positions rotated by scrollX and
 * scrollY, cutting each cell into up to four clipped pieces. drawBufferWrapped undoes that
 * rotation when copying the buffer to the screen. All state is static and shared: the scroll
 * origin, clipScratch, one saved colour-and-clip slot, the side-table arrays and the digit buffer.
 * The translating helpers work in pairs: drawCheckerBackground with restoreOrigin, and
 * applyViewOffset with drawLetterboxBars.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members, so every caller shares one back buffer, one scroll origin and the
 * scratch arrays below.
 */
public final class RenderUtil {

    // --- Back-buffer (the shared off-screen drawing surface) ---
    private static Image buffer;
    /**
     * Drawing context of the back buffer, set by createBuffer and null until then; the tile and
     * sprite helpers write through it.
     */
    public static Graphics bufferGraphics;
    /**
     * Copied from GameConfig.viewWidth and viewHeight when the buffer is made; these sizes are
     * also the period of the scroll wrap.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Logical column lx is stored at buffer column (lx - scrollX) mod bufferWidth; scrollBuffer
     * keeps this within 0..bufferWidth and clearBuffer resets it to 0.
     */
    private static int scrollX;
    /**
     * Vertical counterpart of scrollX, wrapping by bufferHeight.
     */
    private static int scrollY;

    // Reusable clip rect scratch for wrapped drawing
    // Layout: [x1, y1, x2, y2]
    private static int[] clipScratch = new int[4];

    // --- Secondary off-screen buffer ---
    private static Image secondBuffer;
    /**
     * Context of the second image, null until createSecondBuffer runs; no method here draws into
     * it.
     */
    public static Graphics secondGraphics;
    /**
     * Size given to the first createSecondBuffer call.
     */
    public static int secondWidth;
    public static int secondHeight;

    // =========================================================================
    // Buffer management
    // =========================================================================

    public static void createBuffer() {
        // Only the first call allocates; later calls keep the existing image. When free memory is
        // below width * height * 2 bytes (240 x 320 gives 153,600), it requests garbage collection
        // and waits four seconds before allocating, ignoring an interrupted sleep. The new buffer
        // is cleared to black with the scroll origin at 0,0.
        if (buffer == null) {
            bufferWidth = GameConfig.viewWidth;
            bufferHeight = GameConfig.viewHeight;
            if (Runtime.getRuntime().freeMemory() < (bufferWidth * bufferHeight << 1)) {
                System.gc();
                try {
                    Thread.sleep(4000L);
                } catch (Exception e) {
                }
            }

            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setFont(GameConfig.font);
            clearBuffer();
        }
    }

    /**
     * Moves the scroll origin with wrap, for example with bufferWidth 240. scrollX 230 plus dx 20
     * gives 250, then 10; scrollX 5 plus dx -15 gives -10, then 230. Only one correction is
     * applied per axis, so the result lands in 0..bufferWidth only when the step is no larger than
     * the buffer size. No pixels move; only the mapping used by the drawing helpers changes.
     */
    public static void scrollBuffer(int dx, int dy) {
        scrollX += dx;
        scrollY += dy;
        if (scrollX > bufferWidth) {
            scrollX -= bufferWidth;
        } else if (scrollX < 0) {
            scrollX += bufferWidth;
        }

        if (scrollY > bufferHeight) {
            scrollY -= bufferHeight;
        } else if (scrollY < 0) {
            scrollY += bufferHeight;
        }
    }

    // =========================================================================
    // Wrapped sprite drawing (tiles wrap at buffer edges)
    // =========================================================================

    private static void drawSpriteWrapped(SpriteSheet sprite, int frame, int x, int y) {
        // Cuts the logical sprite rectangle along x = scrollX and y = scrollY into four pieces.
        // Pieces left of scrollX land at buffer column lx + bufferWidth - scrollX, pieces right of
        // it at lx - scrollX, and rows follow the same rule. Example with bufferWidth 240, scrollX
        // 40 and a 16-pixel sprite at x 32: columns 32..39 go to 232..239 and columns 40..47 go to
        // 0..7.
        int spriteW = sprite.getFrameWidth();
        int spriteH = sprite.getFrameHeight();

        // Quadrant 1: sprite overlaps top-left of scroll origin
        clipScratch[0] = Math.max(x, 0);
        clipScratch[1] = Math.max(y, 0);
        clipScratch[2] = Math.min(x + spriteW, scrollX);
        clipScratch[3] = Math.min(y + spriteH, scrollY);
        // Zero or negative sizes mean the sprite does not reach this quadrant, and the piece is
        // skipped.
        int w1 = clipScratch[2] - clipScratch[0];
        int h1 = clipScratch[3] - clipScratch[1];
        if (w1 > 0 && h1 > 0) {
            // Offset of the piece inside the frame; it selects the visible part and also moves the
            // frame origin back.
            int srcX1 = clipScratch[0] - x;
            int srcY1 = clipScratch[1] - y;
            int dstX1 = (clipScratch[0] + bufferWidth) - scrollX;
            int dstY1 = (clipScratch[1] + bufferHeight) - scrollY;
            // The destination is passed as dst-src because paintFrameClipped places the whole
            // frame, and srcX/srcY select the visible part within it.
            sprite.paintFrameClipped(bufferGraphics, frame,
                    dstX1 - srcX1, dstY1 - srcY1,
                    srcX1, srcY1, w1, h1);
        }

        // Quadrant 2: sprite overlaps top-right
        clipScratch[0] = Math.max(x, scrollX);
        clipScratch[1] = Math.max(y, 0);
        clipScratch[2] = Math.min(x + spriteW, bufferWidth);
        clipScratch[3] = Math.min(y + spriteH, scrollY);
        int w2 = clipScratch[2] - clipScratch[0];
        int h2 = clipScratch[3] - clipScratch[1];
        if (w2 > 0 && h2 > 0) {
            int srcX2 = clipScratch[0] - x;
            int srcY2 = clipScratch[1] - y;
            // Right of scrollX no horizontal wrap is needed, only the vertical shift by
            // bufferHeight - scrollY.
            int dstX2 = clipScratch[0] - scrollX;
            int dstY2 = (clipScratch[1] + bufferHeight) - scrollY;
            sprite.paintFrameClipped(bufferGraphics, frame,
                    dstX2 - srcX2, dstY2 - srcY2,
                    srcX2, srcY2, w2, h2);
        }

        // Quadrant 3: sprite overlaps bottom-left
        clipScratch[0] = Math.max(x, 0);
        clipScratch[1] = Math.max(y, scrollY);
        clipScratch[2] = Math.min(x + spriteW, scrollX);
        clipScratch[3] = Math.min(y + spriteH, bufferHeight);
        int w3 = clipScratch[2] - clipScratch[0];
        int h3 = clipScratch[3] - clipScratch[1];
        if (w3 > 0 && h3 > 0) {
            int srcX3 = clipScratch[0] - x;
            int srcY3 = clipScratch[1] - y;
            // Below scrollY only the horizontal wrap applies.
            int dstX3 = (clipScratch[0] + bufferWidth) - scrollX;
            int dstY3 = clipScratch[1] - scrollY;
            sprite.paintFrameClipped(bufferGraphics, frame,
                    dstX3 - srcX3, dstY3 - srcY3,
                    srcX3, srcY3, w3, h3);
        }

        // Quadrant 4: sprite overlaps bottom-right
        clipScratch[0] = Math.max(x, scrollX);
        clipScratch[1] = Math.max(y, scrollY);
        clipScratch[2] = Math.min(x + spriteW, bufferWidth);
        clipScratch[3] = Math.min(y + spriteH, bufferHeight);
        int w4 = clipScratch[2] - clipScratch[0];
        int h4 = clipScratch[3] - clipScratch[1];
        if (w4 > 0 && h4 > 0) {
            int srcX4 = clipScratch[0] - x;
            int srcY4 = clipScratch[1] - y;
            // A plain shift by the scroll origin; with scroll 0,0 this is the only quadrant an
            // in-range sprite reaches, and it draws at x, y unchanged.
            int dstX4 = clipScratch[0] - scrollX;
            int dstY4 = clipScratch[1] - scrollY;
            sprite.paintFrameClipped(bufferGraphics, frame,
                    dstX4 - srcX4, dstY4 - srcY4,
                    srcX4, srcY4, w4, h4);
        }
    }

    // =========================================================================
    // Buffer -> screen copy (with wrap-around)
    // =========================================================================

    public static void drawBufferClip(Graphics graphics, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        // Copies the buffer unrotated to x, y, limited to the given rectangle. setClip replaces
        // the caller's clip instead of intersecting with it; colour and clip are put back through
        // the shared save slot.
        saveGraphicsState(graphics);
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(buffer, x, y, 0);
        restoreGraphicsState(graphics);
    }

    /**
     * Each pass draws the whole image offset so buffer column bufferWidth - scrollX lands at
     * screen 0. With bufferWidth 240 and scrollX 40, the left passes draw at x -200 and show
     * buffer columns 200..239 on screen 0..39. The right passes draw at x 40 and show columns from
     * 0 onward. A zero scroll value skips the matching left or top passes.
     */
    public static void drawBufferWrapped(Graphics graphics, int viewW, int viewH) {
        // The caller's clip bounds each pass but is not put back; on return the clip is whatever
        // the last pass drawn set.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Top-left
        if (scrollX > 0 && scrollY > 0) {
            graphics.setClip(Math.max(clipX, 0), Math.max(clipY, 0),
                    Math.min(scrollX, clipWidth), Math.min(scrollY, clipHeight));
            graphics.drawImage(buffer, -(bufferWidth - scrollX), -(bufferHeight - scrollY), 0);
        }

        // Top-right
        if (viewW - scrollX > 0 && scrollY > 0) {
            graphics.setClip(Math.max(clipX, scrollX), Math.max(clipY, 0),
                    Math.min(viewW - scrollX, clipWidth), Math.min(scrollY, clipHeight));
            graphics.drawImage(buffer, scrollX, -(bufferHeight - scrollY), 0);
        }

        // Bottom-left
        if (scrollX > 0 && viewH - scrollY > 0) {
            graphics.setClip(Math.max(clipX, 0), Math.max(clipY, scrollY),
                    Math.min(scrollX, clipWidth), Math.min(viewH - scrollY, clipHeight));
            graphics.drawImage(buffer, -(bufferWidth - scrollX), scrollY, 0);
        }

        // Bottom-right
        if (viewW - scrollX > 0 && viewH - scrollY > 0) {
            graphics.setClip(Math.max(clipX, scrollX), Math.max(clipY, scrollY),
                    Math.min(viewW - scrollX, clipWidth), Math.min(viewH - scrollY, clipHeight));
            graphics.drawImage(buffer, scrollX, scrollY, 0);
        }
    }

    /**
     * Needs bufferGraphics, so createBuffer must have run. Resetting the scroll together with the
     * fill makes logical and buffer coordinates match again.
     */
    public static void clearBuffer() {
        scrollX = 0;
        scrollY = 0;
        bufferGraphics.setColor(0);
        // The clip is widened to the whole buffer first, so a clip left by earlier drawing cannot
        // limit the fill.
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Blanks the 16 x 16 cell at logical x, y with the same four-way split as drawSpriteWrapped,
     * so an empty map cell replaces whatever the rotated buffer held there. bufferGraphics stays
     * set to black afterwards.
     */
    private static void fillBlackTile(int x, int y) {
        bufferGraphics.setColor(0);

        // Quadrant 1
        clipScratch[0] = Math.max(x, 0);
        clipScratch[1] = Math.max(y, 0);
        clipScratch[2] = Math.min(x + 16, scrollX);
        clipScratch[3] = Math.min(y + 16, scrollY);
        int w1 = clipScratch[2] - clipScratch[0];
        int h1 = clipScratch[3] - clipScratch[1];
        if (w1 > 0 && h1 > 0) {
            int dx1 = (clipScratch[0] + bufferWidth) - scrollX;
            int dy1 = (clipScratch[1] + bufferHeight) - scrollY;
            bufferGraphics.fillRect(dx1, dy1, w1, h1);
        }

        // Quadrant 2
        clipScratch[0] = Math.max(x, scrollX);
        clipScratch[1] = Math.max(y, 0);
        clipScratch[2] = Math.min(x + 16, bufferWidth);
        clipScratch[3] = Math.min(y + 16, scrollY);
        int w2 = clipScratch[2] - clipScratch[0];
        int h2 = clipScratch[3] - clipScratch[1];
        if (w2 > 0 && h2 > 0) {
            int dx2 = clipScratch[0] - scrollX;
            int dy2 = (clipScratch[1] + bufferHeight) - scrollY;
            bufferGraphics.fillRect(dx2, dy2, w2, h2);
        }

        // Quadrant 3
        clipScratch[0] = Math.max(x, 0);
        clipScratch[1] = Math.max(y, scrollY);
        clipScratch[2] = Math.min(x + 16, scrollX);
        clipScratch[3] = Math.min(y + 16, bufferHeight);
        int w3 = clipScratch[2] - clipScratch[0];
        int h3 = clipScratch[3] - clipScratch[1];
        if (w3 > 0 && h3 > 0) {
            int dx3 = (clipScratch[0] + bufferWidth) - scrollX;
            int dy3 = clipScratch[1] - scrollY;
            bufferGraphics.fillRect(dx3, dy3, w3, h3);
        }

        // Quadrant 4
        clipScratch[0] = Math.max(x, scrollX);
        clipScratch[1] = Math.max(y, scrollY);
        clipScratch[2] = Math.min(x + 16, bufferWidth);
        clipScratch[3] = Math.min(y + 16, bufferHeight);
        int w4 = clipScratch[2] - clipScratch[0];
        int h4 = clipScratch[3] - clipScratch[1];
        if (w4 > 0 && h4 > 0) {
            int dx4 = clipScratch[0] - scrollX;
            int dy4 = clipScratch[1] - scrollY;
            bufferGraphics.fillRect(dx4, dy4, w4, h4);
        }
    }

    /**
     * Only the first call allocates, so a later call with another size changes nothing and
     * secondWidth and secondHeight keep the first size. It uses the same low-memory wait as
     * createBuffer, but the image is not given clearBuffer's black fill.
     */
    public static void createSecondBuffer(int width, int height) {
        if (secondBuffer == null) {
            if (Runtime.getRuntime().freeMemory() < (width * height << 1)) {
                System.gc();
                try {
                    Thread.sleep(4000L);
                } catch (Exception e) {
                }
            }

            secondWidth = width;
            secondHeight = height;
            secondBuffer = Image.createImage(width, height);
            secondGraphics = secondBuffer.getGraphics();
            secondGraphics.setFont(GameConfig.font);
        }
    }

    // =========================================================================
    // Color fill
    // =========================================================================

    public static void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
        // Leaves the colour set on graphics; drawFrameSet saves and restores around it.
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    // =========================================================================
    // Frame / border drawing
    // =========================================================================

    private static void saveGraphicsState(Graphics graphics) {
        // One shared slot, so a second save before the matching restore overwrites the first
        // state; these pairs must not nest. drawBufferClip, the frame helpers, the shadow text
        // helpers, drawGlyph and drawNumber all use it.
        savedColor = graphics.getColor();
        savedClip[0] = graphics.getClipX();
        savedClip[1] = graphics.getClipY();
        savedClip[2] = graphics.getClipWidth();
        savedClip[3] = graphics.getClipHeight();
    }

    private static void restoreGraphicsState(Graphics graphics) {
        graphics.setColor(savedColor);
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    // --- Frame style data tables ---

    private static final int[] plainBorderColors = new int[]{2381183, 0, 0};

    /**
     * Reads colors as triples of colour, horizontal inset and vertical inset, and fills the
     * rectangle shrunk by both insets on each side. For example, x 10 and w 100 with inset 2 fills
     * from 12, 96 wide. Only colours above 0 are filled, so a 0 entry is skipped rather than
     * painted. A null table draws nothing, and the length must be a multiple of three.
     */
    public static void drawFrameSet(Graphics graphics, int x, int y, int w, int h, int[] colors) {
        if (colors == null) {
            return;
        }
        saveGraphicsState(graphics);
        int length = colors.length;
        for (int i = 0; i < length; i += 3) {
            int fx = x + colors[i + 1];
            int fy = y + colors[i + 2];
            int fw = w - 2 * colors[i + 1];
            int fh = h - 2 * colors[i + 2];
            int color;
            if ((color = colors[i]) > 0) {
                fillRectColor(graphics, fx, fy, fw, fh, color);
            }
        }
        restoreGraphicsState(graphics);
    }

    /**
     * Draws edge lines for each side, then the corner frames. layers holds one table per side: 0
     * left, 1 right, 2 top, 3 bottom. Each table lists colour, x offset and y offset triples, and
     * a null side draws nothing. Side lines are shortened at both ends by the corner frame size so
     * they stop where corners start. With no sprite that size is 0 and lines run the full length.
     */
    private static void drawLayeredFrame(Graphics graphics, int x, int y, int w, int h, int[][] layers, SpriteSheet sprite, int cornerStyle) {
        saveGraphicsState(graphics);
        int spriteW = 0;
        int spriteH = 0;
        if (sprite != null) {
            spriteW = sprite.getFrameWidth();
            spriteH = sprite.getFrameHeight();
        }

        int length = layers.length;

        for (int side = 0; side < length; ++side) {
            int[] layer;
            if ((layer = layers[side]) != null) {
                for (int i = 0; i < layer.length; i += 3) {
                    int dx = 0;
                    int dy = 0;
                    int dw = 0;
                    int dh = 0;
                    switch (side) {
                        case 0:
                        case 1:
                            dx = x + layer[i + 1];
                            dy = y + spriteH + layer[i + 2];
                            dw = w - (layer[i + 1] << 1);
                            // Because + binds tighter than <<, (spriteH + offset) << 1 removes
                            // spriteH + offset at both ends. Example: h 60, spriteH 8, offset 0
                            // gives a line from y + 8 with dh 44, ending at y + 52.
                            dh = h - (spriteH + layer[i + 2] << 1);
                            break;
                        case 2:
                        case 3:
                            dx = x + spriteW + layer[i + 1];
                            dy = y + layer[i + 2];
                            dw = w - (spriteW + layer[i + 1] << 1);
                            dh = h - (layer[i + 2] << 1);
                    }

                    // Unlike drawFrameSet, a colour of 0 is drawn here; only negative colours skip
                    // a line.
                    int color = layer[i];
                    if (side >= 0 && color >= 0) {
                        graphics.setColor(color);
                        switch (side) {
                            case 0:
                                graphics.drawLine(dx, dy, dx, dy + dh);
                                break;
                            case 1:
                                // Right and bottom lines sit one pixel inside the far edge, at dx
                                // + dw - 1 and dy + dh - 1.
                                graphics.drawLine(dx + dw - 1, dy, dx + dw - 1, dy + dh);
                                break;
                            case 2:
                                graphics.drawLine(dx, dy, dx + dw, dy);
                                break;
                            case 3:
                                graphics.drawLine(dx, dy + dh - 1, dx + dw, dy + dh - 1);
                        }
                    }
                }
            }
        }

        if (sprite != null) {
            // Style 0 draws all four corner frames 0..3. Style 1 draws only the two top corners,
            // matching drawInset style 1, which omits the bottom side. Other values draw no
            // corners.
            switch (cornerStyle) {
                case 0:
                    sprite.draw(graphics, 0, x, y);
                    sprite.draw(graphics, 1, x + w - spriteW, y);
                    sprite.draw(graphics, 2, x, y + h - spriteH);
                    sprite.draw(graphics, 3, x + w - spriteW, y + h - spriteH);
                    break;
                case 1:
                    sprite.draw(graphics, 0, x, y);
                    sprite.draw(graphics, 1, x + w - spriteW, y);
            }
        }

        restoreGraphicsState(graphics);
    }

    /**
     * Fills the full rectangle starting at x 0 with the single plainBorderColors entry, whose
     * insets are zero.
     */
    public static void drawPlainFrame(Graphics graphics, int y, int width, int height) {
        drawFrameSet(graphics, 0, y, width, height, plainBorderColors);
    }

    /**
     * Three colours with y offsets 0, 1 and 2, giving three stacked lines on the top and bottom
     * sides.
     */
    private static final int[] edgeStyleA = new int[]{3997833, 0, 0, 16777215, 0, 1, 9191658, 0, 2};
    /**
     * The same colours with x offsets 0, 1 and 2, giving three adjacent columns on the left and
     * right sides.
     */
    private static final int[] edgeStyleB = new int[]{3997833, 0, 0, 16777215, 1, 0, 9191658, 2, 0};

    /**
     * Writes into the shared layerSet array, so these tables stay there after the call. Corner
     * style 0 draws all four corner frames of sheet 6021.
     */
    public static void drawRaisedFrame(Graphics graphics, int x, int y, int w, int h) {
        SpriteSheet sprite = ResourceCache.getImage(6021);
        layerSet[0] = edgeStyleB;
        layerSet[1] = edgeStyleB;
        layerSet[2] = edgeStyleA;
        layerSet[3] = edgeStyleA;
        drawLayeredFrame(graphics, x, y, w, h, layerSet, sprite, 0);
    }

    /**
     * Computed once at class initialisation from GameConfig.viewWidth as set at that moment: 30
     * when the view is wider than 200 pixels, else 12.
     */
    public static final int   softKeyBarHeight = GameConfig.viewWidth > 200 ? 30 : 12;

    // Frame style color tables
    private static final int[] frameStyleLight = new int[]{16570355, 0, 0};
    private static final int[] frameStyleMid = new int[]{10586026, 0, 0};
    /**
     * Holds the same entries as frameStyleMid but is not final, so it can be replaced at run time.
     */
    private static int[]       frameStyleDark  = new int[]{10586026, 0, 0};

    /**
     * Styles 0, 1 and 2 pick a colour table. Any other value leaves colors null, and drawFrameSet
     * then draws nothing. The panel is inset 2 pixels on every side before the table's own insets
     * apply.
     */
    public static void fillPanel(Graphics graphics, int x, int y, int w, int h, int style) {
        int[] colors = null;
        switch (style) {
            case 0:
                colors = frameStyleLight;
                break;
            case 1:
                colors = frameStyleMid;
                break;
            case 2:
                colors = frameStyleDark;
        }
        drawFrameSet(graphics, x + 2, y + 2, w - 4, h - 4, colors);
    }

    /**
     * One colour three times with y offsets 0, 1 and 2: three rows on the top and bottom sides,
     * and overlapping lines in one column on the left and right.
     */
    private static int[] flatStyle   = new int[]{16570355, 0, 0, 16570355, 0, 1, 16570355, 0, 2};
    /**
     * Same entries as edgeStyleA and edgeStyleB, held in separate arrays for drawInset.
     */
    private static int[] edgeStyleC  = new int[]{3997833, 0, 0, 16777215, 0, 1, 9191658, 0, 2};
    private static int[] edgeStyleD  = new int[]{3997833, 0, 0, 16777215, 1, 0, 9191658, 2, 0};
    /**
     * drawInset overwrites layerSetScratch on every call and drawRaisedFrame overwrites layerSet,
     * so neither holds anything meaningful between calls.
     */
    private static final int[][] layerSetScratch = new int[4][];
    private static final int[][] layerSet = new int[4][];

    /**
     * Picks the side tables, corner sheet and corner style, then hands off to drawLayeredFrame.
     * Style 0 draws all sides and four corners from sheet 6021. Style 1 drops the bottom side and
     * draws only the top corners. Style 3 draws corners from sheet 6028 with no lines. Style 4
     * uses flatStyle on every side with sheet 6028 corners. Style 2 and any other value fall to
     * the default branch and draw nothing.
     */
    public static void drawInset(Graphics graphics, int x, int y, int w, int h, int style) {
        SpriteSheet sprite = null;
        int cornerStyle = 0;
        switch (style) {
            case 0:
                layerSetScratch[0] = edgeStyleD;
                layerSetScratch[1] = edgeStyleD;
                layerSetScratch[2] = edgeStyleC;
                layerSetScratch[3] = edgeStyleC;
                sprite = ResourceCache.getImage(6021);
                break;
            case 1:
                layerSetScratch[0] = edgeStyleD;
                layerSetScratch[1] = edgeStyleD;
                layerSetScratch[2] = edgeStyleC;
                layerSetScratch[3] = null;
                cornerStyle = 1;
                sprite = ResourceCache.getImage(6021);
                break;
            case 3:
                layerSetScratch[0] = null;
                layerSetScratch[1] = null;
                layerSetScratch[2] = null;
                layerSetScratch[3] = null;
                sprite = ResourceCache.getImage(6028);
                break;
            case 4:
                layerSetScratch[0] = flatStyle;
                layerSetScratch[1] = flatStyle;
                layerSetScratch[2] = flatStyle;
                layerSetScratch[3] = flatStyle;
                sprite = ResourceCache.getImage(6028);
                break;
            default:
                layerSetScratch[0] = null;
                layerSetScratch[1] = null;
                layerSetScratch[2] = null;
                layerSetScratch[3] = null;
                sprite = null;
        }
        drawLayeredFrame(graphics, x, y, w, h, layerSetScratch, sprite, cornerStyle);
    }

    /**
     * The single save slot behind saveGraphicsState and restoreGraphicsState.
     */
    private static int   savedColor;
    private static int[] savedClip = new int[4];

    /**
     * With shadow set, the character is first drawn four times in a fixed shadow colour, one pixel
     * up, down, left and right. It is then drawn once in the current colour on top, leaving a
     * one-pixel outline. GameConfig.textOffsetY shifts every draw, and anchor 0 is treated as
     * top-left by MIDP.
     */
    public static void drawCharShadow(Graphics graphics, char c, int x, int y, boolean shadow) {
        saveGraphicsState(graphics);
        if (shadow) {
            int color = graphics.getColor();
            graphics.setColor(3546633);
            graphics.drawChar(c, x, y + GameConfig.textOffsetY + 1, 0);
            graphics.drawChar(c, x, y + GameConfig.textOffsetY - 1, 0);
            graphics.drawChar(c, x + 1, y + GameConfig.textOffsetY, 0);
            graphics.drawChar(c, x - 1, y + GameConfig.textOffsetY, 0);
            graphics.setColor(color);
        }
        graphics.drawChar(c, x, y + GameConfig.textOffsetY, 0);
        restoreGraphicsState(graphics);
    }

    /**
     * Moves y down 7 pixels, the same shift drawWrappedText applies, then draws with the bitmap
     * font. With shadow set, the text is outlined in the fixed shadow colour. Colour and clip are
     * put back afterwards.
     */
    public static void drawTextShadow(Graphics graphics, String s, int x, int y, boolean shadow) {
        saveGraphicsState(graphics);
        y += 7;
        if (shadow) {
            BitmapFont.drawOutlinedString(graphics, s, x, y, graphics.getColor(), 3546633);
        } else {
            BitmapFont.drawString(graphics, s, x, y);
        }
        restoreGraphicsState(graphics);
    }

    // =========================================================================
    // Character / glyph drawing
    // =========================================================================

    public static final boolean drawGlyph(char c, Graphics graphics, int x, int y, boolean shadow) {
        // Only codes 33..255 are handled; space, control codes and anything above 255 return false
        // without drawing. With sheet 6104 loaded, frame c - 33 is drawn, so '!' is frame 0 and
        // 'A' (65) is frame 32, moved down by half of lineHeight - 16. Otherwise it falls back to
        // the system font with the drawCharShadow outline.
        if (c >= '!' && c <= 255) {
            SpriteSheet sprite;
            if ((sprite = ResourceCache.getImage(6104)) != null) {
                sprite.draw(graphics, c - 33, x, y + (GameConfig.lineHeight - 16) / 2);
                return true;
            }
            // same drawing as drawCharShadow
            saveGraphicsState(graphics);
            if (shadow) {
                int color = graphics.getColor();
                graphics.setColor(3546633);
                graphics.drawChar(c, x, y + GameConfig.textOffsetY + 1, 0);
                graphics.drawChar(c, x, y + GameConfig.textOffsetY - 1, 0);
                graphics.drawChar(c, x + 1, y + GameConfig.textOffsetY, 0);
                graphics.drawChar(c, x - 1, y + GameConfig.textOffsetY, 0);
                graphics.setColor(color);
            }

            graphics.drawChar(c, x, y + GameConfig.textOffsetY, 0);
            restoreGraphicsState(graphics);
            return true;
        }
        return false;
    }

    // =========================================================================
    // Decorative elements
    // =========================================================================

    public static void drawSideDecor(Graphics graphics, int x, int y, int width) {
        // Draws the band from the first sheet starting 3 pixels left of x, passing width + 5 and
        // its frame height as the size. Frames 0 and 1 of the second sheet then go at x - 5 and x
        // + width + 2. Both sheets must be loaded.
        SpriteSheet left = ResourceCache.getImage(6026);
        SpriteSheet right = ResourceCache.getImage(6027);
        left.drawFrame(graphics, x - 3, y, 0, 0, width + 5, left.getFrameHeight());
        right.draw(graphics, 0, x - 5, y);
        right.draw(graphics, 1, x + width + 2, y);
    }

    // Progress bar color tables (one color per stripe)
    private static int[] barLeftColors = new int[]{6447165, 9604962, 15986885};
    /**
     * Thumb column colours, laid out like the track: columns 1, 2 and 1 pixels wide.
     */
    private static int[] barFillColors = new int[]{15986885, 13881487, 7960396};

    /**
     * Draws a four-pixel-wide track, then a thumb scaled from total units to height pixels.
     * Example: height 100, total 30, offset 20, length 10 gives offsetPx 66 and lengthPx 33. Since
     * 99 is within 2 of 100, lengthPx becomes 34 and the thumb ends exactly at the bottom despite
     * integer division. total is the divisor and must not be 0.
     */
    public static void drawProgressBar(Graphics graphics, int x, int y, int height, int offsetValue, int lengthValue, int total) {
        graphics.setColor(barLeftColors[0]);
        graphics.fillRect(x, y, 1, height);
        graphics.setColor(barLeftColors[1]);
        graphics.fillRect(x + 1, y, 2, height);
        graphics.setColor(barLeftColors[2]);
        graphics.fillRect(x + 3, y, 1, height);
        int offsetPx = offsetValue * height / total;
        int lengthPx = lengthValue * height / total;
        if (Math.abs(offsetPx + lengthPx - height) < 2) {
            lengthPx = height - offsetPx;
        }
        graphics.setColor(barFillColors[0]);
        graphics.fillRect(x, y + offsetPx, 1, lengthPx);
        graphics.setColor(barFillColors[1]);
        graphics.fillRect(x + 1, y + offsetPx, 2, lengthPx);
        graphics.setColor(barFillColors[2]);
        graphics.fillRect(x + 3, y + offsetPx, 1, lengthPx);
    }

    public static void drawBottomSoftkeys(Graphics graphics) {
        SpriteSheet sprite = ResourceCache.getImage(6101);
        // With flags[6] set, both corners are drawn and confirmOnLeft picks which frame goes
        // left. Otherwise only frame 1 is drawn, on the side chosen by confirmOnLeft.
        if (FunctionStateIO.flags[6]) {
            int left = 0;
            int right = 1;
            // Without confirmOnLeft the two frames swap corners.
            if (!GameConfig.confirmOnLeft) {
                left = 1;
                right = 0;
            }
            sprite.draw(graphics, left, 0, GameConfig.viewHeight - sprite.getFrameHeight());
            sprite.draw(graphics, right, GameConfig.viewWidth - sprite.getFrameWidth(), GameConfig.viewHeight - sprite.getFrameHeight());
            return;
        }
        // Here confirmOnLeft puts the single frame at bottom right; otherwise it goes bottom left.
        if (GameConfig.confirmOnLeft) {
            sprite.draw(graphics, 1, GameConfig.viewWidth - sprite.getFrameWidth(), GameConfig.viewHeight - sprite.getFrameHeight());
            return;
        }
        sprite.draw(graphics, 1, 0, GameConfig.viewHeight - sprite.getFrameHeight());
    }

    // =========================================================================
    // Tile map drawing
    // =========================================================================

    public static void drawTileMap(SpriteSheet tile, byte[] map, int originX, int originY, int mapWidth, int startCol, int startRow, int endCol, int endRow) {
        // Draws columns startCol..endCol-1 and rows startRow..endRow-1 into the back buffer as
        // 16-pixel cells from a row-major map with mapWidth columns. Cell (col, row) sits at
        // originX + col * 16, originY + row * 16; startCol 3, startRow 2 with origin -8, 0 starts
        // at 40, 32. Positive bytes are the sprite frame. Zero and negative bytes, including
        // stored values 128..255 since byte is signed, are blanked.
        int colOffset = startCol << 4;
        int py = originY + (startRow << 4);
        for (int row = startRow; row < endRow; ++row, py += 16) {
            int px = originX + colOffset;
            int rowIndex = row * mapWidth;
            for (int col = startCol; col < endCol; ++col) {
                byte tileId;
                if ((tileId = map[rowIndex + col]) > 0) {
                    drawSpriteWrapped(tile, tileId, px, py);
                } else {
                    fillBlackTile(px, py);
                }
                px += 16;
            }
        }
    }

    /**
     * When vertical is true, fixed is a map row and index walks its columns, giving a horizontal
     * run of cells; otherwise fixed is a column and index walks rows. Example: vertical true,
     * fixed 5, mapWidth 20, index 7 reads map index 107 and draws at originX + 112, originY + 80.
     * Only indexes from..to-1 are touched.
     */
    public static void drawTileLine(SpriteSheet tile, boolean vertical, byte[] map, int originX, int originY, int mapWidth, int from, int to, int fixed) {
        int fixedPx = fixed << 4;
        for (int index = from; index < to; ++index) {
            int mapIndex;
            int px;
            int py;
            if (vertical) {
                mapIndex = fixed * mapWidth + index;
                px = originX + (index << 4);
                py = originY + fixedPx;
            } else {
                mapIndex = index * mapWidth + fixed;
                px = originX + fixedPx;
                py = originY + (index << 4);
            }

            byte tileId;
            if ((tileId = map[mapIndex]) > 0) {
                drawSpriteWrapped(tile, tileId, px, py);
            } else {
                fillBlackTile(px, py);
            }
        }
    }

    // =========================================================================
    // Background / coordinate helpers
    // =========================================================================

    public static void drawCheckerBackground(Graphics graphics, int offset, boolean draw) {
        // Acts only with GameConfig.centerContent. When draw is set, 15 stripes of 26 pixels in
        // two alternating colours span the view width. They start at offset % 52 - 52, so the
        // pattern shifts with offset and repeats every two stripes; offset 70 starts at -34. The
        // view clip set here stays in place. The translation runs even when draw is false and must
        // be undone by restoreOrigin.
        if (GameConfig.centerContent) {
            if (draw) {
                int bandY = offset % 52 - 52;
                graphics.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                for (int i = 0; i < 15; ++i) {
                    graphics.setColor(i % 2 == 0 ? 11511551 : 14672895);
                    graphics.fillRect(0, i * 26 + bandY, GameConfig.viewWidth, 26);
                }
            }
            graphics.translate(GameConfig.contentOffsetX, GameConfig.contentOffsetY);
        }
    }

    /**
     * Checks the same flag as drawCheckerBackground, so the two calls must stay paired for the
     * origin to return.
     */
    public static void restoreOrigin(Graphics graphics) {
        if (GameConfig.centerContent) {
            graphics.translate(-GameConfig.contentOffsetX, -GameConfig.contentOffsetY);
        }
    }

    /**
     * drawLetterboxBars removes this shift, so the two must be paired within a frame.
     */
    public static void applyViewOffset(Graphics graphics) {
        if (GameConfig.useViewOffset) {
            graphics.translate(GameConfig.areaLeft, GameConfig.areaTop);
        }
    }

    public static void drawLetterboxBars(Graphics graphics) {
        if (GameConfig.useViewOffset) {
            graphics.translate(-GameConfig.areaLeft, -GameConfig.areaTop);
            // Black is painted on all four margins outside areaLeft..areaRight and
            // areaTop..areaBottom.
            graphics.setClip(0, 0, GameConfig.canvasWidth, GameConfig.canvasHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConfig.areaLeft, GameConfig.canvasHeight);
            // The widths and heights use full canvas sizes, so rectangles starting at areaRight or
            // areaBottom reach past the canvas and are cut by the clip set above.
            graphics.fillRect(GameConfig.areaRight, 0, GameConfig.canvasWidth, GameConfig.canvasHeight);
            graphics.fillRect(0, 0, GameConfig.canvasWidth, GameConfig.areaTop);
            graphics.fillRect(0, GameConfig.areaBottom, GameConfig.canvasWidth, GameConfig.canvasHeight);
        }
    }

    // =========================================================================
    // Text drawing
    // =========================================================================

    public static void drawCenteredText(Graphics graphics, String s, int x, int y, int maxWidth, int maxLines) {
        // Sets white and hands the string to drawWrappedTextSimple, starting from the first text
        // line with maxLines lines. No centring offset is computed here, so text starts at x. A
        // null string draws nothing.
        if (s != null) {
            graphics.setColor(16777215);
            drawWrappedTextSimple(s, maxWidth, 0, maxLines, graphics, x, y, GameConfig.drawShadow);
        }
    }

    /**
     * Draws into the back buffer with wrap rather than onto a given Graphics; frame comes last
     * here but second in drawSpriteWrapped.
     */
    public static void drawSpriteById(int imageId, int x, int y, int frame) {
        drawSpriteWrapped(ResourceCache.getImage(imageId), frame, x, y);
    }

    public static int charWidth(char c) {
        return BitmapFont.charWidth(c);
    }

    /**
     * Sums bitmap-font widths, skipping '|', '(' and ')', which drawWrappedText treats as break
     * and colour codes and never draws. A null string measures 0.
     */
    public static int textWidth(String s) {
        if (s == null) {
            return 0;
        } else {
            int width = 0;
            for (int i = 0; i < s.length(); ++i) {
                char charAt;
                if ((charAt = s.charAt(i)) != '|' && charAt != ')' && charAt != '(') {
                    width += BitmapFont.charWidth(charAt);
                }
            }

            return width;
        }
    }

    public static int countLines(String s, int maxWidth) {
        if (s == null) {
            return 0;
        } else {
            int lineWidth = 0;
            int lines = 1;
            for (int i = 0; i < s.length(); ++i) {
                char charAt;
                if ((charAt = s.charAt(i)) == '|') {
                    ++lines;
                    lineWidth = 0;
                } else if (charAt != ')' && charAt != '(') {
                    if ((lineWidth += BitmapFont.charWidth(charAt)) >= maxWidth) {
                        --i;
                        ++lines;
                        lineWidth = 0;
                    }
                }
            }

            return lines;
        }
    }

    // =========================================================================
    // Number / stat drawing
    // =========================================================================

    // Shared digit buffer for number drawing
    private static byte[] digitBuffer = new byte[9];

    /**
     * Draws nothing unless sheet 6104 is loaded, and drops the sign of value. Digits are stored
     * least significant first in digitBuffer, which holds nine, so the magnitude must stay below
     * 1,000,000,000. align 1 centres on x and 2 ends at x, at GameConfig.textPadding per digit.
     * Example: 305 with padding 8, align 2 and x 100 starts at 76 and places '3', '0' and '5' at
     * 76, 84 and 92.
     */
    public static void drawNumber(int value, int align, Graphics graphics, int x, int y) {
        if (ResourceCache.getImage(6104) == null) {
            return;
        }
        int abs = Math.abs(value);
        int digits = 0;
        if (abs == 0) {
            digitBuffer[digits++] = 0;
        } else {
            for (; abs > 0; abs /= 10) {
                digitBuffer[digits++] = (byte) (abs % 10);
            }
        }

        int curX = x;
        if (align == 1) {
            curX -= GameConfig.textPadding * digits / 2;
        } else if (align == 2) {
            curX -= GameConfig.textPadding * digits;
        }
        for (int i = digits - 1; i >= 0; --i) {
            // Adding 48 gives the character code of the digit, so '0' (48) maps to sheet frame 15.
            char c = (char) (digitBuffer[i] + 48);
            if (c >= '!' && c <= 255) {
                SpriteSheet sprite;
                if ((sprite = ResourceCache.getImage(6104)) != null) {
                    sprite.draw(graphics, c - 33, curX, y + (GameConfig.lineHeight - 16) / 2);
                } else {
                    // same drawing as drawCharShadow
                    saveGraphicsState(graphics);
                    if (GameConfig.drawShadow) {
                        int color = graphics.getColor();
                        graphics.setColor(3546633);
                        graphics.drawChar(c, curX, y + GameConfig.textOffsetY + 1, 0);
                        graphics.drawChar(c, curX, y + GameConfig.textOffsetY - 1, 0);
                        graphics.drawChar(c, curX + 1, y + GameConfig.textOffsetY, 0);
                        graphics.drawChar(c, curX - 1, y + GameConfig.textOffsetY, 0);
                        graphics.setColor(color);
                    }

                    graphics.drawChar(c, curX, y + GameConfig.textOffsetY, 0);
                    restoreGraphicsState(graphics);
                }
            }
            curX += GameConfig.textPadding;
        }
    }

    /**
     * Same digit split as drawNumber, but each digit value is the frame index itself. The step is
     * frame width minus 1, so neighbouring digits overlap by one pixel. Example: frame width 7
     * gives step 6, and with align 1 a two-digit number starts at x - 6.
     */
    public static void drawNumberWithSprite(int value, int align, SpriteSheet sprite, Graphics graphics, int x, int y) {
        int abs = Math.abs(value);
        int digits = 0;
        if (abs == 0) {
            digitBuffer[digits++] = 0;
        } else {
            for (; abs > 0; abs /= 10) {
                digitBuffer[digits++] = (byte) (abs % 10);
            }
        }

        int spacing = sprite.getFrameWidth() - 1;
        if (align == 1) {
            x -= spacing * digits / 2;
        } else if (align == 2) {
            x -= spacing * digits;
        }
        for (int i = digits - 1; i >= 0; --i) {
            sprite.draw(graphics, digitBuffer[i], x, y);
            x += spacing;
        }
    }

    /**
     * Lays out the whole text but draws only lines firstLine..firstLine + lineCount - 1, returning
     * the number of lines counted. A width or lineCount of 0 becomes 999. '(', ')' and '[' change
     * colour and '|' forces a break; none of them is drawn or takes width. Lines before firstLine
     * do not advance y, so the first drawn line sits at the top. A colour set by a code stays on
     * graphics afterwards.
     */
    public static int drawWrappedText(String text, int width, int startChar, int firstLine, int lineCount, Graphics graphics, int x, int y) {
        int lineIndex = 0;
        int cursorX = x;
        if (width == 0) {
            width = 999;
        }
        if (lineCount == 0) {
            lineCount = 999;
        }
        graphics.setColor(16777215);
        int rightLimit;
        // A space or hyphen that passes softLimit, BitmapFont.sampleWidth pixels before the right
        // edge, already starts a new line.
        int softLimit = (rightLimit = x + width) - BitmapFont.sampleWidth;
        y += 7;
        int lastIndex;
        // Spaces and hyphens among the last 7 characters never take the early break; only the
        // right edge can wrap them.
        int lenLimit = (lastIndex = text.length()) - 7;

        for (int i = 0; i < lastIndex; i++) {
            char charAt;
            switch (charAt = text.charAt(i)) {
                case '(':
                    graphics.setColor(2281215);
                    break;
                case ')':
                    graphics.setColor(16777215);
                    break;
                case '[':
                    graphics.setColor(8287578);
                    break;
                case '|':
                    cursorX = x;
                    if (lineIndex >= firstLine) {
                        y += GameConfig.lineStep;
                    }
                    ++lineIndex;
                    break;
                default:
                {
                    int charW = BitmapFont.charWidth(charAt);
                    int nextX = cursorX + charW;
                    // Hyphens count as spaces here: they can end a line early and are never drawn.
                    int isSpace = charAt != '-' && charAt != ' ' ? 0 : 1;
                    // Example: x 10, width 100, sampleWidth 8 gives rightLimit 110 and softLimit
                    // 102. A 6-pixel letter from cursorX 106 reaches 112, wraps, draws at 10 and
                    // moves the cursor to 16. A space reaching 104 outside the last 7 characters
                    // also wraps, and the new line starts at 10 with the space dropped.
                    if (nextX > rightLimit || isSpace != 0 && nextX > softLimit && i < lenLimit) {
                        nextX = x + (isSpace != 0 ? 0 : charW);
                        cursorX = x;
                        if (lineIndex >= firstLine) {
                            y += GameConfig.lineStep;
                        }
                        ++lineIndex;
                    }

                    // Characters before startChar neither draw nor move the cursor, though '|'
                    // breaks among them still count.
                    if (lineIndex >= firstLine && lineIndex <= firstLine + lineCount - 1 && isSpace == 0 && i >= startChar) {
                        BitmapFont.drawCharOutlined(graphics, charAt, cursorX, y, graphics.getColor(), 0);
                    }

                    if (i >= startChar) {
                        cursorX = nextX;
                    }
                    break;
                }
            }
        }
        // lineIndex counts breaks, so text with none returns 1.
        return lineIndex + 1;
    }

    /**
     * The shadow argument is ignored; drawing always uses the outlined path with startChar 0.
     */
    public static int drawWrappedTextSimple(String s, int width, int firstLine, int lineCount, Graphics graphics, int x, int y, boolean shadow) {
        return drawWrappedText(s, width, 0, firstLine, lineCount, graphics, x, y);
    }

    /**
     * hpMode chooses which pair of getStat results becomes value and maxValue. value is drawn
     * left-aligned with the given sheet. Unless full is set, frame 10 follows at four digit steps
     * and maxValue at five. Example: frame width 7 gives step 6, so frame 10 is drawn at x + 23
     * and maxValue from x + 30.
     */
    public static void drawStatValue(Fighter fighter, boolean hpMode, boolean full, Graphics graphics, SpriteSheet sprite, int x, int y) {
        int value;
        int maxValue;
        if (hpMode) {
            value = fighter.getStat(3, 0);
            maxValue = fighter.getStat(2, 3);
        } else {
            value = fighter.getStat(5, 0);
            maxValue = fighter.getStat(4, 3);
        }
        drawNumberWithSprite(value, 0, sprite, graphics, x, y);
        if (!full) {
            int spacing = sprite.getFrameWidth() - 1;
            sprite.draw(graphics, 10, x + (spacing << 2) - 1, y);
            drawNumberWithSprite(maxValue, 0, sprite, graphics, x + spacing * 5, y);
        }
    }

    /**
     * Length is value * width / maxValue with integer division, so maxValue must not be 0. A
     * non-zero value that rounds to 0 or less is raised to 1 pixel; value 1, maxValue 200, width
     * 50 gives 0, then 1. The bar is 4 rows: one line, a second line, then a 2-row fill. hpMode
     * picks both the stats and the colour set.
     */
    public static void drawStatBar(Fighter fighter, boolean hpMode, Graphics graphics, int x, int y, int width) {
        int value;
        int maxValue;
        int color1;
        int color2;
        int color3;
        if (hpMode) {
            value = fighter.getStat(3, 0);
            maxValue = fighter.getStat(2, 3);
            color1 = 14288128;
            color2 = 16730112;
            color3 = 14288128;
        } else {
            value = fighter.getStat(5, 0);
            maxValue = fighter.getStat(4, 3);
            color1 = 4085133;
            color2 = 3968500;
            color3 = 4085133;
        }
        int barW = 0;
        if (fighter != null && (barW = value * width / maxValue) <= 0 && value != 0) {
            barW = 1;
        }
        graphics.setColor(color1);
        graphics.drawLine(x, y, (x + barW) - 1, y);
        graphics.setColor(color2);
        graphics.drawLine(x, y + 1, (x + barW) - 1, y + 1);
        graphics.setColor(color3);
        graphics.fillRect(x, y + 2, barW, 2);
    }

    /**
     * Same stat pair and rounding rule as drawStatBar with hpMode, in one colour: one row barW
     * wide, then three rows one pixel wider.
     */
    public static void drawStatMiniBar(Fighter fighter, Graphics graphics, int x, int y, int width) {
        int value = fighter.getStat(3, 0);
        int maxValue = fighter.getStat(2, 3);
        int barW = 0;
        if (fighter != null && (barW = value * width / maxValue) <= 0 && value != 0) {
            barW = 1;
        }
        graphics.setColor(16170510);
        graphics.fillRect(x, y, barW, 1);
        graphics.setColor(16170510);
        graphics.fillRect(x, y + 1, barW + 1, 3);
    }

    /**
     * Places two corner frames with their bottom edges on y at the left and right view edges;
     * confirmOnLeft decides which frame goes left. Draws nothing when the sheet is not loaded.
     */
    public static void drawTopCorners(Graphics graphics, int y) {
        SpriteSheet sprite;
        if ((sprite = ResourceCache.getImage(6100)) == null) {
            return;
        }
        if (GameConfig.confirmOnLeft) {
            sprite.draw(graphics, 0, 0, y - sprite.getFrameHeight());
            sprite.draw(graphics, 1, GameConfig.viewWidth - sprite.getFrameWidth(), y - sprite.getFrameHeight());
        } else {
            sprite.draw(graphics, 1, 0, y - sprite.getFrameHeight());
            sprite.draw(graphics, 0, GameConfig.viewWidth - sprite.getFrameWidth(), y - sprite.getFrameHeight());
        }
    }

    /**
     * kind must be 0 or 1 so that a sheet is chosen, and that sheet must be loaded. The loops run
     * to cols and rows inclusive, so the last partial tile is drawn at reduced size. Example: w 50
     * with frame width 16 gives cols 3, and column 3 gets width 50 - 48 = 2. When w is an exact
     * multiple, that extra column gets width 0.
     */
    public static void tileFill(Graphics graphics, int x, int y, int w, int h, int kind) {
        SpriteSheet sprite = null;
        if (kind == 0) {
            sprite = ResourceCache.getImage(6199);
        } else if (kind == 1) {
            sprite = ResourceCache.getImage(6077);
        }

        int cols = w / sprite.getFrameWidth();
        int rows = h / sprite.getFrameHeight();

        for (int row = 0; row <= rows; ++row) {
            for (int col = 0; col <= cols; ++col) {
                int drawW = (col + 1) * sprite.getFrameWidth() > w ? w - sprite.getFrameWidth() * col : sprite.getFrameWidth();
                int drawH = (row + 1) * sprite.getFrameHeight() > h ? h - sprite.getFrameHeight() * row : sprite.getFrameHeight();
                sprite.draw(graphics, x + sprite.getFrameWidth() * col, y + sprite.getFrameHeight() * row, drawW, drawH);
            }
        }
    }

}
