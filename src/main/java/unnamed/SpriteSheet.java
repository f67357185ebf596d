/*
 * Holds one image cut into an even grid of frames. It draws a frame by clipping to the frame's
 * target rectangle and drawing the whole image shifted so that frame lands at the target point.
 * The constructor decodes the image from a stream and builds the frame origins. Each clipped draw
 * saves the clip into one static array and restores it afterwards.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private short[] frameX;
	private short[] frameY;
	private static int[] savedClip = new int[4];

	/**
	 * Frame origins in row-major order. A 96x64 image with 32x32 frames gives 6 frames, with frame
	 * 4 at (32, 32).
	 */
	private void buildFrames() {
		int columns = this.image.getWidth() / this.frameWidth;
		int rows = this.image.getHeight() / this.frameHeight;
		this.frameX = new short[columns * rows];
		this.frameY = new short[columns * rows];
		int index = 0;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				this.frameX[index] = (short) (column * this.frameWidth);
				this.frameY[index] = (short) (row * this.frameHeight);
				index++;
			}
		}
	}

	public SpriteSheet(DataInputStream stream, int columns, int rows) {
		int length = 0;

		try {
			// Fills the shared Resources.lineBuffer until read returns 0 or -1. The buffer length
			// caps the image size, because a read with no space left returns 0.
			for (int got; (got = stream.read(Resources.lineBuffer, length, Resources.lineBuffer.length - length)) > 0; length += got) {
			}
		} catch (Exception e) {
			throw new RuntimeException();
		}

		this.image = Image.createImage(Resources.lineBuffer, 0, length);
		this.frameWidth = this.image.getWidth() / columns;
		this.frameHeight = this.image.getHeight() / rows;
		this.buildFrames();
	}

	public final int getFrameWidth() {
		return this.frameWidth;
	}

	public final int getFrameHeight() {
		return this.frameHeight;
	}

	public final void draw(Graphics graphics, int x, int y) {
		this.paintFrameClipped(graphics, 0, x, y, 0, 0, this.frameWidth, this.frameHeight);
	}

	public final void draw(Graphics graphics, int frame, int x, int y) {
		this.paintFrameClipped(graphics, frame, x, y, 0, 0, this.frameWidth, this.frameHeight);
	}

	public final void draw(Graphics graphics, int x, int y, int width, int height) {
		saveClip(graphics);
		graphics.setClip(x, y, width, height);
		graphics.drawImage(this.image, x, y, 0);
		restoreClip(graphics);
	}

	public final void paintFrameClipped(Graphics graphics, int frame, int x, int y, int srcX, int srcY, int clipWidth, int clipHeight) {
		// srcX and srcY move the clip inside the frame. The clip width and height never exceed
		// what remains of the frame past that offset.
		int clipX = Math.max(x, x + srcX);
		int clipY = Math.max(y, y + srcY);
		int clipW = Math.min(this.frameWidth - srcX, clipWidth);
		int clipH = Math.min(this.frameHeight - srcY, clipHeight);
		saveClip(graphics);
		graphics.setClip(clipX, clipY, clipW, clipH);
		graphics.drawImage(this.image, x - this.frameX[frame], y - this.frameY[frame], 0);
		restoreClip(graphics);
	}

	public final void drawFrame(Graphics graphics, int x, int y, int srcX, int srcY, int clipWidth, int clipHeight) {
		this.paintFrameClipped(graphics, 0, x, y, srcX, srcY, clipWidth, clipHeight);
	}

	/**
	 * One array is shared by all sheets, so each save must be followed by its restore before the
	 * next save.
	 */
	private static void saveClip(Graphics graphics) {
		savedClip[0] = graphics.getClipX();
		savedClip[1] = graphics.getClipY();
		savedClip[2] = graphics.getClipWidth();
		savedClip[3] = graphics.getClipHeight();
	}

	private static void restoreClip(Graphics graphics) {
		graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}
}
