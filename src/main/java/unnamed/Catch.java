package unnamed;

final class Catch {

    SpriteSheet sprite;
    public int x;
    public int y;
    byte state;
    public int baitId;
    public int chanceBonus;
    int timer;

    public Catch(int baitId, int bonus) {
        this.chanceBonus   = bonus;
        this.state  = 1;
        ResourceCache.getImage(1133);
        this.sprite = ResourceCache.getImage(1133);
        // The sprite starts centred in the view, from its frame size. timer starts at zero and
        // state at 1.
        this.x = GameConfig.viewWidth  / 2 - sprite.getFrameWidth()  / 2;
        this.y = GameConfig.viewHeight / 2 - sprite.getFrameHeight() / 2;
        this.timer = 0;
        this.baitId  = baitId;
    }
}
