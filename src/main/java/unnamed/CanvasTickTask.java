/*
 * Adapts BaseCanvas to java.util.Timer: each run of this TimerTask calls onTick on the canvas
 * given to the constructor, on the timer thread.
 */
package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

public final class CanvasTickTask extends TimerTask {
  private BaseCanvas canvas;

  static {
    CalraRel.classLoaded("o");
  }

  public CanvasTickTask(BaseCanvas baseCanvas) {
    canvas = baseCanvas;
  }

  public final void run() { canvas.onTick(); }
  
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("o");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
