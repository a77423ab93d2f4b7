package calrarel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The suite in MicroEmulator, started once per test JVM as the host starts it, with a file system
 * of the test's own under user.home; helpers to drive its screens and to make MP3 files.
 */
public final class Host {
    public static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem");
    private static boolean started;

    private Host() {
    }

    /** Starts the host once and waits for the launcher's chooser. */
    public static synchronized void start() {
        if (!started) {
            delete(ROOT);
            new File(ROOT, "a").mkdirs();
            new File(ROOT, "c").mkdirs();
            new File(ROOT, "e").mkdirs();
            Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
                "--propertiesjad", "src/main/jad/CalraRel.jad", "calrarel.CalraRel"});
            started = true;
        }
        waitFor("the chooser", () -> current() != null && "CalraRel".equals(current().getTitle()));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** The running program. */
    public static FakeMIDlet program() {
        try {
            Field program = CalraRel.class.getDeclaredField("program");
            program.setAccessible(true);
            return (FakeMIDlet) program.get(CalraRel.midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(CalraRel.midlet).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + "; showing " + title(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitForTitle(String title) {
        waitFor("\"" + title + "\"", () -> current() != null && title.equals(current().getTitle()));
    }

    private static String title() {
        Displayable d = current();
        return d == null ? "nothing" : d.getClass().getSimpleName() + " \"" + d.getTitle() + "\"";
    }

    /** The command with this label on the current screen, as the user picks it from the menu. */
    public static void command(String label) {
        command(current(), label);
    }

    /** The command with this label on screen d. */
    public static void command(Displayable d, String label) {
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    private static Vector<?> commands(Displayable d) {
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            return (Vector<?>) commands.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the alert with this title and dismisses it with its first command. */
    public static void dismiss(String title) {
        waitForTitle(title);
        display().commandAction((Command) commands(current()).get(0), current());
    }

    /** Moves the current list's cursor to the row with this text. */
    public static List point(String row) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                return list;
            }
        }
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            rows.append(' ').append(list.getString(i));
        }
        throw new AssertionError("no row " + row + " in " + title() + ":" + rows);
    }

    /** Moves the current list's cursor to the row with this text and selects it. */
    public static void select(String row) {
        List list = point(row);
        try {
            Field field = List.class.getDeclaredField("selCommand");
            field.setAccessible(true);
            display().commandAction((Command) field.get(list), list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key on the current screen. */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** The emulator's file for a phone path such as "/c/music/a.mp3". */
    public static File file(String path) {
        return new File(ROOT, path);
    }

    public static byte[] read(String path) throws IOException {
        return Files.readAllBytes(file(path).toPath());
    }

    public static void write(String path, byte[]... parts) throws IOException {
        file(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file(path))) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
    }

    /**
     * Silent mono MPEG 1 Layer III frames at 128 kbit/s and 44.1 kHz, 417 bytes and 26.122 ms
     * each; the last byte of each holds its number.
     */
    public static byte[] frames(int count) {
        byte[] b = new byte[count * 417];
        for (int i = 0; i < count; i++) {
            b[i * 417] = (byte) 0xFF;
            b[i * 417 + 1] = (byte) 0xFB;
            b[i * 417 + 2] = (byte) 0x90;
            b[i * 417 + 3] = (byte) 0xC4;
            b[i * 417 + 416] = (byte) i;
        }
        return b;
    }

    /** Silent mono MPEG 2 Layer III frames at 64 kbit/s and 22.05 kHz, 208 bytes and 26.122 ms each. */
    public static byte[] mpeg2Frames(int count) {
        byte[] b = new byte[count * 208];
        for (int i = 0; i < b.length; i += 208) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xF3;
            b[i + 2] = (byte) 0x80;
            b[i + 3] = (byte) 0xC4;
        }
        return b;
    }

    /** An ID3v2.3 tag with TIT2, TPE1 and TALB frames in the phone's one-byte Cyrillic encoding. */
    public static byte[] id3v2(String title, String artist, String album) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] texts = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}};
        for (String[] t : texts) {
            byte[] text = t[1].getBytes("windows-1251");
            frames.write(t[0].getBytes("ISO-8859-1"));
            frames.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, 0});
            frames.write(text);
        }
        int size = frames.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7F)});
        frames.writeTo(tag);
        return tag.toByteArray();
    }

    /** A 128-byte ID3v1 tag. */
    public static byte[] id3v1(String title, String artist, String album) throws IOException {
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes("ISO-8859-1"), 0, tag, 0, 3);
        String[] fields = {title, artist, album};
        for (int i = 0; i < 3; i++) {
            byte[] f = fields[i].getBytes("ISO-8859-1");
            System.arraycopy(f, 0, tag, 3 + 30 * i, f.length);
        }
        return tag;
    }
}
