/*
 * Draws a full-screen progress bar with a percentage and a message line beneath it. Worker threads
 * set message and maxProgress directly and call setProgress, which repaints and waits for that
 * paint to finish. Key events are forwarded to CalraRel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * A very basic extension of the canvas class, mainly for loading screen purposes
 */
public final class ProgressScreen extends Canvas implements PublicKeys
{
    public int maxProgress;
    public int progress;
    public String message = "";
    public int width;
    public int height;

    static {
        CalraRel.classLoaded("x");
    }
    
    public ProgressScreen(int max)
    {
        // The size is read once here, so paint keeps using the dimensions the canvas had when it
        // was built.
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.maxProgress = max;
    }

    public final void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.width, this.height);
        
        // The progress bar
        g.setColor(0x000000);
        g.drawRect(9, 20, this.width - 19, 29);
        g.setColor(0x00FF00);
        // The fill is the inner width scaled by progress/maxProgress, multiplying first to keep
        // integer precision. For example, a width of 240 with progress 500 of 1000 gives
        // 220*500/1000 = 110 pixels. maxProgress must be nonzero when this runs.
        g.fillRect(10, 21, (this.width - 20)*this.progress/this.maxProgress, 28);
        g.setColor(0x000000);
        // The x offset of 10 roughly centres a short percentage string.
        g.drawString(this.progress*100/this.maxProgress + " %", this.width/2 - 10, 25, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.message, 10, 55, Graphics.TOP | Graphics.LEFT);

    }
    
    public final void setProgress(int newProgress)
    {
        this.progress = newProgress;
        this.repaint();
        // serviceRepaints blocks until the pending paint is done, so each update appears even
        // while the calling thread goes straight on copying.
        this.serviceRepaints();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("x");
    }

    public void keyPressed(int keyCode) {
        // Key events are handed to CalraRel rather than handled here.
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int k) {}

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int k) {}

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {}

    public static void staticSuperCleaningRoutine() {}

}
