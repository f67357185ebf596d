/*
 * Tracks which logical keys are held, as twelve boolean slots filled from raw key events and from
 * touches. setKeyState maps a raw key code to a slot by testing, in a fixed order, the codes named
 * in GameConfig and the per-slot alternatives in GameConfig.keyCodes. handlePointer turns a touch
 * into a key code through GameConfig.touchBoxes and feeds it into the same path. Readers poll the
 * slots with isKeyDown or firstPressedKey and wipe them with clearKeys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InputState
{
    /**
     * Indexed by the slot constants below; slots 0 and 1 are written only for the exact soft key
     * codes.
     */
    private static boolean[] keyDown = new boolean[12];

    public static void setKeyState(boolean pressed, int keyCode)
    {
        int keyIndex = -1;

        // The first matching branch wins, so a code listed for several keys goes to the earliest
        // one. The block passed to hasKeyCode is not always the slot written: block 8 sets DOWN
        // (slot 3) and block 6 sets RIGHT (slot 5).
        if (hasKeyCode(UP, keyCode) || keyCode == GameConfig.upKeyCode)
            keyIndex = UP;
        else if (keyCode == GameConfig.downKeyCode ||
                 hasKeyCode(8, keyCode))
            keyIndex = DOWN;
        else if (keyCode == GameConfig.leftKeyCode ||
                 hasKeyCode(LEFT, keyCode))
            keyIndex = LEFT;
        else if (keyCode == GameConfig.rightKeyCode ||
                 hasKeyCode(6, keyCode))
            keyIndex = RIGHT;
        else if (keyCode == GameConfig.positiveKey ||
                 hasKeyCode(GameConfig.positiveIndex, keyCode) ||
                 hasKeyCode(FIRE, keyCode) ||
                 keyCode == GameConfig.fireKeyCode) {
            // The positive soft key sets slot 0 as well as PRIMARY_SOFT, so both read as held.
            if (keyCode == GameConfig.positiveKey)
                keyDown[0] = pressed;
            keyIndex = PRIMARY_SOFT;
        } else if (keyCode == GameConfig.negativeKey ||
                   hasKeyCode(GameConfig.negativeIndex, keyCode)) {
            if (keyCode == GameConfig.negativeKey)
                keyDown[1] = pressed;
            keyIndex = SECONDARY_SOFT;
        } else if (hasKeyCode(7, keyCode))
            keyIndex = STAR;
        else if (hasKeyCode(HASH, keyCode))
            keyIndex = HASH;
        else if (hasKeyCode(0, keyCode))
            keyIndex = _0;

        // A code that matches no branch leaves every slot unchanged.
        if (keyIndex >= 0)
            keyDown[keyIndex] = pressed;
    }

    public static boolean isKeyDown(int keyIndex)
    {
        // keyIndex must lie in 0..11, the array's bounds.
        return keyDown[keyIndex];
    }

    public static byte firstPressedKey()
    {
        // Returns the lowest held slot: with slots 3 and 6 held it returns 3.
        for (byte i = 0; i < keyDown.length; i++)
            if (keyDown[i])
                return i;

        return -1;
    }

    public static void clearKeys()
    {
        for (int i = 0; i < 12; i++)
            keyDown[i] = false;
    }

    /**
     * Example: with keyCodeSets 2, keyIndex 4 checks entries 8 and 9.
     */
    private static boolean hasKeyCode(int keyIndex, int keyCode)
    {
        // keyCodes holds keyCodeSets alternatives per key index, laid out in consecutive blocks.
        for (int i = 0; i < GameConfig.keyCodeSets; i++)
            if (keyCode == GameConfig.keyCodes[keyIndex * GameConfig.keyCodeSets + i])
                return true;

        return false;
    }

    public static void handlePointer(int x, int y, boolean pressed)
    {
        if (!GameConfig.touchInput)
            return;

        int keyCode = 0;

        short[] collisionBoxes = GameConfig.touchBoxes;

        // Each box is five shorts: left, top, right, bottom (edges exclusive, as isInside tests)
        // and the key code. The first box containing the point wins.
        for (int i = 0; i < collisionBoxes.length; i += 5)
        {
            if (Resources.isInside(x, y, collisionBoxes[i], collisionBoxes[i + 1],
                                 collisionBoxes[i + 2], collisionBoxes[i + 3]))
            {
                keyCode = collisionBoxes[i + 4];
                break;
            }
        }

        // A key code of 0 marks a touch outside every box, which is ignored.
        if (keyCode != 0)
            setKeyState(pressed, keyCode);
    }

    private final static Image getTouchImage() {
        if (touchImage == null) {
            try {
                touchImage = Image.createImage("/touch.png");
            } catch (Exception e) {
                // A failed load turns touchEnabled off, so the image is never tried again.
                touchEnabled = false;
            }
        }
        return touchImage;
    }

    public static void drawTouchIcon(Graphics graphics) {
        if (GameConfig.showTouchIcon && touchEnabled) {
            Image touch = getTouchImage();
            if (touch != null) {
                // The clip stays set to the icon's bounds after this call.
                graphics.setClip(GameConfig.touchIconX, GameConfig.touchIconY,
                                  touch.getWidth(), touch.getHeight());
                graphics.drawImage(touch, GameConfig.touchIconX, GameConfig.touchIconY, 0);
            }
        }
    }

    private static Image touchImage = null;
    private static boolean touchEnabled = true;

    private static final int UP = 2;
    private static final int DOWN = 3;
    private static final int LEFT = 4;
    private static final int RIGHT = 5;
    private static final int PRIMARY_SOFT = 6;
    private static final int SECONDARY_SOFT = 7;
    private static final int STAR = 8;
    private static final int HASH = 9;
    private static final int _0 = 10;
    private static final int FIRE = 5;
}
