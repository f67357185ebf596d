/*
 * Shows a splash sequence: three images in turn, each centred on a white screen, and after the
 * last one it issues the "stage" command to the app. Activating the screen preloads the images and
 * restarts at the first one. Deactivating it evicts them and requests garbage collection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScene extends GameScreen {
    private int frameTimer;
    private int stageIndex;

    private int[] stageIds = new int[]{ 6000, 6001, 6002 };

    public LoadingScene(GameCanvas owner) {
        super(owner);
    }

    public final void onActiveChanged(boolean active) {
        if (active) {
            for (int i = 0; i < stageIds.length; i++) {
                ResourceCache.getImage(stageIds[i]);
            }
            stageIndex = 0;
            frameTimer = 0;
        } else {
            for (int i = 0; i < stageIds.length; i++) {
                ResourceCache.evict(stageIds[i]);
            }
            System.gc();
        }
    }

    public final void update() {
        // The last image stays twice as long. With framesPerSecond 20, the first two images last about
        // 40 frames each and the last about 80.
        int delay = stageIndex == 2 ? 4 : 2;
        // The comparison is strictly greater, so an image advances on the first update where
        // frameTimer exceeds framesPerSecond times delay.
        if (frameTimer > GameConfig.framesPerSecond * delay) {
            if (stageIndex < stageIds.length - 1) {
                stageIndex++;
                frameTimer = 0;
            } else {
                this.app.runCommand(new String[]{"stage", String.valueOf(0), String.valueOf(1)}, false);
            }
        }
        frameTimer++;
    }

    public final void paint(Graphics g) {
        // 16777215 is 0xFFFFFF, which is white.
        g.setColor(16777215);
        g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        SpriteSheet img;
        // If an image is not available, only the white background is drawn for that frame.
        if ((img = ResourceCache.getImage(stageIds[stageIndex])) != null) {
            img.draw(g, (GameConfig.viewWidth - img.getFrameWidth()) / 2, (GameConfig.viewHeight - img.getFrameHeight()) / 2);
        }
    }
}
