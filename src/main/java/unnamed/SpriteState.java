package unnamed;

final class SpriteState {
	SpriteSheet sprite;
	String label;
	int startX;
	int startY;
	int velocityX;
	int velocityY;
	int offsetY;
	int offsetX;
	public int score;
	int[] frameOrder;
	int frameIndex;
	int timer;
	int delay;
	int phase;
	byte state;
	final FishingScreen owner;

	public SpriteState(FishingScreen screen) {
		this.owner = screen;
		this.frameOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
	}
}
