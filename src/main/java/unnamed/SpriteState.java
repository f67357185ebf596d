/*
 * Holds one sprite's data for its FishingScreen, with a frame order that starts as 0 to 7.
 */
package unnamed;

final class SpriteState {
	SpriteSheet sprite;
	String label;
	int spriteNumber;
	int chance;
	int tileX;
	int tileY;
	int itemId;
	int direction;
	public int minBaitId;
	int[] frameOrder;
	int pixelX;
	int frame;
	int pixelY;
	int tick;
	byte state;
	final FishingScreen owner;

	public SpriteState(FishingScreen screen) {
		this.owner = screen;
		this.frameOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
	}
}
