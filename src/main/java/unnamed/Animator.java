/*
 * Moves one fighter's sprite and draws it. Each advance call steps a short script chosen by mode:
 * modes 1 and 2 shift dx, mode 3 holds and then shifts dx, mode 4 waits, and mode 5 bounces dy
 * while a value is shown. The call returns true once the script has dropped back to mode 0. paint
 * picks a frame and anchor from phase, mirrors horizontal offsets for the player side, and then
 * draws the overlay for the current mode. setMode has to start each script because it resets step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animator {

	public boolean visible = true;
	public int x;
	public int y;
	private int dx;
	private int jumpOffset;
	private int dy;
	private int mode;
	private int step;
	private static byte[] bobOffsets = new byte[]{3, -2, 2, -1, 1, 0, 0, 0, 0};
	private static byte[] swayOffsets = new byte[]{1, -1, 1, -1, 1, -1, 0};
	/**
	 * Vertical offsets for mode 5, applied to dy. The table ends on zeros, so the shown value
	 * settles at base height before the script ends or repeats.
	 */
	private static byte[] jumpOffsets = new byte[]{0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 0, 0, 0, 0};
	/**
	 * Per-frame drift in phase 1, indexed by frameCount. The player moves by the negated value,
	 * for a net shift of +1 over the table (4+2+1-4-2).
	 */
	private static byte[] fallOffsets = new byte[]{0, -4, -2, -1, 0, 0, 0, 0, 4, 2, 0, 0, 0, 0};
	private Fighter owner;
	public int phase = 0;
	public int offsetX;
	public int offsetY;
	public int row;
	public int column;
	private boolean showingSecondary;
	public int frameCount;
	public int recoilOffset;
	private int idleTicks;
	private int tickCounter = 0;

	public Animator(Fighter owner) {
		this.owner = owner;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		this.dx = 0;
		this.dy = 0;
	}

	public final void setMode(int mode) {
		this.mode = mode;
		this.step = 0;
		this.dx = 0;
		this.showingSecondary = false;
	}

	public final boolean advance() {
		switch (this.mode) {
			case 0:
				this.dx = 0;
				break;
			case 1:
				if (this.step < bobOffsets.length) {
					this.dx = bobOffsets[this.step];
					this.dx = this.owner.isPlayer ? -this.dx : this.dx;
				} else {
					this.setMode(0);
				}
				break;
			case 2:
				if (this.step < swayOffsets.length) {
					this.dx = swayOffsets[this.step];
					this.dx = this.owner.isPlayer ? -this.dx : this.dx;
				} else {
					this.setMode(0);
				}
				break;
			case 3:
				if (this.step < 12) {
					// Steps 0 to 3 hold still and steps 4 to 11 set dx to 26 (-26 for the player).
					// Step 12 ends the script.
					this.dx = this.step > 3 ? (this.owner.isPlayer ? -26 : 26) : 0;
				} else {
					this.setMode(0);
				}
				break;
			case 4:
				if (this.step < 7) {
					this.dx = 0;
				} else {
					this.setMode(0);
				}
				break;
			case 5:
				// the jump plays once for the first value and once more for the second
				if (this.step < jumpOffsets.length) {
					if (this.owner.hpDelta == 0 && this.step == 0) {
						this.showingSecondary = true;
					}

					this.dy = jumpOffsets[this.step];
				} else if (this.showingSecondary || this.owner.mpDelta == 0) {
					this.setMode(0);
				} else {
					this.showingSecondary = true;
					// step is incremented below, so the second pass starts from table entry 1.
					this.step = 0;
				}

		}

		++this.step;
		// True once the script has ended, and on every call made while already in mode 0.
		return this.mode == 0;
	}

	public final void paint(Graphics graphics) {
		// an inactive mirrored sprite flickers for a few frames, then is no longer drawn
		if (!this.visible && this.owner.isPlayer) {
			// idleTicks counts paints while hidden. Of the first eight, ticks 3 and 6 skip
			// drawing; after that nothing is drawn.
			if (this.idleTicks > 7) {
				return;
			}
			idleTicks +=1;
			if (this.idleTicks % 3 == 0) {
				return;
			}
		}

		int yOff = this.owner.isPlayer ? 0 : 5;
		int xOff = 0;
		int absX = 0;
		int absY = 0;
		int frameIdx = 0;

		SpriteSheet sheet;
		int fw = (sheet = ResourceCache.getImage(this.owner.spriteId)).getFrameWidth();
		int fh = sheet.getFrameHeight();

		++this.tickCounter;
		// Runs 1 to 20 and then 0, a 21-call loop. The enemy idle frame is 0 for values 0 to 9 and
		// 1 for values 10 to 20.
		this.tickCounter = this.tickCounter > 20 ? 0 : this.tickCounter;

		int shift;
		switch (this.phase) {
			case 0:
				this.offsetX = 0;
				this.offsetY = 0;
				if (!this.owner.isPlayer && this.owner.defeated) {
					frameIdx = 3;
				} else {
					// Recoil shrinks by 2 per paint and stops at 0, e.g. 5, 3, 1, 0. It pushes the
					// player right and the enemy left.
					this.recoilOffset = this.recoilOffset - 2 >= 0 ? this.recoilOffset - 2 : 0;
					if (this.owner.isPlayer) {
						frameIdx = 0;
						xOff = this.recoilOffset;
					} else {
						xOff = -this.recoilOffset;
						frameIdx = this.tickCounter < 10 ? 0 : 1;
						if (this.mode == 1 || this.mode == 2) {
							frameIdx = 2;
						}
					}
				}

				// x is the sprite's horizontal centre and y is its bottom edge.
				absX = this.x + this.dx - fw / 2;
				absY = this.y - fh;
				break;
			case 1:
				byte fall = this.frameCount < fallOffsets.length ? fallOffsets[this.frameCount] : 0;
				frameIdx = this.frameCount > 3 && this.frameCount <= 7 && !this.owner.isPlayer ? 1 : 0;
				if (this.owner.isPlayer) {
					shift = -fall;
				} else {
					shift = 0;
				}

				this.offsetX += shift;
				this.frameCount++;

				absX = this.offsetX + this.dx - fw / 2;
				absY = this.offsetY - fh;
				break;
			case 2:
			case 3:
			case 4:
				absX = this.offsetX + this.dx - fw / 2;
				absY = this.offsetY - fh;
		}

		sheet.draw(graphics, frameIdx, absX + xOff, absY + yOff);
		SpriteSheet overlay;
		switch (this.mode) {
			case 4:
				if ((overlay = ResourceCache.getImage(6105)) != null) {
					overlay.draw(graphics, this.x - overlay.getFrameWidth() / 2, this.y + this.dy - 7 - overlay.getFrameHeight());
				}
				break;
			case 5:
				if (this.owner.hpDelta == 0 && this.owner.mpDelta == 0) {
					break;
				}

				int delta;
				// Positive deltas use one image; zero or negative deltas use the other.
				if (!this.showingSecondary) {
					delta = this.owner.hpDelta;
					overlay = ResourceCache.getImage(this.owner.hpDelta > 0 ? 6055 : 6054);
					RenderUtil.drawNumberWithSprite(delta, 1, overlay, graphics, this.x, this.y + this.dy - 7);
				} else {
					delta = this.owner.mpDelta;
					overlay = ResourceCache.getImage(this.owner.mpDelta > 0 ? 6057 : 6056);
					RenderUtil.drawNumberWithSprite(delta, 1, overlay, graphics, this.x, this.y + this.dy - 7);
				}
		}

	}
}
