/*
 * Shows the end-of-match message and then resets the game. When activated it stops the music and
 * picks the outcome from the first fighter's defeated flag. update counts frames and issues a
 * "reset" command once the count reaches two seconds' worth. paint draws a black screen with one
 * of two centred white messages, chosen by that outcome.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EndScreen extends GameScreen
{
    public final void onActiveChanged(boolean activated)
    {

        MusicPlayer.release();

        if (activated)
        {

            // Only the fighter at index 0 decides the outcome, so the vector must not be empty
            // here.
            Fighter f = (Fighter)app.fighters.elementAt(0);

            // Outcome 0 means that fighter was defeated and 1 that it was not; exactly one of the
            // two branches runs.
            if (f.defeated) {
            	outcome = 0;
            } if (!f.defeated) {
            	outcome = 1;
            }
        }
    }

    public final void update()
    {

    	// Both outcomes reset at the same tick, 2 * GameConfig.framesPerSecond updates after
    	// activation, and only once, since ticks keeps rising.
    	if (outcome == 0 && ticks == 2*GameConfig.framesPerSecond)
    	{
    	    app.runCommand(new String[]{"reset"}, true);
    	}

    	if (outcome == 1 && ticks == 2*GameConfig.framesPerSecond)
    	{
    	    app.runCommand(new String[]{"reset"}, true);
    	}

        ticks++;
    }

    public final void paint(Graphics g)
    {
        g.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);

        g.setColor(0);
        g.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);

        // Text is centred horizontally using GameConfig.font widths, and vertically offset by
        // textMargin.
        if (outcome == 0)
        {
        	// 16777215 is 0xFFFFFF, white.
        	g.setColor(16777215);
        	String message = "Tr\u00f2 ch\u01a1i ch\u1ea5m d\u1ee9t";
        	g.drawString(message, (GameConfig.viewWidth - GameConfig.font.stringWidth(message))/2, (GameConfig.viewHeight - GameConfig.textMargin)/2, 0);
        }
        if (outcome == 1)
        {
        	g.setColor(16777215);
        	String message = "Qua c\u1eeda tr\u00f2 ch\u01a1i";
        	g.drawString(message, (GameConfig.viewWidth - GameConfig.font.stringWidth(message))/2, (GameConfig.viewHeight - GameConfig.textMargin)/2, 0);
        }
    }

    private int outcome;
    /**
     * Counts update calls. With framesPerSecond 20, the reset fires on the 41st update, when ticks
     * is 40.
     */
    private int ticks;

    public EndScreen(GameCanvas app)
    {
    	super(app);
    }
}
