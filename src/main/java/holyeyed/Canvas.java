package holyeyed;

/**
 * The game canvas's superclass: the MIDP full-screen Canvas.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
}
