/*
 * Drives the TagTools program, a full-screen browser of MP3 folders, with key codes and menu
 * labels. It reads the program's private state through reflection: the entry paths, the selected
 * index, the busy flag and the player. Each test writes files under /e/ in a folder of its own and
 * starts the program from the "CalraRel" chooser. Before it checks entries or files, it waits
 * until the browser is current and not busy, because scans, saves and file operations finish after
 * the key or command returns. The @After method exits the program when a test ends on another
 * screen, and tag contents are checked by reading the files back with TagFile.
 */
package unnamed;

import static calrarel.Host.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/** TagTools driven through its keys and screens, on files in folders of each test's own. */
public class TagToolsTest {
    /**
     * Key codes for the arrows, fire and the left soft key; digit keys and '#' are passed as their
     * characters.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
    /**
     * Set by startTagTools to the browser of the running program; get reads its fields from here.
     */
    private static MusicBrowser browser;

    @BeforeClass
    public static void host() {
        start();
    }

    @After
    public void exit() {
        // When a test ends on any screen but the chooser, the program is closed by calling exit on
        // the browser's tagTools field rather than by keys.
        if (!"CalraRel".equals(current().getTitle())) {
            ((TagTools) get("tagTools")).exit();
        }
        waitForTitle("CalraRel");
    }

