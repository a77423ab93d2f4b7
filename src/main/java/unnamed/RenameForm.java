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
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;

public final class RenameForm extends TextBox implements CommandListener
{

    private MusicBrowser parentScreen;
    private Command cancelCommand = new Command("Отмена", Command.BACK, 0);
    private Command okCommand = new Command("Ok", Command.OK, 0);

    static
    {
        CalraRel.classLoaded("h");
    }

    public RenameForm(MusicBrowser browser, String name)
    {
        super("Новое имя:", name, 255, TextField.ANY);
        parentScreen = browser;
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
