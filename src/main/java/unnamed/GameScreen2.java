/*
 * Runs the game's single Canvas. The constructor loads strings, game data and saved settings, sets
 * the music volume and starts a thread that runs the frame loop in run. Each pass updates the
 * current state, repaints and waits for the paint to finish, then sleeps for the rest of the frame
 * budget. paint draws the same state either straight to the screen or into an offscreen image that
 * it pixel-doubles. State 0 drives the GameCanvas, 1 shows a loading text, and 2 is a pause screen
 * that hideNotify enters and that run leaves when key 6 is down. The loop ends once saveSettings
 * clears running, and the MIDlet is then destroyed.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;

public final class GameScreen2 extends Canvas implements Runnable
{
    /**
     * Only one instance may exist; the constructor throws if one has already been made.
     */
    private static GameScreen2 instance = null;
    private GameMIDlet midlet;
    private GameCanvas menuScreen;
    public static boolean debugOverlay;
    /**
     * Saved together with musicEnabled as a two-byte config record; the music volume is this level
     * times 40.
     */
    public static int volumeLevel = 2;
    public static boolean musicEnabled = true;

    private boolean running;
    /**
     * Set while the canvas is hidden: key events are dropped, and the loop idles in 100 ms sleeps.
     */
    private boolean paused = false;
    /**
     * -1 until the constructor finishes loading; run ignores that value.
     */
    private byte state = -1;
    private int frameCounter;
    private int framesPerSecond = 1;
    /**
     * The offscreen image and both pixel buffers are created on the first pixel-doubled paint and
     * reused afterwards.
     */
    private javax.microedition.lcdui.Image offscreenImage;
    private int[] offscreenPixels;
    private int[] scaledPixels;
    private javax.microedition.lcdui.Graphics offscreenGraphics;
    private javax.microedition.lcdui.Graphics screenGraphics;
    private SpriteSheet bannerAd;

    public GameScreen2(GameMIDlet midlet)
    {
        if (instance != null) {
            throw new RuntimeException();
        }
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        running = true;

        // All loading runs on the calling thread before the loop thread is started.
        ResourceCache.loadStrings();

        byte[] key = "Hime".getBytes();
        Cipher.loadGameData(key);
        Cipher.loadConfig(key);
        Cipher.loadExData();
        Initializer.init();

        byte[] config = Resources.loadEncodedBytes("config");
        // If no record exists, the defaults stay: level 2 with music on. Byte 0 is the level and
        // byte 1 the music flag, the same layout saveSettings writes.
        if (config != null) {
            volumeLevel = config[0];
            musicEnabled = (config[1] != 0);
        }

        // The default level 2 gives a player volume of 80.
        MusicPlayer.setVolume(volumeLevel * 40);
        TileLayer.probeClasses();
        // state is set before the thread starts, so the first pass of the loop already drives the
        // GameCanvas.
        state = 0;
        framesPerSecond = GameConfig.framesPerSecond;
        new Thread(this).start();
        if (GameConfig.showBanner) {
            bannerAd = ResourceCache.getImage(GameConfig.bannerImage + 6000);
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        InputState.handlePointer(x, y, true);
    }

    protected final void pointerReleased(int x, int y)
    {
        InputState.handlePointer(x, y, false);
    }

    public final void keyPressed(int keyCode)
    {
        if (!paused) {
            // Key changes are ignored while paused; hideNotify has already cleared every key.
            InputState.setKeyState(true, keyCode);
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (!paused) {
            InputState.setKeyState(false, keyCode);
        }
    }

    public final void hideNotify()
    {
        paused = true;
        InputState.clearKeys();
        MusicPlayer.pause();
        // showNotify only clears paused, so the game stays on this pause screen until run sees key
        // 6 down.
        setState((byte) 2);
    }

    public final void showNotify()
    {
        paused = false;
        repaint();
        serviceRepaints();
    }

    public final void run()
    {
        try {
            // Any exception in the loop ends it without a message and falls through to destroying
            // the MIDlet.
            while (running) {
                if (paused) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                } else {
                    long startTime = System.currentTimeMillis();

                    switch (state) {
                        case 0:
                            if (menuScreen == null) {
                                // The GameCanvas is created lazily, so after resetGame drops it a
                                // new one is built on the next pass.
                                menuScreen = new GameCanvas(this);
                            }
                            menuScreen.update();
                            break;
                        case 2:
                            // The keys are cleared so the same press does not reach the game, and
                            // then the music restarts and state 0 resumes.
                            if (InputState.isKeyDown(6)) {
                                InputState.clearKeys();
                                MusicPlayer.replay();
                                setState((byte) 0);
                            }
                            break;
                        default:
                            break;
                    }

                    repaint();
                    // serviceRepaints blocks until paint has run, so the frame time measured below
                    // includes drawing.
                    serviceRepaints();

                    // Garbage collection runs every framesPerSecond * gcPeriod counts. paint
                    // also increments this counter, so each painted frame adds to it twice.
                    if (++frameCounter == framesPerSecond * GameConfig.gcPeriod) {
                        frameCounter = 0;
                        System.gc();
                    }

                    // This is the time left in the frame budget. For example, at 25 fps the budget
                    // is 40 ms; after 10 ms of work, timeLeft is 30 and the sleep is 23 ms, always
                    // 7 ms short of the budget.
                    long timeLeft = 1000 / framesPerSecond - System.currentTimeMillis() + startTime;
                    if (timeLeft - 7L > 0L) {
                        try {
                            Thread.sleep(timeLeft - 7L);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }

    protected final void paint(javax.microedition.lcdui.Graphics g)
    {
        g.setFont(GameConfig.font);

        javax.microedition.lcdui.Graphics drawTarget;
        if (GameConfig.pixelDoubling) {
            // The buffers hold viewWidth by viewHeight source pixels and four times as many scaled
            // ones; a 120 by 160 view needs 19200 and 76800 ints.
            if (GameConfig.pixelDoubling && offscreenImage == null) {
                offscreenImage = javax.microedition.lcdui.Image.createImage(GameConfig.viewWidth, GameConfig.viewHeight);
                offscreenPixels = new int[GameConfig.viewWidth * GameConfig.viewHeight];
                scaledPixels = new int[(GameConfig.viewWidth << 1) * GameConfig.viewHeight << 1];
                offscreenGraphics = offscreenImage.getGraphics();
            }
            offscreenGraphics.setFont(GameConfig.font);
            // The real screen Graphics is kept so the doubled image can be copied to it once the
            // state has been drawn offscreen.
            screenGraphics = g;
            drawTarget = offscreenGraphics;
        } else {
            if (GameConfig.useViewOffset) {
                RenderUtil.applyViewOffset(g);
            }
            drawTarget = g;
        }

        switch (state) {
            case 0:
                if (menuScreen != null) {
                    menuScreen.render(drawTarget);
                }
                break;
            case 1:
                drawTarget.setColor(0);
                drawTarget.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                drawTarget.setColor(0xFFFFFF);
                // Uses the Graphics font set above rather than BitmapFont; anchor 0 places the
                // text by its top-left corner.
                drawTarget.drawString("Loading...", GameConfig.viewWidth - GameConfig.textMargin * 3 - 10, GameConfig.viewHeight - GameConfig.lineStep + GameConfig.textOffsetY - 3, 0);
                break;
            case 2:
                drawTarget.setColor(0);
                drawTarget.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                drawTarget.setColor(0xFFFFFF);

                // Centers two lines vertically: with viewHeight 320 and lineStep 20, the first
                // line sits at textOffsetY + 140 and the second one lineStep lower.
                int textY = GameConfig.textOffsetY + (GameConfig.viewHeight - 2 * GameConfig.lineStep) / 2;
                int resumeTextWidth = RenderUtil.textWidth(ResourceCache.getString(ResourceCache.pressToContinueText));

                // The pause texts appear only if a GameCanvas exists; otherwise the screen stays
                // black.
                if (menuScreen != null) {
                    RenderUtil.drawWrappedTextSimple(ResourceCache.getString(ResourceCache.pausedText), 0, 0, 1, drawTarget, (GameConfig.viewWidth - (GameConfig.textMargin << 2)) / 2, textY, GameConfig.drawShadow);
                    RenderUtil.drawWrappedTextSimple(ResourceCache.getString(ResourceCache.pressToContinueText), 0, 0, 1, drawTarget, (GameConfig.viewWidth - resumeTextWidth) / 2, textY + GameConfig.lineStep, GameConfig.drawShadow);
                }
                break;
        }

        javax.microedition.lcdui.Graphics layer = drawTarget;
        if (GameConfig.pixelDoubling) {
            // Double every offscreen pixel horizontally and vertically into the scaled buffer
            offscreenImage.getRGB(offscreenPixels, 0, GameConfig.viewWidth, 0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
            int srcRow = 0;
            int dstRow = 0;
            for (int y = 0; y < GameConfig.viewHeight; y++) {
                int dstLine1 = dstRow;
                // The second copy goes one destination row lower. The stride is viewWidth *
                // pixelScale, so with width 120 and pixelScale 2 the stride is 240.
                int dstLine2 = dstRow + GameConfig.viewWidth * GameConfig.pixelScale;
                for (int x = 0; x < GameConfig.viewWidth; x++) {
                    int pixel = offscreenPixels[srcRow + x];
                    scaledPixels[dstLine1++] = pixel;
                    scaledPixels[dstLine1++] = pixel;
                    scaledPixels[dstLine2++] = pixel;
                    scaledPixels[dstLine2++] = pixel;
                }
                // Each source row fills two destination rows, so dstRow moves past both.
                dstRow += GameConfig.viewWidth * GameConfig.pixelScale << 1;
                srcRow += GameConfig.viewWidth;
            }
            screenGraphics.translate(GameConfig.areaLeft, GameConfig.areaTop);
            screenGraphics.drawRGB(scaledPixels, 0, GameConfig.viewWidth * GameConfig.pixelScale, 0, 0, GameConfig.viewWidth * GameConfig.pixelScale, GameConfig.viewHeight * GameConfig.pixelScale, false);
            // When doubling, the letterbox bars, the banner and the touch icon are drawn on the
            // real screen, so they are not scaled.
            layer = screenGraphics;
        }

        RenderUtil.drawLetterboxBars(layer);
        // Banner frame 0 sits at the top, and frame 1 is aligned so its bottom edge meets
        // canvasHeight.
        if (GameConfig.showBanner) {
            bannerAd.draw(layer, 0, 0, 0);
            bannerAd.draw(layer, 1, 0, GameConfig.canvasHeight - bannerAd.getFrameHeight());
        }
        InputState.drawTouchIcon(layer);

        if (++frameCounter == framesPerSecond * GameConfig.gcPeriod) {
            frameCounter = 0;
            System.gc();
        }
    }

    /**
     * The repaint runs at once, so the new state is on screen before the caller continues.
     */
    public final void setState(byte state)
    {
        this.state = state;
        repaint();
        serviceRepaints();
    }

    /**
     * Clears cached resources and drops the GameCanvas; while state is 0, run builds a fresh one
     * on its next pass.
     */
    public final void resetGame()
    {
        ResourceCache.clearAll();
        menuScreen = null;
        System.gc();
    }

    /**
     * Besides saving, this stops the frame loop, so run destroys the MIDlet after its current
     * pass.
     */
    public final void saveSettings()
    {
        running = false;
        byte[] config = new byte[]{(byte) volumeLevel, (byte) (musicEnabled ? 1 : 0)};
        Resources.saveBytes(config, "config", true);
    }

    public final String readAppProperty(String key)
    {
        return midlet.getAppProperty(key);
    }
}
