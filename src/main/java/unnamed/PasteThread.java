package unnamed;

import calrarel.CalraRel;

/**
 * Runs MusicBrowser.paste on this separate thread once start() is called.
 */
public final class PasteThread extends Thread {

  
  private MusicBrowser app;
  
  static {
    CalraRel.classLoaded("l");
  }

  public PasteThread(MusicBrowser browser) {
    this.app = browser;
  }

  public final void run() {
    this.app.paste();
  }
  
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("l");
  }

  public static void staticSuperCleaningRoutine() {
    
  }
}
