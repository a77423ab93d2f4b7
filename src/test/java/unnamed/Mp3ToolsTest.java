/*
 * Drives the MP3 Tools program through its screens with the static Host helpers. Each test writes
 * MP3 files into a folder of its own under /c/, opens that folder from the start screen, runs
 * commands by their labels and waits for screen titles before it checks lists, forms and file
 * bytes. The host starts once for the whole class, so every test has to end back at the "CalraRel"
 * chooser, which the @After method makes sure of. Tests that change settings store the same values
 * back at the end. The frame arithmetic in the assertions treats each generated frame as 417 bytes
 * at 128 kbit/s, lasting 26.122 ms.
 */
package unnamed;

import static calrarel.Host.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** MP3 Tools driven through its screens, each test in a folder /c/NAME/ of its own. */
public class Mp3ToolsTest {
    /**
     * Starts the host once for the whole class, so screens and the static fields of MP3Tools carry
     * over from one test to the next.
     */
    @BeforeClass
    public static void host() {
        start();
    }

    @After
    public void exit() {
        // fileList is static and stays set once the program has shown its file list. "Выход" goes
        // straight to that list rather than to the current screen, and the chooser's title then
        // confirms the return.
        if (MP3Tools.fileList != null) {
            command(MP3Tools.fileList, "Выход");
        }
        waitForTitle("CalraRel");
    }

    private static void startMp3Tools() {
        select("MP3 Tools");
        waitForTitle("MP3 Tools");
    }

    /**
     * Enters /c/ and then the named folder, waiting for each title so the next select acts on the
     * new list. Returns the folder's list, whose selection later steps read.
     */
    private static List openFolder(String name) {
        startMp3Tools();
        select("/c/");
        waitForTitle("/c/");
        select(name + "/");
        waitForTitle("/c/" + name + "/");
        return (List) current();
    }

    /**
     * Runs a command of the current screen and blocks until a screen with the given title is
     * shown.
     */
    private static void menu(String command, String title) {
        command(command);
        waitForTitle(title);
    }

