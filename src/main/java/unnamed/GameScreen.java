/*
 * Base for game screens: it holds the canvas and the current screen code, tracks whether the
 * screen is active, and requires subclasses to supply update and paint. setActive calls the
 * onActiveChanged hook when the state changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {
   public GameCanvas app;
   public int screenCode;
   
	public boolean enabled = true;	
	boolean active;

   public GameScreen(GameCanvas app) {
	   this.app = app;
   }
   
	/**
	 * onActiveChanged fires only when the state actually flips; screenCode is updated on every call.
	 */
	public final void setActive(boolean active, int screenCode) {
		if (this.active != active) {
			this.active = active;
			this.onActiveChanged(active);
		}
		this.screenCode = screenCode;
		System.gc();
	}
	
   public void onActiveChanged(boolean active) {   }
	public abstract void update();
	public abstract void paint(Graphics graphics);
	/**
	 * These defaults show every level and draw or handle nothing, so a subclass overrides only the
	 * level and item hooks it needs.
	 */
	public boolean showsLevel(int level) { return true; }
	public boolean drawLayer(Graphics graphics, int level) { return false; }
	public boolean drawItem(Graphics graphics, int level, MenuItem item, int row, int x, int y) { return false; }
	public void paintItem(Graphics graphics, int level, MenuItem item, int x, int y) {}
	public boolean handleItem(Graphics graphics, int level, MenuItem item) {
		return false;
	}
   
}
