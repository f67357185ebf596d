package unnamed;

final class SpriteState {
	SpriteSheet sheet;
	String label;
	int x;
	int y;
	int width;
	int height;
	int speed;
	int direction;
	public int counter;
	int[] frames;
	int frameIndex;
	int frameTimer;
	int targetX;
	int targetY;
	byte state;
	final FishingScreen screen;

	public SpriteState(FishingScreen screen) {
		this.screen = screen;
		this.frames = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
	}
}
