/*
 * Asks the user to confirm deleting the named item. Ok and Cancel both return the display to the
 * MusicBrowser, and Ok then calls its delete. Each command goes to CalraRel.previewCommandAction
 * first and is handled here only when that returns false.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import calrarel.CalraRel;

public final class FileOptionsForm extends Form implements CommandListener {
  private MusicBrowser app;
  private Command cancelCommand = new Command("Отмена", Command.BACK, 0);
  private Command okCommand = new Command("Ok", Command.OK, 0);


  static {
    CalraRel.classLoaded("p");
  }

  public FileOptionsForm(MusicBrowser app, String name) {
    super("Удалить?");
    this.app = app;
    this.append(name);
    
    this.addCommand(okCommand);
    this.addCommand(cancelCommand);
    this.setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (!CalraRel.previewCommandAction(this, command, displayable)) {
      // Both commands return to the app first; delete runs only on Ok.
      app.getDisplay().setCurrent(app);
      if (command == okCommand)  this.app.delete();
    }
  }
  
  public static void staticClinitSuperClone() {
      CalraRel.classLoaded("p");
  }

  public static void staticSuperCleaningRoutine() {
    
  }
}