    /**
     * Does a linear search of the static file list by exact name and returns -1 when the name is
     * absent, which listed turns into false.
     */
    private static int indexOf(String name) {
        for (int i = 0; i < MP3Tools.fileList.size(); i++) {
            if (MP3Tools.fileList.getString(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean listed(String name) {
        return indexOf(name) != -1;
    }

    /**
     * Reads the text of the StringItem at this index of the current form; throws
     * ClassCastException if the screen is not a form or the item is of another kind.
     */
    private static String text(int item) {
        return ((StringItem) ((Form) current()).get(item)).getText();
    }

    private static TextField field(int item) {
        return (TextField) ((Form) current()).get(item);
    }

    /**
     * Joins byte arrays in order, to build the bytes that a written or expected file should hold.
     */
    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    @Test
    public void browseEntersFoldersAndGoesBackUp() throws IOException {
        write("/c/m1/song.mp3", frames(2));
        write("/c/m1/notes.txt", new byte[1]);
        openFolder("m1");
        // fileIcons runs parallel to the file list, so indexOf gives the icon of a name: the
        // shared audioIcon for the MP3 and null for the text file.
        Image[] icons = ((MP3Tools) program()).fileIcons;
        assertNotNull(MP3Tools.audioIcon);
        assertSame(MP3Tools.audioIcon, icons[indexOf("song.mp3")]);
        assertNull(icons[indexOf("notes.txt")]);
        // The first "Назад" goes up from /c/m1/ to /c/, and the second goes to the root list,
        // which must show both drives /c/ and /e/.
        menu("Назад", "/c/");
        menu("Назад", "MP3 Tools");
        assertTrue(listed("/c/") && listed("/e/"));
    }

    @Test
    public void navigateFindsEndPrefixAndBookmark() throws IOException {
        write("/c/m2/alpha.mp3", frames(1));
        write("/c/m2/beta.mp3", frames(1));
        write("/c/m2/gamma.mp3", frames(1));
        List list = openFolder("m2");
        menu("Навигация", "Навигация");
        // "В конец списка" selects the last of the three files, at index 2.
        select("В конец списка");
        waitForTitle("/c/m2/");
        assertEquals(2, list.getSelectedIndex());
        menu("Навигация", "Навигация");
        select("Поиск");
        waitForTitle("Начинается с ...");
        ((TextBox) current()).setString("be");
        // The prefix "be" typed into the search box selects the first entry that starts with it,
        // beta.mp3.
        menu("Ок", "/c/m2/");
        assertEquals("beta.mp3", list.getString(list.getSelectedIndex()));

        menu("Навигация", "Навигация");
        // The bookmark stores the open folder. After going back to the start screen, "Перейти на
        // закладку" must reopen /c/m2/ directly.
        select("Создать закладку");
        dismiss("Выполнено");
        waitForTitle("/c/m2/");
        menu("Назад", "/c/");
        menu("Назад", "MP3 Tools");
        menu("Навигация", "Навигация");
        select("Перейти на закладку");
        waitForTitle("/c/m2/");
    }

    /**
     * Sets the settings form: choice 0 gets the phone index, field 1 the chunk size and choice 2
     * the read encoding index. It then saves, dismisses the "Выполнено" alert and waits for the
     * start screen.
     */
    private static void saveSettings(int phone, String chunk, int readEncoding) {
        menu("Настройки", "Настройки");
        ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(phone, true);
        field(1).setString(chunk);
        ((ChoiceGroup) ((Form) current()).get(2)).setSelectedIndex(readEncoding, true);
        command("Сохранить");
        dismiss("Выполнено");
        waitForTitle("MP3 Tools");
    }

    @Test
    public void settingsAreReadBackOnTheNextStart() {
        startMp3Tools();
        saveSettings(3, "4096", 0);
        // Leaving and restarting the program makes it load the settings again rather than keep
        // them in the form.
        menu("Выход", "CalraRel");
        startMp3Tools();
        menu("Настройки", "Настройки");
        Form form = (Form) current();
        assertEquals(3, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        assertEquals("4096", field(1).getString());
        assertEquals(0, ((ChoiceGroup) form.get(2)).getSelectedIndex());
        // saveSettings never sets item 3, yet it must read back as index 1.
        assertEquals(1, ((ChoiceGroup) form.get(3)).getSelectedIndex());
        menu("Отмена", "MP3 Tools");
        // A bookmark saves the settings again, with the chunk size read at the start.
        menu("Навигация", "Навигация");
        select("Создать закладку");
        dismiss("Выполнено");
        waitForTitle("MP3 Tools");
        menu("Выход", "CalraRel");
        startMp3Tools();
        menu("Настройки", "Настройки");
        assertEquals("4096", field(1).getString());
        menu("Отмена", "MP3 Tools");
        // Stores phone 0, chunk 200000 and read encoding 1, the same values
        // previewSeeksInThePlayersOwnTimeUnit leaves behind, so no test depends on another test's
        // settings.
        saveSettings(0, "200000", 1);
    }

    @Test
    public void infoShowsVersionAuthorAndHeap() {
        startMp3Tools();
        menu("Информация", "Информация");
        // The version is the label of item 0, not its text; item 2 holds the heap figure, which
        // ends in " Кб".
        assertEquals("MP3 Tools v2.4 ", ((StringItem) ((Form) current()).get(0)).getLabel());
        assertTrue(text(1).startsWith("Петров"));
        assertTrue(text(2).endsWith(" Кб"));
        menu("Отмена", "MP3 Tools");
    }

    @Test
    public void previewPlaysSeeksPausesAndCarriesItsMarksIntoTheCutter() throws Exception {
        // 800 frames at 26.122 ms each give 20897.6 ms, which the duration check accepts as 20898
        // within 60 ms.
        write("/c/m5/song.mp3", frames(800));
        openFolder("m5");
        select("song.mp3");
        waitFor("the preview", () -> current() instanceof CutPreview);
        CutPreview preview = (CutPreview) current();
        assertEquals(128, preview.header.bitrate);
        assertEquals(20898, preview.duration, 60);
        waitFor("the position", () -> preview.position > 0);

        // Key codes are -1 up, -2 down, -4 right and -5 fire. Down rewinds to the start and
        // pauses, so the position falls below 100 ms.
        key(-2);
        waitFor("rewound and paused", () -> preview.paused && preview.position < 100);
        // Fire while paused near 0 leads to the start mark later read as under 100 ms. Holding
        // right for 600 ms then seeks past 2000 ms and playback resumes.
        key(-5);
        display().keyPressed(-4);
        Thread.sleep(600);
        display().keyReleased(-4);
        waitFor("playing after the seek", () -> !preview.paused && preview.position > 2000);
        // Up pauses playback; two readings taken 250 ms apart must match, so the position stops
        // advancing while paused.
        key(-1);
        waitFor("paused", () -> preview.paused);
        Thread.sleep(250);
        long end = preview.position;
        Thread.sleep(250);
        assertEquals(end, preview.position);
        // The second fire records the paused position as segmentEnd and turns settingStart on.
        key(-5);
        waitFor("the end mark", () -> preview.settingStart);
        long start = preview.segmentStart;
        assertTrue(start < 100);
        assertEquals(end, preview.segmentEnd);
        // Up resumes playback; playing on past the end mark shows that the marks do not stop it.
        key(-1);
        waitFor("playing", () -> !preview.paused && preview.position > end);

        // Opening the cutter copies both marks into fields 2 and 3 and closes the preview's
        // player.
        menu("Нарезать", "Нарезчик");
        assertEquals(Arrays.asList("" + start, "" + end), Arrays.asList(field(2).getString(), field(3).getString()));
        assertEquals(javax.microedition.media.Player.CLOSED, preview.player.getState());
        menu("Отмена", "/c/m5/");
    }

    @Test
    public void previewKeepsRunningOnAShortOrUnplayableTrack() throws Exception {
        // 20 frames last about 522 ms. 2000 zero bytes hold no frame, so bad.mp3 gets no player,
        // yet its preview must still accept a key and close.
        write("/c/m11/short.mp3", frames(20));
        write("/c/m11/bad.mp3", new byte[2000]);
        openFolder("m11");
        select("short.mp3");
        waitFor("the preview", () -> current() instanceof CutPreview);
        CutPreview preview = (CutPreview) current();
        waitFor("the position", () -> preview.position > 0);
        menu("Отмена", "/c/m11/");
        select("bad.mp3");
        // The wait also requires a new preview object, because the one for short.mp3 may still be
        // current.
        waitFor("the preview", () -> current() instanceof CutPreview && current() != preview);
        CutPreview broken = (CutPreview) current();
        assertNull(broken.player);
        key(-2);
        menu("Отмена", "/c/m11/");
    }

    @Test
    public void previewSeeksInThePlayersOwnTimeUnit() throws Exception {
        write("/c/m12/song.mp3", frames(800));
        startMp3Tools();
        // Phone index 1 gives the preview a time scale of 1, which the next assertion checks.
        saveSettings(1, "200000", 1);
        menu("Выход", "CalraRel");
        openFolder("m12");
        select("song.mp3");
        waitFor("the preview", () -> current() instanceof CutPreview);
        CutPreview preview = (CutPreview) current();
        assertEquals(1, preview.timeScale);
        waitFor("the position", () -> preview.position > 0);
        display().keyPressed(-4);
        Thread.sleep(300);
        display().keyReleased(-4);
        waitFor("playing after the seek", () -> !preview.paused);
        // Media time is in microseconds, so a 300 ms hold of right must leave it below 5,000,000,
        // which is five seconds in.
        assertTrue(preview.player.getMediaTime() < 5000000);
        menu("Отмена", "/c/m12/");
        menu("Выход", "CalraRel");
        startMp3Tools();
        // Restores phone 0, chunk 200000 and read encoding 1 for the tests that follow.
        saveSettings(0, "200000", 1);
    }

    @Test
    public void cutByFramesKeepsTheFramesOfTheRangeAndTheTags() throws IOException {
        byte[] tag = id3v2("Title", "Artist", "Album");
        byte[] audio = frames(60);
        byte[] tail = id3v1("t", "a", "b");
        write("/c/m6/song.mp3", tag, audio, tail);
        openFolder("m6");
        point("song.mp3");
        menu("Нарезать", "Нарезчик");
        // The cutter opens in frame mode, with choice 0 selected, and shows the bitrate read from
        // the frame header.
        assertTrue(((ChoiceGroup) ((Form) current()).get(0)).isSelected(0));
        assertEquals("128", field(1).getString());
        // Frames start every 26.122 ms: frames 10 (261.2 ms) to 40 (1044.9 ms) lie in the range.
        field(2).setString("261");
        field(3).setString("1045");
        command("Резать");
        waitForTitle("/c/m6/");
        assertTrue(listed("song_cut.mp3"));
        // Frame 41 would start at 1071.0 ms, past 1045, so the cut holds frames 10 to 40: audio
        // bytes 4170 up to 17097. They sit between the unchanged ID3v2 tag and the ID3v1 trailer.
        assertArrayEquals(concat(tag, Arrays.copyOfRange(audio, 10 * 417, 41 * 417), tail), read("/c/m6/song_cut.mp3"));
    }

    @Test
    public void cutByBytesCopiesTheHeaderAndTheByteRange() throws IOException {
        byte[] tag = id3v2("Title", "Artist", "Album");
        byte[] audio = frames(80);
        write("/c/m7/song.mp3", tag, audio);
        openFolder("m7");
        point("song.mp3");
        menu("Нарезать", "Нарезчик");
        ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(0, false);
        // 1000 ms to 2000 ms at 128 kbit/s: bytes 16000 to 32000 of the audio.
        field(2).setString("1000");
        field(3).setString("2000");
        command("Резать");
        waitForTitle("/c/m7/");
        assertTrue(listed("song_cut.mp3"));
        // In byte mode the output is the tag, then the first frame's 4-byte header, then 16000
        // bytes from audio offsets 16004 to 32004. The millisecond range is therefore measured
        // from just past that header.
        assertArrayEquals(concat(tag, Arrays.copyOf(audio, 4), Arrays.copyOfRange(audio, 16004, 32004)), read("/c/m7/song_cut.mp3"));
    }

    @Test
    public void fileMenuDeletesRenamesShowsAndMoves() throws IOException {
        for (String name : new String[] {"a", "b", "c", "d"}) {
            write("/c/m8/" + name + ".mp3", frames(3));
        }
        // Writing the two database files also creates /a/mobile/audio, which is the target of the
        // first move.
        write("/a/mobile/audio/MyToneDB.db", new byte[1]);
        write("/a/mobile/audio/TempToneDB.db", new byte[1]);
        openFolder("m8");

        point("a.mp3");
        menu("Файл", "Файл");
        select("Удалить");
        waitForTitle("Удаление");
        menu("Да", "/c/m8/");
        assertFalse(file("/c/m8/a.mp3").exists() || listed("a.mp3"));

        // The rename box takes the new full name, extension included.
        point("b.mp3");
        menu("Файл", "Файл");
        select("Переименовать");
        waitForTitle("Переименовать в ");
        ((TextBox) current()).setString("b2.mp3");
        menu("Ok", "/c/m8/");
        assertTrue(file("/c/m8/b2.mp3").exists() && listed("b2.mp3") && !listed("b.mp3"));

        point("c.mp3");
        menu("Файл", "Файл");
        select("Свойства");
        waitForTitle("Свойства файла");
        // A 3-frame file is 1251 bytes, which the properties show as "1 Кб".
        assertEquals(Arrays.asList("128 Кбит/сек.", "1", "Layer III", "Mono", "1 Кб"),
            Arrays.asList(text(0), text(1), text(2), text(3), text(4)));
        menu("Отмена", "/c/m8/");

        // The file menu acts on the selection, which is still c.mp3 after the properties screen
        // closes.
        menu("Файл", "Файл");
        select("Переместить в a/mobile/audio/");
        waitFor("moved", () -> !listed("c.mp3"));
        assertTrue(file("/a/mobile/audio/c.mp3").exists() && !file("/c/m8/c.mp3").exists());
        menu("Отмена", "/c/m8/");

        point("d.mp3");
        menu("Файл", "Файл");
        // /c/mobile/audio does not exist yet, so the move fails with a "Не Выполнено" alert and
        // d.mp3 stays in place. Once the folder is made, the same command moves it.
        select("Переместить в c/mobile/audio/");
        dismiss("Не Выполнено");
        assertTrue(file("/c/m8/d.mp3").exists());
        waitForTitle("/c/m8/");
        file("/c/mobile/audio").mkdirs();
        menu("Файл", "Файл");
        select("Переместить в c/mobile/audio/");
        waitFor("moved", () -> !listed("d.mp3"));
        assertTrue(file("/c/mobile/audio/d.mp3").exists());
        menu("Отмена", "/c/m8/");

        menu("Файл", "Файл");
        // This item removes both database files written under /a/mobile/audio at the start of the
        // test.
        select("Удалить MyToneDB.db и TempToneDB.db");
        waitForTitle("/c/m8/");
        assertFalse(file("/a/mobile/audio/MyToneDB.db").exists() || file("/a/mobile/audio/TempToneDB.db").exists());
    }

    @Test
    public void tagEditorReadsCopiesAndRewritesTags() throws IOException {
        byte[] audio = frames(20);
        write("/c/m9/song.mp3", id3v2("Title2", "Artist2", "Album2"), audio, id3v1("Title1", "Artist1", "Album1"));
        openFolder("m9");
        point("song.mp3");
        menu("Теги", "Редактор тегов");
        // ID3v1 artist, title, album at items 1-3; ID3v2 at items 5-7
        assertEquals(Arrays.asList("Artist1", "Title1", "Album1", "Artist2", "Title2", "Album2"),
            Arrays.asList(field(1).getString(), field(2).getString(), field(3).getString(),
                field(5).getString(), field(6).getString(), field(7).getString()));
        // "ID3v2 -> ID3v1" copies the v2 texts into the v1 fields, so field 2 becomes Title2.
        command("ID3v2 -> ID3v1");
        assertEquals("Title2", field(2).getString());
        // Deleting ID3v2 clears the v2 fields, as field 6 shows. Copying v1 back then fills field
        // 5 with Artist2, which v1 received from the earlier copy.
        command("Удалить теги ID3v2");
        assertEquals("", field(6).getString());
        command("ID3v1 -> ID3v2");
        assertEquals("Artist2", field(5).getString());
        field(6).setString("Песня");
        field(1).setString("Исполнитель");
        field(3).setString("Alb");
        menu("Сохранить", "/c/m9/");
        // The test takes the absence of song.mp3x as the end of the save.
        waitFor("the tags", () -> !file("/c/m9/song.mp3x").exists());

        byte[] saved = read("/c/m9/song.mp3");
        // ID3v2 stores its size 7 bits per byte. Reading only the two low bytes is enough for a
        // tag under 16384 bytes, and the 10-byte header is added: for example, bytes 1 and 5 give
        // 128 + 5 + 10 = 143.
        int tagLength = (saved[8] << 7) + saved[9] + 10;
        assertArrayEquals(audio, Arrays.copyOfRange(saved, tagLength, tagLength + audio.length));
        // The file must end with exactly the 128-byte ID3v1 block after the audio.
        assertEquals(tagLength + audio.length + 128, saved.length);
        menu("Теги", "Редактор тегов");
        assertEquals(Arrays.asList("Исполнитель", "Title2", "Alb", "Песня"),
            Arrays.asList(field(1).getString(), field(2).getString(), field(3).getString(), field(6).getString()));
        menu("Отмена", "/c/m9/");
    }

    @Test
    public void glueListGluesItsFilesInOrderWithoutTags() throws Exception {
        byte[] one = frames(3);
        byte[] two = frames(4);
        // one.mp3 has both tags and two.mp3 has none, so the glued file must hold only their
        // audio, in list order.
        write("/c/m10/one.mp3", id3v2("T", "A", "B"), one, id3v1("t", "a", "b"));
        write("/c/m10/two.mp3", two);
        write("/c/m10/big.mp3", frames(5000));
        write("/c/m10/gone.mp3", frames(1));
        openFolder("m10");
        point("one.mp3");
        command("Добавить в список склейки");
        point("two.mp3");
        command("Добавить в список склейки");
        // two.mp3 is added twice, so the list has 3 entries and index 2 is the duplicate that gets
        // removed.
        command("Добавить в список склейки");
        menu("Список склейки", "Список склейки");
        List glue = (List) current();
        assertEquals(3, glue.size());
        glue.setSelectedIndex(2, true);
        command("Удалить из списка");
        assertEquals(Arrays.asList("/c/m10/one.mp3", "/c/m10/two.mp3"), Arrays.asList(glue.getString(0), glue.getString(1)));
        // Selecting an entry of the glue list leaves the list shown; the 300 ms pause gives any
        // screen change time to appear.
        select("/c/m10/one.mp3");
        Thread.sleep(300);
        assertSame(glue, current());
        command("Склеить");
        waitForTitle("/c/m10/");
        assertTrue(listed("glue.mp3"));
        assertArrayEquals(concat(one, two), read("/c/m10/glue.mp3"));
        menu("Список склейки", "Список склейки");
        command("Очистить список");
        assertEquals(0, glue.size());
        menu("Отмена", "/c/m10/");

        point("gone.mp3");
        command("Добавить в список склейки");
        // gone.mp3 is deleted after it was listed, so gluing fails with an "Ошибка" alert and
        // writes no glue.mp3.
        assertTrue(file("/c/m10/gone.mp3").delete());
        menu("Список склейки", "Список склейки");
        command("Склеить");
        dismiss("Ошибка");
        waitForTitle("/c/m10/");
        assertFalse(file("/c/m10/glue.mp3").exists());
        menu("Список склейки", "Список склейки");
        command("Очистить список");
        menu("Отмена", "/c/m10/");

        // 5000 frames make the glue run long enough to cancel from progressScreen, and no output
        // file may remain after the cancel.
        point("big.mp3");
        command("Добавить в список склейки");
        menu("Список склейки", "Список склейки");
        command("Склеить");
        command(MP3Tools.progressScreen, "Отмена");
        waitForTitle("/c/m10/");
        assertFalse(file("/c/m10/glue.mp3").exists());
    }
}
