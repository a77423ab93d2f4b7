package calrarel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.misc.PublicKeys;
import unnamed.MP3Tools;
import unnamed.TagTools;

/**
 * The MIDlet the host starts. It shows a chooser of the two programs, creates the chosen one and
 * hands it the host's pause, resume and destroy. When the program exits, every class recorded by
 * classLoaded has its static state cleaned through ClassManager, and the next start reinitialises
 * them first, so each program starts as fresh.
 */
public class CalraRel extends MIDlet implements CommandListener {
    public static PrintStream out = System.out;
    static CalraRel midlet;
    /** The keys passed to classLoaded, each once, in loading order. */
    private static Vector loadedKeys = new Vector();
    /** The canvas that got each held key's press, by key code. */
    private static Hashtable pressedTargets = new Hashtable();

    private FakeMIDlet program;
    private List chooser;
    private Command cmdExit = new Command("Выход", Command.EXIT, 1);

    public CalraRel() {
        midlet = this;
        chooser = new List("CalraRel", Choice.IMPLICIT);
        chooser.append("MP3 Tools", null);
        chooser.append("TagTools", null);
        chooser.addCommand(cmdExit);
        chooser.setCommandListener(this);
    }

    protected void startApp() {
        if (program == null) {
            Display.getDisplay(this).setCurrent(chooser);
        } else {
            program.startApp();
        }
    }

    protected void pauseApp() {
        if (program != null) {
            program.pauseApp();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (program != null) {
            program.destroyApp(unconditional);
        }
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == cmdExit) {
            notifyDestroyed();
        } else if (cmd == List.SELECT_COMMAND) {
            String[] keys = recordedKeys();
            for (int i = 0; i < keys.length; i++) {
                ClassManager.reinitClass(keys[i]);
            }
            if (chooser.getSelectedIndex() == 0) {
                program = new MP3Tools();
            } else {
                program = new TagTools();
            }
            program.startApp();
        }
    }

    /** The running program has exited: clean the loaded classes and show the chooser again. */
    static void programDestroyed() {
        midlet.program = null;
        String[] keys = recordedKeys();
        for (int i = 0; i < keys.length; i++) {
            ClassManager.cleanClass(keys[i]);
        }
        Display.getDisplay(midlet).setCurrent(midlet.chooser);
    }

    private static synchronized String[] recordedKeys() {
        String[] keys = new String[loadedKeys.size()];
        loadedKeys.copyInto(keys);
        return keys;
    }

    /** Records the ClassManager key of a class whose static state has been set up. */
    public static synchronized void classLoaded(String key) {
        if (!loadedKeys.contains(key)) {
            loadedKeys.addElement(key);
        }
    }

    /** A resource image; names without a leading slash are taken from the root too. */
    public static Image createImage(String name, String key) throws IOException {
        return Image.createImage(name.startsWith("/") ? name : "/" + name);
    }

    public static InputStream getResourceAsStream(Class c, String name, String key) {
        return c.getResourceAsStream(name);
    }

    public static RecordStore openRecordStore(String name, boolean create, String key) throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String key) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    public static void globalKeyPressed(PublicKeys target, int keyCode) {
        pressedTargets.put(new Integer(keyCode), target);
        target.__keyPressed(keyCode);
    }

    public static void globalKeyRepeated(PublicKeys target, int keyCode) {
        target.__keyRepeated(keyCode);
    }

    /**
     * The host hands a key's release to the screen showing by then: a release goes on only to the
     * canvas that got the press, not to one that a command run on the press has shown.
     */
    public static void globalKeyReleased(PublicKeys target, int keyCode) {
        if (pressedTargets.remove(new Integer(keyCode)) == target) {
            target.__keyReleased(keyCode);
        }
    }

    /**
     * Called first by every program listener; true means CalraRel has handled the command. The
     * launcher's only commands are on its own chooser, so a program's command always goes on.
     */
    public static boolean previewCommandAction(CommandListener l, Command c, Displayable d) {
        return false;
    }
}
