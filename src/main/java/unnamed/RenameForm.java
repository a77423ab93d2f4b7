/*
 * A text box for entering a new file name, prefilled with the current one and limited to 255
 * characters. CalraRel sees each command first and can consume it. Otherwise both commands return
 * the display to the MusicBrowser, and only Ok passes the text to rename.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import calrarel.CalraRel;

public final class RenameForm extends TextBox implements CommandListener
{

    private MusicBrowser parentScreen;
    /**
     * Command types 2 and 4 are the MIDP BACK and OK types.
     */
    private Command cancelCommand = new Command("Отмена", 2, 0);
    private Command okCommand = new Command("Ok", 4, 0);

    static
    {
        CalraRel.classLoaded("h");
    }

    public RenameForm(MusicBrowser musicbrowser, String s)
    {
        // Constraint 0 allows any text.
        super("Новое имя:", s, 255, 0);
        parentScreen = musicbrowser;
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(CalraRel.previewCommandAction(this, command, displayable))
        {
            return;
        }
        parentScreen.getDisplay().setCurrent(parentScreen);
        if(command == okCommand)
        {
            parentScreen.rename(getString());
        }
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("h");
    }

    public static void staticSuperCleaningRoutine() { }

}
