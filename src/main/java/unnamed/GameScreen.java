package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for a screen that GameCanvas drives through update and paint.
 */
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
	public boolean acceptKey(int keyCode) { return true; }
	public boolean drawLayer(Graphics graphics, int layer) { return false; }
	public boolean drawItem(Graphics graphics, int index, MenuItem item, int x, int y, int width) { return false; }
	public void paintItem(Graphics graphics, int index, MenuItem item, int x, int y) {}
	public boolean handleItem(Graphics graphics, int selectedItem, MenuItem item) {
		return false;
	}
   
}
