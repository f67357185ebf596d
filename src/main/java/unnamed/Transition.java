/*
 * Holds static overlay state that callers set through public fields: a message screen with an
 * optional sliding banner, a strip wipe in either direction, a solid-colour fade, and letterbox
 * bars. render and drawLetterbox are called per frame, and each call advances the timers it
 * touches. When a message or wipe ends, render decrements owner.busyCount and owner.lockCount
 * once. owner is dereferenced in these paths, so setOwner must be called first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Transition {

    public static int messageTimer;
    public static String[] messageLines;

    public static boolean letterboxOn;
    private static int letterboxStep;

    public static int  fadeFrames;
    public static int  fadeRed;
    public static int  fadeGreen;
    public static int  fadeBlue;

    public static int bannerId = -1;
    public static int offsetX;
    public static int offsetY;
    public static int targetX;
    public static int targetY;
    public static int step = 2;
    public static int speedX;
    public static int speedY;
    public static int wipeProgress;

    private static GameCanvas owner;

    private Transition() {}

    public static void setOwner(GameCanvas canvas) {
        owner = canvas;
    }

    /**
     * Called every frame. letterboxStep moves one step per call toward open or closed, so the
     * bars slide in and out over several frames.
     */
    public static void drawLetterbox(Graphics g) {
        g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        drawFade(g);
        if (letterboxOn) {
            letterboxStep++;
        } else {
            letterboxStep--;
        }
        letterboxStep = Resources.clamp(letterboxStep, 7);
        // The step still advances in any mode, but the bars are drawn only when owner.mode is 4.
        if (letterboxStep > 0 && owner.mode == 4) {
            // Bars grow 3 pixels per step. For example, letterboxStep 4 gives 12-pixel bars at
            // the top and bottom.
            int h = letterboxStep * 3;
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.viewWidth, h);
            g.fillRect(0, GameConfig.viewHeight - h, GameConfig.viewWidth, h);
        }
    }

    public static void render(Graphics g) {
        g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);

        if (messageTimer > 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
            if (bannerId > 0) {
                SpriteSheet banner = ResourceCache.getImage(bannerId);
                // The banner moves by speedX and speedY each frame until offsetX and offsetY equal
                // the targets, so movement stops only if the speeds land exactly on the targets.
                if (targetX != offsetX) {
                    offsetX += speedX;
                }
                if (targetY != offsetY) {
                    offsetY += speedY;
                }
                int dx = (GameConfig.viewWidth  - banner.getFrameWidth())  / 2;
                int dy = (GameConfig.viewHeight - banner.getFrameHeight()) / 2;
                banner.draw(g, dx + offsetX, dy + offsetY);
            }
            g.setColor(16777215);
            // Entries 0 and 1 of messageLines are not drawn, and text starts at index 2. For
            // example, 5 lines draw 3, centred as a block of height 3 * lineStep.
            int totalH = GameConfig.lineStep * (messageLines.length - 2);
            for (int i = 2; i < messageLines.length; i++) {
                int tx = (GameConfig.viewWidth - RenderUtil.textWidth(messageLines[i])) / 2;
                int ty = (GameConfig.viewHeight - totalH) / 2 + (i - 2) * (GameConfig.lineHeight + 5) - 3;
                RenderUtil.drawWrappedTextSimple(messageLines[i], 999, 0, 0, g, tx, ty, GameConfig.drawShadow);
            }
            messageTimer--;
            if (messageTimer <= 0) {
                // This runs once, on the frame the timer reaches zero, and it also clears
                // messageLines.
                owner.busyCount--;
                owner.lockCount--;
                messageLines = null;
            }
        }

        // The screen is split into 16-pixel strips, rounded up, so a width of 176 gives 11 strips
        // and 180 gives 12. Strip i grows 4 pixels per frame, starting i frames after strip 0, and
        // is full once wipeProgress reaches i + 4.
        if (wipeProgress > 0) {
            g.setColor(0);
            g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
            int strips = GameConfig.viewWidth / 16;
            if (GameConfig.viewWidth % 16 != 0) strips++;
            for (int i = 0; i < strips; i++) {
                int x = i << 4;
                int w = (wipeProgress - i) << 2;
                if (w > 16) w = 16;
                if (w > 0) g.fillRect(x, 0, w, GameConfig.viewHeight);
            }
            wipeProgress++;
            // wipeProgress is not reset here, so the screen stays covered on later frames while
            // the counters are released only once, when it equals strips + 6.
            if (wipeProgress == strips + 6) {
                owner.busyCount--;
                owner.lockCount--;
            }
        }

        // The reverse wipe uncovers each strip from its left edge. For example, strip i at
        // wipeProgress -(i + 2) gives w = 8, so only the right 8 pixels of that strip stay black.
        if (wipeProgress < 0) {
            g.setColor(0);
            g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
            int strips = GameConfig.viewWidth / 16;
            if (GameConfig.viewWidth % 16 != 0) strips++;
            for (int i = 0; i < strips; i++) {
                int x = (i + 1) << 4;
                int w = (-wipeProgress - i) << 2;
                if (w > 16) w = 16;
                if (w < 0) w = 0;
                w = 16 - w;
                if (w > 0) g.fillRect(x - w, 0, w, GameConfig.viewHeight);
            }
            wipeProgress--;
            // Unlike the forward wipe, this one resets wipeProgress to 0 when it finishes, which
            // ends the overlay.
            if (wipeProgress == -strips - 6) {
                wipeProgress = 0;
                owner.busyCount--;
                owner.lockCount--;
            }
        }

        drawFade(g);
    }

    /**
     * Each call uses up one fade frame, and both render and drawLetterbox call it.
     */
    private static void drawFade(Graphics g) {
        if (fadeFrames > 0) {
            fadeFrames--;
            g.setColor(fadeRed, fadeGreen, fadeBlue);
            g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        }
    }
}