    /** A field of the browser, as its screen shows it. */
    static Object get(String field) {
        // Reads a private field of the current browser by name; a missing or unreadable field
        // fails the test with an AssertionError.
        try {
            Field f = MusicBrowser.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(browser);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Vector<?> entries() {
        return (Vector<?>) get("entries");
    }

    static int selected() {
        return (Integer) get("selected");
    }

    /**
     * Steps that follow a scan, save or file operation wait here, so that no key is sent while the
     * browser is still working.
     */
    static void idle() {
        waitFor("the browser", () -> current() == browser && !(Boolean) get("busy"));
    }

    /**
     * The first scan fills entries after the browser is shown, so the method waits for at least
     * one entry and then for busy to clear.
     */
    static void startTagTools() {
        select("TagTools");
        waitFor("TagTools", () -> current() instanceof MusicBrowser);
        browser = (MusicBrowser) current();
        waitFor("the scan", () -> entries().size() > 0);
        idle();
    }

    /** Moves the selection down to the entry with this path, key by key. */
    static void moveTo(String path) {
        // Requires the path to be in entries. Each DOWN moves one step and wraps to 0 past the
        // end, and waiting for that exact index keeps keys from outrunning the browser: from index
        // 5 of 6 entries, target 1 takes keys to 0 and then to 1.
        int target = entries().indexOf(path);
        assertTrue(path + " in " + entries(), target >= 0);
        while (selected() != target) {
            int next = (selected() + 1) % entries().size();
            key(DOWN);
            waitFor("the selection", () -> selected() == next);
        }
    }

    /**
     * Opens the soft-key menu and picks an item by its label.
     */
    static void menu(String item) {
        key(SOFT);
        waitForTitle("Меню");
        select(item);
    }

    static TextField field(int item) {
        return (TextField) ((Form) current()).get(item);
    }

    @Test
    public void libraryListsMp3FoldersAndMovesWithKeys() throws Exception {
        write("/e/t1/a.mp3", frames(2));
        write("/e/t1/b.MP3", frames(2));
        write("/e/t1/notes.txt", new byte[1]);
        write("/e/t1/sub/c.mp3", frames(2));
        write("/e/t1/none/x.txt", new byte[1]);
        for (int i = 0; i < 30; i++) {
            write("/e/t1/many/" + i + ".mp3", frames(1));
        }
        startTagTools();
        Vector<?> entries = entries();
        int folder = entries.indexOf("/e/t1/");
        // A folder entry ends in / and is followed by its MP3 files. b.MP3 shows that the
        // extension matches in any case, while notes.txt and a folder without MP3s are left out.
        assertTrue(entries.subList(folder + 1, folder + 3).containsAll(Arrays.asList("/e/t1/a.mp3", "/e/t1/b.MP3")));
        int sub = entries.indexOf("/e/t1/sub/");
        assertEquals("/e/t1/sub/c.mp3", entries.get(sub + 1));
        assertFalse(entries.contains("/e/t1/none/") || entries.contains("/e/t1/notes.txt"));
        // Every slot of busyFrames must be loaded.
        assertFalse("busy frames", Arrays.asList((Object[]) get("busyFrames")).contains(null));

        // UP at index 0 wraps to the last entry, and DOWN from there wraps back to 0.
        key(UP);
        waitFor("wrap to the end", () -> selected() == entries.size() - 1);
        key(DOWN);
        waitFor("wrap to the top", () -> selected() == 0);
        // A page is (height - 4) / 16 rows, for example 20 rows on a 324-pixel screen. RIGHT moves
        // by that many, capped at the last entry.
        int rows = (browser.getHeight() - 4) / 16;
        key(RIGHT);
        waitFor("a page down", () -> selected() == Math.min(rows, entries.size() - 1));
        key(LEFT);
        waitFor("a page up", () -> selected() == 0);
        // Holding DOWN for a second must repeat the key and move past index 2.
        display().keyPressed(DOWN);
        Thread.sleep(1000);
        display().keyReleased(DOWN);
        waitFor("repeats", () -> selected() > 2);

        // Paints the screen into an image and counts pure black pixels; more than 100 shows that
        // text was drawn.
        J2SEMutableImage screen = new J2SEMutableImage(browser.getWidth(), browser.getHeight());
        display().paint(screen.getGraphics());
        int dark = 0;
        for (int pixel : screen.getData()) {
            dark += (pixel & 0xFFFFFF) == 0 ? 1 : 0;
        }
        assertTrue("text drawn", dark > 100);

        write("/e/t1/sub/d.mp3", frames(2));
        // '9' rescans, which picks up d.mp3, written after the first scan.
        key('9');
        waitFor("the rescan", () -> entries().contains("/e/t1/sub/d.mp3"));
    }

    @Test
    public void menuAndShortcutsOpenTheirScreens() {
        write0("/e/t2/a.mp3");
        startTagTools();
        key(SOFT);
        waitForTitle("Меню");
        List menu = (List) current();
        // The menu has 10 items, with "Выход" last.
        assertEquals(10, menu.size());
        assertEquals("Выход", menu.getString(9));
        command("Назад");
        idle();
        moveTo("/e/t2/a.mp3");
        // Shortcuts: '1' opens info, '3' search and '7' the editor. Each screen is closed, and the
        // browser must be idle again before the next key.
        key('1');
        waitForTitle("Информация");
        command("Назад");
        idle();
        key('3');
        waitForTitle("Поиск");
        command("Отмена");
        idle();
        key('7');
        waitForTitle("Редактор");
        command("Отмена");
        idle();
        write0("/e/t2/b.mp3");
        menu("Обновить");
        waitFor("the rescan", () -> entries().contains("/e/t2/b.mp3"));
        idle();
        // "Свернуть" returns to the browser; '#' then leaves the program.
        menu("Свернуть");
        idle();
        key('#');
        waitForTitle("CalraRel");
    }

    /**
     * Writes a 2-frame MP3 from methods without a throws clause, turning an IOException into an
     * AssertionError.
     */
    private static void write0(String path) {
        try {
            write(path, frames(2));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fields 0 to 2 take the path, title and artist filters, and field 3 is cleared. Item 0 of
     * choice 4 limits the search to the current list. The method then waits for the result list.
     */
    private static void search(String name, String title, String artist, boolean inResults) {
        key('3');
        waitForTitle("Поиск");
        field(0).setString(name);
        field(1).setString(title);
        field(2).setString(artist);
        field(3).setString("");
        ((ChoiceGroup) ((Form) current()).get(4)).setSelectedIndex(0, inResults);
        command("Найти");
        idle();
    }

    @Test
    public void searchMatchesPathThenTagsAndKeepsItsFilters() throws Exception {
        write("/e/t3/Rock/alpha.mp3", id3v2("Зима", "x", "y"), frames(2));
        write("/e/t3/Jazz/beta.mp3", id3v2("q", "Miles", "y"), frames(2));
        startTagTools();
        // The path filter ignores case and keeps the matching folder entry along with its file.
        search("t3/rOCK", "", "", false);
        assertEquals(Arrays.asList("/e/t3/Rock/", "/e/t3/Rock/alpha.mp3"), entries());
        // Searching the Rock results for the Jazz artist finds nothing and leaves an empty list;
        // '9' brings back the full library.
        search("", "", "miles", true);
        assertEquals(0, entries().size());
        key('9');
        waitFor("the rescan", () -> entries().contains("/e/t3/Jazz/beta.mp3"));
        idle();
        // Title and artist filters also ignore case, Cyrillic included, and list only files
        // without their folder entries.
        search("", "зИМА", "", false);
        assertEquals(Arrays.asList("/e/t3/Rock/alpha.mp3"), entries());
        search("", "", "MILES", false);
        assertEquals(Arrays.asList("/e/t3/Jazz/beta.mp3"), entries());
        key('#');
        waitForTitle("CalraRel");

        // After a restart the search form shows the last filters: artist "MILES" with the results
        // box unchecked.
        startTagTools();
        key('3');
        waitForTitle("Поиск");
        assertEquals(Arrays.asList("", "", "MILES", ""),
            Arrays.asList(field(0).getString(), field(1).getString(), field(2).getString(), field(3).getString()));
        assertFalse(((ChoiceGroup) ((Form) current()).get(4)).isSelected(0));
        command("Отмена");
    }

    /** Saves the tags, waits for the notify sound and dismisses the alert shown before it. */
    private static void saveTags(String shown) {
        // The notify sound shows up as a new Player in the browser's player field. The earlier
        // player is remembered so that a leftover one does not count; the "Информация" alert must
        // then carry the given text.
        Player before = player();
        command("Сохранить");
        waitFor("the notify sound", () -> player() != null && player() != before);
        waitForTitle("Информация");
        assertEquals(shown, ((Alert) current()).getString());
        dismiss("Информация");
        idle();
    }

    @Test
    public void tagEditorRewritesAFileWithCoverAndEveryFileOfAFolder() throws Exception {
        byte[] audio = frames(20);
        byte[] cover = {1, 2, 3, 4, 5};
        write("/e/t5/song.mp3", id3v2("T2", "A2", "B2"), audio, id3v1("T1", "A1", "B1"));
        write("/e/t5/cover.png", cover);
        write("/e/t5/Альбом/one.mp3", audio);
        write("/e/t5/Альбом/two.mp3", audio);
        startTagTools();
        moveTo("/e/t5/song.mp3");
        key('7');
        waitForTitle("Редактор");
        // This editor shows the ID3v1 title, artist and album in fields 1 to 3, and ID3v2 in
        // fields 5 to 7.
        assertEquals(Arrays.asList("T1", "A1", "B1", "T2", "A2", "B2"), Arrays.asList(field(1).getString(),
            field(2).getString(), field(3).getString(), field(5).getString(), field(6).getString(), field(7).getString()));
        field(5).setString("Новая");
        // Copying after the edit puts "Новая", A2 and B2 into ID3v1. "Обложка" opens a file
        // chooser at "/" where cover.png is picked.
        command("ID3v2->ID3v1");
        command("Обложка");
        waitForTitle("/");
        select("e/");
        waitForTitle("/e/");
        select("t5/");
        waitForTitle("/e/t5/");
        select("cover.png");
        waitForTitle("Редактор");
        saveTags("Тэги отредактированы");

        // TagFile reads the saved file back; the cover keeps its bytes, with "image/png" as its
        // name.
        TagFile tags = new TagFile("/e/t5/song.mp3", null);
        tags.readId3v2();
        assertEquals("Новая", tags.title);
        assertEquals("image/png", tags.coverName);
        assertArrayEquals(cover, tags.coverImage);
        tags.readId3v1();
        assertEquals(Arrays.asList("Новая", "A2", "B2"), Arrays.asList(tags.title, tags.artist, tags.album));
        byte[] saved = read("/e/t5/song.mp3");
        // The audio must sit directly before the 128-byte ID3v1 block.
        assertArrayEquals(audio, Arrays.copyOfRange(saved, saved.length - 128 - audio.length, saved.length - 128));

        // On a folder entry, with choices 8 and 10 set, each file in the folder gets its own name
        // as ID3v2 title and the folder name as album in both tags.
        moveTo("/e/t5/Альбом/");
        key('7');
        waitForTitle("Редактор");
        ((ChoiceGroup) ((Form) current()).get(8)).setSelectedIndex(0, true);
        ((ChoiceGroup) ((Form) current()).get(10)).setSelectedIndex(0, true);
        saveTags("Тэги отредактированы");
        for (String name : new String[] {"one", "two"}) {
            tags = new TagFile("/e/t5/Альбом/" + name + ".mp3", null);
            tags.readId3v2();
            assertEquals(Arrays.asList(name, "Альбом"), Arrays.asList(tags.title, tags.album));
            tags.readId3v1();
            assertEquals("Альбом", tags.album);
        }

        // Texts too long for the tag are not written, and the alert says so.
        byte[] before = read("/e/t5/song.mp3");
        moveTo("/e/t5/song.mp3");
        key('7');
        waitForTitle("Редактор");
        char[] longText = new char[250];
        Arrays.fill(longText, 'x');
        // The title and artist are set to 250 characters each.
        field(5).setString(new String(longText));
        field(6).setString(new String(longText));
        saveTags("Тэги не отредактированы");
        assertArrayEquals(before, read("/e/t5/song.mp3"));
    }

    /**
     * Moves the selection to the path, opens "Файл" from the menu and picks the item.
     */
    private static void fileMenu(String path, String item) {
        moveTo(path);
        menu("Файл");
        waitForTitle("Файл");
        select(item);
    }

    @Test
    public void fileMenuRenamesCopiesCutsAndDeletes() throws Exception {
        write0("/e/t6/src/one.mp3");
        write0("/e/t6/src/two.mp3");
        write0("/e/t6/dst/three.mp3");
        startTagTools();
        fileMenu("/e/t6/src/one.mp3", "Переименовать");
        waitForTitle("Новое имя:");
        // The rename box offers the name without its .mp3, and the new name gets the extension
        // back.
        assertEquals("one", ((TextBox) current()).getString());
        ((TextBox) current()).setString("uno");
        command("Ok");
        idle();
        assertTrue(file("/e/t6/src/uno.mp3").exists() && entries().contains("/e/t6/src/uno.mp3"));

        fileMenu("/e/t6/src/uno.mp3", "Копировать");
        idle();
        // Pasting on a file puts the copy into that file's folder, dst, and keeps the source.
        fileMenu("/e/t6/dst/three.mp3", "Вставить");
        waitFor("the copy", () -> entries().contains("/e/t6/dst/uno.mp3"));
        idle();
        assertTrue(file("/e/t6/src/uno.mp3").exists());

        fileMenu("/e/t6/src/two.mp3", "Вырезать");
        idle();
        // Pasting a cut file onto a folder entry moves it into that folder.
        fileMenu("/e/t6/dst/", "Вставить");
        waitFor("the move", () -> entries().contains("/e/t6/dst/two.mp3"));
        idle();
        assertFalse(file("/e/t6/src/two.mp3").exists());
        assertArrayEquals(frames(2), read("/e/t6/dst/two.mp3"));

        fileMenu("/e/t6/dst/two.mp3", "Копировать");
        idle();
        // Pasting two.mp3 into dst, where it already is, must leave its bytes as they were.
        fileMenu("/e/t6/dst/three.mp3", "Вставить");
        Thread.sleep(300);
        idle();
        assertArrayEquals(frames(2), read("/e/t6/dst/two.mp3"));

        // "dst/t" matches three.mp3 and two.mp3 but not uno.mp3 or the folder entry itself, so two
        // entries remain.
        search("dst/t", "", "", false);
        assertEquals(2, entries().size());
        String first = (String) entries().get(0);
        fileMenu(first, "Удалить");
        waitForTitle("Удалить?");
        command("Ok");
        idle();
        assertFalse(file(first).exists() || entries().contains(first));
        // After the first entry is deleted, the selection is back at 0.
        assertEquals(0, selected());
    }

    /**
     * Joins the texts of the current form's StringItems in order, for substring checks.
     */
    private static String texts() {
        StringBuilder all = new StringBuilder();
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                all.append(((StringItem) form.get(i)).getText());
            }
        }
        return all.toString();
    }

    @Test
    public void infoShowsCoverDurationAndTagsAndSavesTheCover() throws Exception {
        byte[] cover = Files.readAllBytes(Paths.get("target/classes/ready.png"));
        write("/e/t4/cover.png", cover);
        write("/e/t4/song.mp3", frames(200), id3v1("One", "Two", "Three"));
        write("/e/t4/mpeg2.mp3", mpeg2Frames(195));
        // Writes ID3v1 One/Two/Three, ID3v2 Uno/Dos/Tres and the cover before the program starts;
        // the callback ignores progress.
        new TagFile("/e/t4/song.mp3", (total, current) -> { }).writeTags("One", "Two", "Three", "Uno", "Dos", "Tres", "/e/t4/cover.png");
        startTagTools();
        moveTo("/e/t4/song.mp3");
        key('1');
        waitForTitle("Информация");
        assertTrue(((Form) current()).get(0) instanceof ImageItem);
        String info = texts();
        // 200 frames of 26.122 ms last 5.22 s, shown as 00:05. The MetaData block shows the ID3v2
        // texts.
        for (String shown : new String[] {"Длительность: 00:05", "MetaData\r\nНазвание: Uno", "Исполнитель: Dos",
            "ID3v1\r\nНазвание: One", "ID3v2\r\nНазвание: Uno"}) {
            assertTrue(shown + " in " + info, info.contains(shown));
        }
        // "Сохр.обл." writes the cover next to the MP3 as song.png.
        command("Сохр.обл.");
        waitFor("the alert", () -> current() instanceof Alert);
        dismiss("Информация");
        assertArrayEquals(cover, read("/e/t4/song.png"));
        waitFor("the form", () -> current() instanceof Form);
        command("Назад");
        idle();
        // The MPEG-2 file must also show a duration of 00:05.
        moveTo("/e/t4/mpeg2.mp3");
        key('1');
        waitForTitle("Информация");
        assertTrue(texts().contains("Длительность: 00:05"));
        command("Назад");
        idle();

        moveTo("/e/t4/");
        key('1');
        waitForTitle("Информация");
        // Info on a folder entry shows a "По устройству:" line.
        assertTrue(texts().contains("По устройству:"));
    }

    private static Player player() {
        return (Player) get("player");
    }

    @Test
    public void playbackPlaysStopsSeeksAndPlaysAllUntilTheListWraps() throws Exception {
        write("/e/t7/a.mp3", frames(40));
        write("/e/t7/b.mp3", frames(40));
        write("/e/t7seek/c.mp3", frames(2000));
        startTagTools();
        moveTo("/e/t7seek/c.mp3");
        key(FIRE);
        waitFor("playing", () -> player() != null && player().getState() == Player.STARTED);
        long duration = player().getDuration();
        // Each '6' seeks forward; after press i, the media time in microseconds must reach i
        // fifths of the duration.
        for (int i = 1; i <= 4; i++) {
            key('6');
            long least = duration * i / 5;
            waitFor("a seek forward", () -> player().getMediaTime() >= least);
        }
        // A fifth press must not land within five seconds of the end. '4' then goes back below
        // four fifths, and '0' stops playback and clears the player.
        key('6');
        Thread.sleep(200);
        assertTrue(player().getMediaTime() < duration - 5000000);
        key('4');
        waitFor("a seek back", () -> player().getMediaTime() < duration * 4 / 5);
        key('0');
        waitFor("stopped", () -> player() == null);

        // The /e/t7/ results are the folder and its two files. "Играть все" from a.mp3 plays on
        // into b.mp3 and stops once the selection wraps to 0.
        search("/e/t7/", "", "", false);
        assertEquals(3, entries().size());
        key(DOWN);
        waitFor("the first track", () -> selected() == 1);
        menu("Играть все");
        waitFor("the second track", () -> selected() == 2 && player() != null);
        waitFor("the end of the list", () -> selected() == 0 && player() == null);
    }

    /** The host runs a screen's command on a key's press and hands the release to the browser. */
    @Test
    public void aReleaseAfterACommandDoesNotReachTheBrowser() throws Exception {
        write0("/e/t9/a.mp3");
        startTagTools();
        key(SOFT);
        waitForTitle("Меню");
        command("Назад");
        // The release of the soft key after "Назад", and of fire after a file-menu command, must
        // neither reopen the menu nor start playback.
        display().keyReleased(SOFT);
        Thread.sleep(300);
        assertSame(browser, current());
        fileMenu("/e/t9/a.mp3", "Копировать");
        display().keyReleased(FIRE);
        Thread.sleep(300);
        assertSame(browser, current());
        assertNull(player());
    }

    @Test
    public void aboutShowsTheVersionAndExitReturnsToTheChooser() {
        write0("/e/t8/a.mp3");
        startTagTools();
        menu("О программе");
        waitForTitle("О программе");
        // The alert text starts with the version line.
        assertTrue(((Alert) current()).getString().startsWith("TagTools v1.0\r\n"));
        dismiss("О программе");
        idle();
        menu("Выход");
        waitForTitle("CalraRel");
    }
}
