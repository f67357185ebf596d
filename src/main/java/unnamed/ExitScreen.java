/*
 * Shows the leaving and exit prompts and acts on the answer. The constructor picks the starting
 * state. paint draws that state's screen, and update reads one key to move to the closing image,
 * return through setScreen(0, 1), or end through exitGame, possibly after opening a URL. Text
 * placement uses GameConfig metrics, and confirmOnLeft decides which corner each answer label or
 * soft-key strip goes to.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExitScreen extends GameScreen {
    // 1: confirm leaving, 2: closing image with soft keys, 3: exit prompt with network question
    private byte state;
    private Image lastImage;
    private Image softImage;

    /**
     * Type 0 loads both images and starts at state 1, and type 1 starts at state 3. Any other
     * type, or an image load failure, leaves state at 0; there paint draws nothing and update only
     * clears keys.
     */
    public ExitScreen(GameCanvas manager, int type) {
        super(manager);
        try {
            switch (type) {
                case 0:
                    this.lastImage = Image.createImage("/cmcc/last.png");
                    this.softImage = Image.createImage("/cmcc/soft.png");
                    this.state = 1;
                    break;
                case 1:
                    this.state = 3;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            case 1:
                // Fills with the colour the Graphics holds on entry; these branches set it to
                // black before they return.
                g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                g.setColor(0xffffff);
                RenderUtil.drawTextShadow(g, "X\u00e1c nh\u1eadn r\u1eddi kh\u1ecfi",
                        GameConfig.viewWidth / 2 - (GameConfig.textMargin << 1),
                        GameConfig.viewHeight / 2 - GameConfig.lineStep / 2, GameConfig.drawShadow);
                // The two answer labels swap corners with confirmOnLeft. The prompt sits at the
                // view centre minus two text margins.
                if (GameConfig.confirmOnLeft) {
                    RenderUtil.drawTextShadow(g, "C\u00f3", GameConfig.textMargin + 2,
                            GameConfig.viewHeight - GameConfig.lineStep / 2 * 3 - 2, GameConfig.drawShadow);
                    RenderUtil.drawTextShadow(g, "Kh\u00f4ng",
                            GameConfig.viewWidth - (GameConfig.textMargin << 1),
                            GameConfig.viewHeight - GameConfig.lineStep / 2 * 3 - 2, GameConfig.drawShadow);
                } else {
                    RenderUtil.drawTextShadow(g, "C\u00f3",
                            GameConfig.viewWidth - (GameConfig.textMargin << 1),
                            GameConfig.viewHeight - GameConfig.lineStep / 2 * 3 - 2, GameConfig.drawShadow);
                    RenderUtil.drawTextShadow(g, "Kh\u00f4ng", GameConfig.textMargin + 2,
                            GameConfig.viewHeight - GameConfig.lineStep / 2 * 3 - 2, GameConfig.drawShadow);
                }
                g.setColor(0x000000);
                return;
            case 2:
                // Resets the clip first, because the strip drawing below leaves it at a bottom
                // corner.
                g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                g.setColor(0xFFFFFF);
                g.drawImage(this.lastImage,
                        GameConfig.viewWidth / 2 - this.lastImage.getWidth() / 2,
                        GameConfig.viewHeight / 2 - this.lastImage.getHeight() / 2, 0);
                // the soft key image holds four strips; each corner shows one of them
                if (GameConfig.confirmOnLeft) {
                    // Each clip is one strip high at a bottom corner. Drawing the image 3/4 of its
                    // height above the bottom shows strip 2 (counting from 0), and drawing it a
                    // full height above shows strip 3. For a 40-pixel-high image, the clip starts
                    // at viewHeight-10 and an image placed at viewHeight-30 shows its rows 20 to
                    // 29.
                    g.setClip(0,
                            GameConfig.viewHeight - this.softImage.getHeight() / 4,
                            this.softImage.getWidth(), this.softImage.getHeight() / 4);
                    g.drawImage(this.softImage, 0,
                            GameConfig.viewHeight - this.softImage.getHeight() / 4 * 3, 0);
                    g.setClip(GameConfig.viewWidth - this.softImage.getWidth(),
                            GameConfig.viewHeight - this.softImage.getHeight() / 4,
                            this.softImage.getWidth(), this.softImage.getHeight() / 4);
                    g.drawImage(this.softImage,
                            GameConfig.viewWidth - this.softImage.getWidth(),
                            GameConfig.viewHeight - this.softImage.getHeight(), 0);
                } else {
                    // Same layout with the strips swapped: strip 3 on the left and strip 2 on the
                    // right.
                    g.setClip(0,
                            GameConfig.viewHeight - this.softImage.getHeight() / 4,
                            this.softImage.getWidth(), this.softImage.getHeight() / 4);
                    g.drawImage(this.softImage, 0,
                            GameConfig.viewHeight - this.softImage.getHeight(), 0);
                    g.setClip(GameConfig.viewWidth - this.softImage.getWidth(),
                            GameConfig.viewHeight - this.softImage.getHeight() / 4,
                            this.softImage.getWidth(), this.softImage.getHeight() / 4);
                    g.drawImage(this.softImage,
                            GameConfig.viewWidth - this.softImage.getWidth(),
                            GameConfig.viewHeight - this.softImage.getHeight() / 4 * 3, 0);
                }
                g.setColor(0x000000);
                return;
            case 3:
                g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                g.setColor(0xffffff);
                RenderUtil.drawTextShadow(g, "B\u1ea1n c\u00f3 mu\u1ed1n tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i kh\u00f4ng",
                        GameConfig.viewWidth / 2 - 3 * GameConfig.textMargin,
                        GameConfig.viewHeight / 2, GameConfig.drawShadow);
                // The second line sits lineHeight plus 2 pixels below the first.
                RenderUtil.drawTextShadow(g, "C\u00f3 k\u1ebft n\u1ed1i m\u1ea1ng?",
                        GameConfig.viewWidth / 2 - 3 * GameConfig.textMargin,
                        GameConfig.viewHeight / 2 + GameConfig.lineHeight + 2, GameConfig.drawShadow);
                if (GameConfig.confirmOnLeft) {
                    RenderUtil.drawTextShadow(g, "C\u00f3", GameConfig.textMargin,
                            GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
                    RenderUtil.drawTextShadow(g, "Kh\u00f4ng",
                            GameConfig.viewWidth - (GameConfig.textMargin << 1),
                            GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
                } else {
                    RenderUtil.drawTextShadow(g, "Kh\u00f4ng", GameConfig.textMargin,
                            GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
                    RenderUtil.drawTextShadow(g, "C\u00f3",
                            GameConfig.viewWidth - (GameConfig.textMargin << 1),
                            GameConfig.viewHeight - GameConfig.lineStep - 2, GameConfig.drawShadow);
                }
                g.setColor(0x000000);
                break;
       }
    }

    public final void update() {
        // Handles one key per update. clearKeys at the end drops the rest, so a press acts only
        // once.
        byte key = InputState.firstPressedKey();
        switch (this.state) {
            case 1:
                // Key code 0 moves on to the closing image; key code 1 calls setScreen(0, 1).
                if (key == 0) {
                    this.state = 2;
                } else if (key == 1) {
                    this.app.setScreen(0, 1);
                }
                break;
            case 2:
            	 // Both keys end in exitGame. Key 0 first opens the URL from the application
            	 // property when it is set, then waits one second, ignoring any interrupt.
            	 if (key == 0) {
                     if (this.app.getProperty("cmccURL") != null) {
                         GameMIDlet.openUrl(this.app.getProperty("cmccURL"));
                         try {
                             Thread.sleep(1000);
                         } catch (Exception e) {
                         }
                         this.app.exitGame();
                     } else {
                         this.app.exitGame();
                     }
                 } else if (key == 1) {
                     this.app.exitGame();
                 }
                break;
            case 3:
            	if (key == 0) {
                    // Key 0 exits, opening Cipher.exitUrl first when it is non-null. Key 1 returns
                    // through setScreen(0, 1) and does not exit.
                    if (Cipher.exitUrl != null) {
                        GameMIDlet.openUrl(Cipher.exitUrl);
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                    }
                        this.app.exitGame();
                    } else {
                        this.app.exitGame();
                    }
                } else if (key == 1) {
                    this.app.setScreen(0, 1);
                }
                break;
        }
        InputState.clearKeys();
    }
}
