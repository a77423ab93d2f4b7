package unnamed;

import calrarel.CalraRel;

/**
 * Runs MusicBrowser.search on this separate thread once start() is called.
 */
public final class LibraryScanner extends Thread {
  
  private MusicBrowser app;
  
  static {
    CalraRel.classLoaded("m");
  }

  public LibraryScanner(MusicBrowser browser) {
    this.app = browser;
  }

  public final void run() {
    this.app.search();
  }
  
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("m");
  }

  public static void staticSuperCleaningRoutine() {
    
  }
}
