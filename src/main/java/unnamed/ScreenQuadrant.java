/*
 * Holds a sprite, image 6108 from the resource cache, and a random position in one of four
 * quadrants of the view chosen by index: 0 top-left, 1 top-right, 2 bottom-left and 3
 * bottom-right.
 */
package unnamed;

final class ScreenQuadrant
{
    /**
     * Each new instance fetches the sprite when it is built.
     */
    SpriteSheet sprite = ResourceCache.getImage(6108);
    int x;
    int y;
    int index;

    public ScreenQuadrant(int index)
    {
        this.index = index;
        // Pick a random position inside the quadrant given by index
        switch (this.index) {
            case 0:
                x = Resources.randomInRange(0, GameConfig.viewWidth / 2);
                y = Resources.randomInRange(0, GameConfig.viewHeight / 2);
                return;
            case 1:
                x = Resources.randomInRange(GameConfig.viewWidth / 2, GameConfig.viewWidth);
                y = Resources.randomInRange(0, GameConfig.viewHeight / 2);
                return;
            case 2:
                x = Resources.randomInRange(0, GameConfig.viewWidth / 2);
                y = Resources.randomInRange(GameConfig.viewHeight / 2, GameConfig.viewHeight);
                return;
            case 3:
                x = Resources.randomInRange(GameConfig.viewWidth / 2, GameConfig.viewWidth);
                y = Resources.randomInRange(GameConfig.viewHeight / 2, GameConfig.viewHeight);
                break;
            // Any other index leaves x and y at 0.
            default:
                break;
        }
    }
}
