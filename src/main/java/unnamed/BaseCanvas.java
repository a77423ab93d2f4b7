/*
 * Turns raw key events into short presses and accelerating auto-repeats for subclasses, driven by
 * a 10 ms timer. The constructor starts a fixed-rate Timer whose CanvasTickTask calls onTick.
 * onTick calls onRepeat for a key held past holdDelay, calls onFrame on every tick, and repaints
 * once repaintInterval has elapsed. __keyPressed records the key and its press time, and
 * __keyReleased calls onShortPress only when no repeat fired during the hold. The keyPressed,
 * keyRepeated and keyReleased callbacks pass each code to CalraRel instead of calling these
 * methods themselves.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public class BaseCanvas extends Canvas implements PublicKeys {
  private static long repeatInterval;
  private Timer timer;
  private boolean longPressed;
  private int heldKey;
  private long pressTime;
  private long lastRepeatTime;
  private static long holdDelay;
  private long currentInterval;
  private static long repaintInterval;
  private long lastRepaintTime;

  static {
    CalraRel.classLoaded("k");
    holdDelay = 500L;
    repeatInterval = 100L;
    // With Long.MAX_VALUE the elapsed-time test in onTick can never pass, so the tick never
    // repaints on its own.
    repaintInterval = Long.MAX_VALUE;
  }

  public BaseCanvas() {
    this.timer = new Timer();
    this.longPressed = false;
    this.heldKey = 0;
    this.currentInterval = repeatInterval;
    this.lastRepaintTime = System.currentTimeMillis();
    setFullScreenMode(true);
    // The first run comes after 10 ms and then one every 10 ms, on the timer's own background
    // thread rather than the event thread.
    this.timer.scheduleAtFixedRate(new CanvasTickTask(this), 10L, 10L);
  }

  public void paint(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, getWidth(), getHeight());
  }

  public final void stopTimer() {
    this.timer.cancel();
    this.timer = null;
  }

  // Fires onRepeat while a key is held past holdDelay, with the interval shrinking the longer it is held.
  public final void onTick() {
    long currentTimeMillis = System.currentTimeMillis();
    long heldTime;
    if (this.heldKey != 0
        && (heldTime = currentTimeMillis - this.pressTime) > holdDelay
        && currentTimeMillis - this.lastRepeatTime > this.currentInterval) {
      this.lastRepeatTime = currentTimeMillis;
      long interval;
      // The interval shrinks in inverse proportion to hold time. Held 1000 ms gives 500*100/1000 =
      // 50 ms. Past 50000 ms the quotient drops to 0 and is clamped to 1 ms.
      if ((interval = holdDelay * repeatInterval / heldTime) < 1L) interval = 1L;
      this.currentInterval = interval;
      this.longPressed = true;
      onRepeat(this.heldKey);
    }
    onFrame();
    if (currentTimeMillis - this.lastRepaintTime > repaintInterval) {
      this.lastRepaintTime = currentTimeMillis;
      repaint();
    }
  }

  public void __keyPressed(int key) {
    this.longPressed = false;
    this.heldKey = key;
    this.pressTime = System.currentTimeMillis();
    this.lastRepeatTime = System.currentTimeMillis();
    this.currentInterval = repeatInterval;
  }

  public void __keyRepeated(int key) {}


  public void __keyReleased(int key) {
    // A key released before any repeat counts as a short press, and a long hold produces only
    // onRepeat calls.
    if (!this.longPressed) onShortPress(key);
    this.currentInterval = repeatInterval;
    this.lastRepeatTime = 0L;
    this.pressTime = 0L;
    this.heldKey = 0;
    this.longPressed = false;
  }

  public void onFrame() {}

  public void onRepeat(int key) {}

  public void onShortPress(int key) {}

  public void keyPressed(int keyCode) {
    CalraRel.globalKeyPressed(this, keyCode);
  }

 public void keyRepeated(int keyCode) {
   CalraRel.globalKeyRepeated(this, keyCode);
 }

 public void keyReleased(int keyCode) {
   CalraRel.globalKeyReleased(this, keyCode);
 }
 
 public static void staticClinitSuperClone() {
   CalraRel.classLoaded("k");
   
   repaintInterval = Long.MAX_VALUE;
   holdDelay = 500L;
   repeatInterval = 100L;
 }

 /**
  * Zeroes the three timing statics; staticClinitSuperClone puts back the values the static
  * initializer sets.
  */
 public static void staticSuperCleaningRoutine() {
   
   repaintInterval = 0L;
   holdDelay = 0L;
   repeatInterval = 0L;
 }
}
