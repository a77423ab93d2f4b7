/*
 * Runs an MP3 file browser whose one command listener drives cutting, gluing, tag editing, file
 * operations and settings. Each action opens a screen, reads what the user enters, then hands the
 * work to a helper object (CutPreview, FrameCutter, ByteCutter, Mp3TagEditor or GlueTask) and
 * shows a ProgressScreen for it. Most actions take the selected fileList entry and prefix it with
 * currentPath. Both fields are replaced on every folder change and shared by all handlers.
 * Settings are stored as four records in the record store "mp3tools": saveSettings writes them in
 * a fixed order and startApp reads them back by record id. The static fields are shared with other
 * classes through the class name, and the last two methods reset them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

/**
 * Extends FakeMIDlet, so startApp, pauseApp and destroyApp are the lifecycle entry points. The
 * class registers itself as the listener of every screen it builds.
 */
public class MP3Tools extends FakeMIDlet implements CommandListener {
    /**
     * Static so other classes can switch screens. It is assigned once, at the end of the
     * constructor.
     */
    public static FakeDisplay display;
    /**
     * Stays null until the first pauseApp. startApp uses that null to tell a first start, which
     * loads settings, from a resume, which only restores this screen.
     */
    private Displayable pausedDisplayable;

    /**
     * Rebuilt by reloadFileList on every folder change. Anything holding the old instance must
     * call display.setCurrent with the new one.
     */
    public static List fileList;
    private List functionList;
    /**
     * Created once, so its entries outlive folder changes. Each entry is a full path, which lets
     * files from different folders be glued together.
     */
    private List glueList = new List("Список склейки", Choice.IMPLICIT);
    private List navigationList;
    private TextBox searchBox;
    private Form form;
    public static Alert alert;
    private TextBox renameBox;

    private ChoiceGroup frameChoice;

    private CutPreview cutPreview;
    private FrameCutter frameCutter;
    private ByteCutter byteCutter;
    private Mp3TagEditor tagEditor;
    private GlueTask glueTask;
    public static ProgressScreen progressScreen;

    // Commands
    private Command cmdExit = new Command("Выход", Command.SCREEN, 2);
    /**
     * Each action has its own Command object even where labels match. commandAction tells them
     * apart only by reference.
     */
    private Command cmdNavigate = new Command("Навигация", Command.SCREEN, 2);
    private Command cmdOk = new Command("Ок", Command.SCREEN, 2);
    /**
     * Carries the same label as cmdOk but is a separate object. That lets the search box's confirm
     * run a search instead of the navigation switch.
     */
    private Command cmdSearch = new Command("Ок", Command.SCREEN, 2);
    private Command cmdBack = new Command("Назад", Command.BACK, 1);
    /**
     * Shared by many screens, such as forms, lists and the search box. Every one of them returns
     * to fileList.
     */
    private Command cmdCancel = new Command("Отмена", Command.BACK, 1);
    private Command cmdCloseCutter = new Command("Отмена", Command.BACK, 1);
    private Command cmdCut = new Command("Нарезать", Command.SCREEN, 2);
    private Command cmdCutConfirm = new Command("Нарезать", Command.SCREEN, 2);
    private Command cmdCutStart = new Command("Резать", Command.SCREEN, 2);
    /**
     * Each cancel command has its own object, so the handler knows which running task to cancel.
     */
    private Command cmdCancelFrameCut = new Command("Отмена", Command.SCREEN, 1);
    private Command cmdCancelByteCut = new Command("Отмена", Command.SCREEN, 1);
    private Command cmdFileMenu = new Command("Файл", Command.SCREEN, 2);
    private Command cmdFileMenuOk = new Command("Ok", Command.SCREEN, 2);
    private Command cmdRenameOk = new Command("Ok", Command.SCREEN, 2);
    private Command cmdYes = new Command("Да", Command.SCREEN, 2);
    private Command cmdNo = new Command("Нет", Command.SCREEN, 2);
    private Command cmdTags = new Command("Теги", Command.SCREEN, 2);
    private Command cmdSaveTags = new Command("Сохранить", Command.SCREEN, 2);
    private Command cmdClearId3v1 = new Command("Удалить теги ID3v1", Command.SCREEN, 2);
    private Command cmdClearId3v2 = new Command("Удалить теги ID3v2", Command.SCREEN, 2);
    private Command cmdCopyV1ToV2 = new Command("ID3v1 -> ID3v2", Command.SCREEN, 2);
    private Command cmdCopyV2ToV1 = new Command("ID3v2 -> ID3v1", Command.SCREEN, 2);
    private Command cmdCancelTagSave = new Command("Отмена", Command.SCREEN, 1);
    private Command cmdSettings = new Command("Настройки", Command.SCREEN, 2);
    private Command cmdSaveSettings = new Command("Сохранить", Command.SCREEN, 2);
    private Command cmdInfo = new Command("Информация", Command.SCREEN, 2);
    private Command cmdShowGlue = new Command("Список склейки", Command.SCREEN, 2);
    private Command cmdAddToGlue = new Command("Добавить в список склейки", Command.SCREEN, 2);
    private Command cmdRemoveFromGlue = new Command("Удалить из списка", Command.SCREEN, 2);
    private Command cmdClearGlue = new Command("Очистить список", Command.SCREEN, 2);
    private Command cmdGlue = new Command("Склеить", Command.SCREEN, 2);
    private Command cmdCancelGlue = new Command("Отмена", Command.SCREEN, 1);

    // Images 
    public static Image audioIcon;
    private Image audioTmpIcon;
    private Image diskIcon;
    private Image folderIcon;
    /**
     * Built alongside fileNames, so both arrays have the same length and index i in each describes
     * the same entry.
     */
    public Image[] fileIcons = null;

    // Switches & Prefs
    private TextField bitrateField, startTimeField, endTimeField, id3v1ArtistField, id3v1AlbumField, id3v1TitleField;
    private TextField id3v2ArtistField, id3v2AlbumField, id3v2TitleField, chunkSizeField;
    private ChoiceGroup phoneModelChoice, readEncodingChoice, writeEncodingChoice;
    public RecordStore recordStore = null;

    public String[] fileNames;

    /**
     * The empty string means the drive list is shown. Otherwise it ends with "/" so that a file
     * name can be appended directly.
     */
    public String currentPath = "";
    /**
     * The bookmark folder. It is persisted as record 4.
     */
    public String savedPath = "";
    /**
     * Chunk size passed to the copy, cut, tag and glue helpers. The handlers always update it
     * together with pieceSizeText.
     */
    public int pieceSize = 200000;
    /**
     * Decimal text of pieceSize, kept at nine digits so it fills the nine-byte buffer that
     * startApp reads back.
     */
    public String pieceSizeText = "000200000";
    /**
     * One-element array, so it can go straight to RecordStore.addRecord and getRecord as record 2.
     * Element 0 is the index of the phone model choice, from 0 to 3.
     */
    public byte[] phoneModel = new byte[1]; // сохраняемые настройки
    /**
     * Element 0 is the tag read encoding index and element 1 is the write encoding index. Both are
     * saved together as record 3.
     */
    public static byte[] encodingFlags;

    static {
        CalraRel.classLoaded("MP3Tools");
        // The array is created here, so the constructor can set its elements.
        encodingFlags = new byte[2];
    }

    public MP3Tools() {
        // Both encoding defaults are index 1, the second option in each settings choice. Values
        // loaded by startApp override them.
        encodingFlags[0] = 1;
        encodingFlags[1] = 1;
        currentPath = "";

        // A failed icon load leaves that icon null. The list then shows text without an image.
        try {
            audioIcon = CalraRel.createImage("/fbrowser/audio.png", "MP3Tools");
        } catch (IOException e) {
            audioIcon = null;
        }
        try {
            audioTmpIcon = CalraRel.createImage("/fbrowser/audiotmp.png", "MP3Tools");
        } catch (IOException e) {
            audioTmpIcon = null;
        }
        try {
            diskIcon = CalraRel.createImage("/fbrowser/disk.png", "MP3Tools");
        } catch (IOException e) {
            diskIcon = null;
        }
        try {
            folderIcon = CalraRel.createImage("/fbrowser/folder.png", "MP3Tools");
        } catch (IOException e) {
            folderIcon = null;
        }

        glueList.addCommand(cmdCancel);
        glueList.addCommand(cmdGlue);
        glueList.addCommand(cmdRemoveFromGlue);
        glueList.addCommand(cmdClearGlue);

        searchBox = new TextBox("Начинается с ...", "", 255, TextField.ANY);
        searchBox.addCommand(cmdCancel);
        searchBox.addCommand(cmdSearch);

        // Obtained last, after every screen field is ready.
        display = FakeDisplay.getDisplay(this);
    }

    public void startApp() {
        if (pausedDisplayable == null) {
            // Records are read by id 1 to 4, which matches the order in which saveSettings adds
            // them to a freshly created store.
            try {
                byte[] buf = new byte[9];

                // The store is opened with create set to false. If it does not exist yet, the
                // catch below logs the failure and the defaults from the field initializers stay.
                recordStore = CalraRel.openRecordStore("mp3tools", false, "MP3Tools");
                recordStore.getRecord(1, buf, 0);
                // Example: the stored bytes "000200000" parse to 200000, because leading zeros are
                // accepted.
                pieceSize = Integer.parseInt(new String(buf));
                pieceSizeText = new String(buf);
                CalraRel.out.println("piece = " + pieceSize);
                recordStore.getRecord(2, phoneModel, 0);
                CalraRel.out.println("model = " + phoneModel[0]);
                recordStore.getRecord(3, encodingFlags, 0);
                CalraRel.out.println("codR = " + encodingFlags[0] + "     codW = " + encodingFlags[1]);
                // A 255-byte buffer is used, so trim removes trailing whitespace and control
                // characters from a path shorter than the buffer.
                byte[] nameBuf = new byte[255];
                recordStore.getRecord(4, nameBuf, 0);
                savedPath = new String(nameBuf).trim();
                CalraRel.out.println("nameM = " + savedPath);
                recordStore.closeRecordStore();
            } catch (Exception e) {
                CalraRel.out.println(e + "");
            }

            // Runs even when loading failed. The browser then opens at the drive list, because
            // currentPath was set to "" in the constructor.
            reloadFileList();
            display.setCurrent(fileList);
        } else {
            display.setCurrent(pausedDisplayable);
        }
    }

    public void pauseApp() {
        pausedDisplayable = display.getCurrent();
    }

    public void destroyApp(boolean unconditional) {

    }

    /**
     * Edits only the selected row of fileList, so it is called while the file list and its
     * selection match the affected file. The item argument is ignored for type 2.
     */
    public static void editListItem(String item, int type) { // type = 1 - Добавить   type = 2 - Удалить   type = 3 - Переименовать
        int i;

        switch (type) {
            case 1:
                // A duplicate check over every row: an exact name that is already listed is not
                // inserted again.
                boolean alreadyListed = false;
                for (i = 0; i < fileList.size(); i++) {
                    if (fileList.getString(i).equals(item)) {
                        alreadyListed = true;
                    }
                }
                if (!alreadyListed) {
                    // The new row goes directly after the selected one. With no selection the
                    // index is -1, and the row is inserted at position 0.
                    fileList.insert(fileList.getSelectedIndex() + 1, item, audioIcon);
                }
                break;
            case 2:
                fileList.delete(fileList.getSelectedIndex());
                break;
            case 3:
                // Replaces the text in place with the audio icon, whatever icon the row had
                // before.
                fileList.set(fileList.getSelectedIndex(), item, audioIcon);
                break;
        }
    }

    public final void reloadFileList() {
        FileEntry fileEntry = new FileEntry(currentPath);
        String title = currentPath;
        int i;

        // An empty path lists the drive roots, each with the disk icon. Any other path lists that
        // folder's entries.
        if (currentPath.equals("")) {
            title = "MP3 Tools";
            fileNames = FileEntry.listRoots();
            fileIcons = new Image[fileNames.length];
            for (i = 0; i < fileNames.length; i++) {
                fileIcons[i] = diskIcon;
            }
        } else {
            fileNames = fileEntry.list();
            fileIcons = new Image[fileNames.length];
            for (i = 0; i < fileNames.length; i++) {
                // Entries ending in "/" are folders. Other names get an icon only when longer than
                // four characters and ending in ".mp3" or ".mp3x" in any letter case, so any other
                // file gets a null icon.
                if (fileNames[i].endsWith("/")) {
                    fileIcons[i] = folderIcon;
                } else {
                    if (fileNames[i].length() > 4) {
                        if (fileNames[i].toLowerCase().endsWith(".mp3")) {
                            fileIcons[i] = audioIcon;
                        }
                        // Case-insensitive match, so a name ending in ".MP3X" also gets the
                        // temporary icon, while a name ending in ".mp3" does not match here.
                        if (fileNames[i].toLowerCase().endsWith(".mp3x")) {
                            fileIcons[i] = audioTmpIcon;
                        }
                    }
                }
            }
        }

        // A new List replaces the old one, so the commands and listener below are attached again
        // every time.
        fileList = new List(title, Choice.IMPLICIT, fileNames, fileIcons);
        // The drive list has no parent and holds no files, so only folder-level and file-level
        // screens get Back and the file commands.
        if (currentPath.equals("")) {
            fileList.addCommand(cmdExit);
            fileList.addCommand(cmdNavigate);
        } else {
            fileList.addCommand(cmdBack);
            fileList.addCommand(cmdNavigate);
            fileList.addCommand(cmdFileMenu);
            fileList.addCommand(cmdCut);
            fileList.addCommand(cmdTags);
            fileList.addCommand(cmdAddToGlue);
            fileList.addCommand(cmdShowGlue);
        }

        fileList.addCommand(cmdInfo);
        fileList.addCommand(cmdSettings);
        // On the drive list cmdExit was already added above. Adding a command that a screen
        // already has does nothing in MIDP, so it appears once.
        fileList.addCommand(cmdExit);

        fileList.setCommandListener(this);
    }

    /**
     * Static so other classes can report results. It replaces the shared alert and shows next once
     * the alert is dismissed.
     */
    public static void showAlert(String title, String text, AlertType type, Displayable next) {
        alert = new Alert(title, text, null, type);
        display.setCurrent(alert, next);
    }

    /**
     * Builds the cutter form. Its fields get defaults from the MP3 header and from any open
     * preview's segment bounds.
     */
    public final void showCutterForm() {
        form = new Form("Нарезчик");
        Mp3Header myHeader = new Mp3Header();
        // Header read errors are swallowed, so the bitrate shown is whatever the header object
        // holds after a partial or failed read.
        try {
            myHeader.read(currentPath + fileList.getString(fileList.getSelectedIndex()));
        } catch (Exception e) {
        }

        frameChoice = new ChoiceGroup(null, Choice.MULTIPLE);
        frameChoice.append("Учитывать фреймы", null);
        // Frame-aware cutting is preselected. cmdCutStart reads this box to pick FrameCutter or
        // ByteCutter.
        frameChoice.setSelectedIndex(0, true);
        // The field holds at most three digits. A bitrate whose text does not fit makes the
        // TextField constructor throw, and the catch falls back to "0".
        try {
            bitrateField = new TextField("Битрейт", Integer.toString(myHeader.bitrate), 3, TextField.NUMERIC);
        } catch (Exception e) {
            bitrateField = new TextField("Битрейт", "0", 3, TextField.NUMERIC);
        }
        // When the form is reached through cmdCut with no preview open, cutPreview is null.
        // Reading its segment then throws, and the field falls back to "0".
        try {
            startTimeField = new TextField("Время начала в мс", cutPreview.segmentStart + "", 10, TextField.NUMERIC);
        } catch (Exception e) {
            startTimeField = new TextField("Время начала в мс", "0", 10, TextField.NUMERIC);
        }
        try {
            endTimeField = new TextField("Время конца в мс", cutPreview.segmentEnd + "", 10, TextField.NUMERIC);
        } catch (Exception e) {
            endTimeField = new TextField("Время конца в мс", "0", 10, TextField.NUMERIC);
        }
        form.append(frameChoice);
        form.append(bitrateField);
        form.append(startTimeField);
        form.append(endTimeField);
        form.addCommand(cmdCancel);
        form.addCommand(cmdCutStart);
        form.setCommandListener(this);
        display.setCurrent(form);
        System.gc();
    }

    /**
     * Rewrites all four records, not just the changed one, by deleting the store and creating it
     * again.
     */
    public final void saveSettings() {
        // Pads with leading zeros to nine characters. For example, "4096" becomes "000004096",
        // which is what the nine-byte read in startApp expects.
        while (pieceSizeText.length() < 9) {
            pieceSizeText = "0" + pieceSizeText;
        }
        byte[] pieceBuf = pieceSizeText.getBytes();
        CalraRel.out.println("model " + phoneModel[0]);
        CalraRel.out.println("codR = " + encodingFlags[0] + "     codW = " + encodingFlags[1]);
        byte[] nameBuf = savedPath.getBytes();
        // Deleting first gives the new store fresh record ids that start at 1, so the four
        // addRecord calls below get ids 1 to 4 in this order. A failed delete, for example when no
        // store exists yet, is only logged.
        try {
            CalraRel.deleteRecordStore("mp3tools", "MP3Tools");
        } catch (Exception e) {
            CalraRel.out.println(e + "");
        }
        try {
            recordStore = CalraRel.openRecordStore("mp3tools", true, "MP3Tools");
        } catch (Exception e) {
            CalraRel.out.println(e + "");
        }
        try {
            // The add order defines the record ids that startApp reads: 1 for the piece size, 2
            // for the phone model, 3 for the encodings and 4 for the saved path.
            recordStore.addRecord(pieceBuf, 0, pieceBuf.length);
            recordStore.addRecord(phoneModel, 0, phoneModel.length);
            recordStore.addRecord(encodingFlags, 0, encodingFlags.length);
            recordStore.addRecord(nameBuf, 0, nameBuf.length);
            recordStore.closeRecordStore();
            // The confirmation shows only if every write and the close succeed. Any failure is
            // only logged, and the current screen stays.
            showAlert("Выполнено", "Настройки сохранены", AlertType.INFO, fileList);
        } catch (Exception e) {
            CalraRel.out.println(e + "");
        }
    }

    /**
     * Each command is tested in its own if, with no else, so exactly one branch runs per reference
     * match. A command CalraRel handles itself stops processing here.
     */
    public void commandAction(Command cmd, Displayable parent) {
        if (CalraRel.previewCommandAction(this, cmd, parent)) {
          return;
        }
        int i;


        if (cmd == cmdExit) {
            destroyApp(false);
            notifyDestroyed();
        }

        if (cmd == cmdNavigate) {
            // Built fresh on each use. The order of the appended items must match the index cases
            // handled under cmdOk.
            navigationList = new List("Навигация", Choice.IMPLICIT);
            navigationList.append("В начало списка", null);
            navigationList.append("В конец списка", null);
            navigationList.append("Поиск", null);
            navigationList.append("Перейти на закладку", null);
            navigationList.append("Создать закладку", null);
            navigationList.addCommand(cmdCancel);
            navigationList.addCommand(cmdOk);
            // Making cmdOk the select command lets picking an item run the cmdOk branch directly.
            navigationList.setSelectCommand(cmdOk);
            navigationList.setCommandListener(this);
            display.setCurrent(navigationList);
        }

        if (cmd == cmdOk) {
            // Indices follow the order of the items appended to navigationList.
            switch (navigationList.getSelectedIndex()) {
                case 0:
                    // The size check avoids selecting index 0 in an empty folder list, which would
                    // throw.
                    if (fileList.size() > 0) fileList.setSelectedIndex(0, true);
                    display.setCurrent(fileList);
                    break;
                case 1:
                    if (fileList.size() > 0) fileList.setSelectedIndex(fileList.size() - 1, true);
                    display.setCurrent(fileList);
                    break;
                case 2:
                    searchBox.setCommandListener(this);
                    display.setCurrent(searchBox);
                    break;
                case 3:
                    // Jumps to the bookmark. If none was ever saved, savedPath is "" and the drive
                    // list is shown.
                    currentPath = savedPath;
                    reloadFileList();
                    display.setCurrent(fileList);
                    break;
                case 4:
                    // Stores the current folder as the bookmark and persists it together with the
                    // other settings.
                    savedPath = currentPath;
                    saveSettings();
                    break;
            }
        }

        // Selects the first row whose name starts with the search text. If nothing matches, the
        // search box stays on screen.
        if (cmd == cmdSearch) {
            for (i = 0; i < fileList.size(); i++) {
                int strLen;
                // Compares only as many characters as the shorter string has. A name shorter than
                // the search text therefore compares whole and can never equal the longer search
                // string.
                if (searchBox.getString().length() > fileList.getString(i).length()) {
                    strLen = fileList.getString(i).length();
                } else {
                    strLen = searchBox.getString().length();
                }
                // Example: searching "ab" skips "a", because "a" does not equal "ab", and matches
                // "abc", because "abc".substring(0, 2) is "ab". An empty search matches the first
                // row.
                if (fileList.getString(i).substring(0, strLen).equals(searchBox.getString())) {
                    fileList.setSelectedIndex(i, true);
                    display.setCurrent(fileList);
                    break;
                }
            }
        }

        // Only the file list's select acts here; other IMPLICIT lists, such as glueList, share
        // this listener.
        if (cmd == List.SELECT_COMMAND && parent == fileList) {
            // Selecting a folder appends its name, which already ends in "/", so currentPath keeps
            // its trailing slash.
            if (fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                currentPath += fileList.getString(fileList.getSelectedIndex());
                CalraRel.out.println("OK: nameT = " + currentPath);
                reloadFileList();
                display.setCurrent(fileList);
            } else {
                if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                    try {
                        // Selecting a file opens the preview. Any failure to create or open it is
                        // swallowed, and fileList stays on screen.
                        cutPreview = new CutPreview(phoneModel[0], fileList.getString(fileList.getSelectedIndex()));
                        cutPreview.open(currentPath + fileList.getString(fileList.getSelectedIndex()));
                        cutPreview.addCommand(cmdCloseCutter);
                        cutPreview.addCommand(cmdCutConfirm);
                        cutPreview.setCommandListener(this);
                        display.setCurrent(cutPreview);
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (cmd == cmdBack) {
            // go one directory up; a path with only two slashes is a drive root, so return to the drive list
            int j = 1;
            int slashCounter = 0;
            // First pass: counts every "/" in currentPath by walking backward one character at a
            // time.
            while (j <= currentPath.length()) {
                String symbol = currentPath.substring((currentPath.length() - j), (currentPath.length() - j) + 1);
                if (symbol.equals("/")) {
                    slashCounter++;
                }
                j++;
            }
            if (slashCounter != 2) {
                // Starts at j = 2 to skip the trailing slash. It then cuts just after the previous
                // slash and sets j so the loop ends. Example: "/a/music/" has three slashes and
                // becomes "/a/", while "/a/" has two slashes and goes to "".
                j = 2;
                while (j < currentPath.length()) {
                    String symbol = currentPath.substring((currentPath.length() - j), (currentPath.length() - j) + 1);
                    if (symbol.equals("/")) {
                        currentPath = currentPath.substring(0, currentPath.length() - j + 1);
                        j = currentPath.length();
                    }
                    j++;
                }
            } else {
                currentPath = "";
            }
            CalraRel.out.println("BACK: nameT = " + currentPath);
            reloadFileList();
            display.setCurrent(fileList);
        }

        if (cmd == cmdCancel) {
            display.setCurrent(fileList);
        }

        // The file list is shown before the preview is closed and dropped. System.gc then reclaims
        // the preview's memory.
        if (cmd == cmdCloseCutter) {
            display.setCurrent(fileList);
            cutPreview.close();
            cutPreview = null;
            System.gc();
        }

        if (cmd == cmdCutConfirm) {
            // Playback is stopped before the form reads cutPreview.segmentStart and segmentEnd.
            // Closing comes after the form has copied those values.
            cutPreview.pausePlayback();
            showCutterForm();
            cutPreview.close();
            cutPreview = null;
        }

        if (cmd == cmdCut) {
            showCutterForm();
        }

        if (cmd == cmdCutStart) {
            if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                String existingName = currentPath + fileList.getString(fileList.getSelectedIndex());
                // Drops the last four characters, taken to be the extension, and adds "_cut.mp3".
                // For example, "song.mp3" becomes "song_cut.mp3". The new name has no folder part.
                String newName = fileList.getString(fileList.getSelectedIndex()).substring(0, fileList.getString(fileList.getSelectedIndex()).length() - 4) + "_cut.mp3";
                int bitRate;
                int from = 0;
                int to = 0;
                bitRate = Integer.parseInt(bitrateField.getString());
                // Frame mode passes the millisecond bounds unchanged, and the progress maximum is
                // the end time.
                if (frameChoice.isSelected(0)) {
                    from = Integer.parseInt(startTimeField.getString());
                    to = Integer.parseInt(endTimeField.getString());
                    progressScreen = new ProgressScreen(to);
                    frameCutter = new FrameCutter();
                    progressScreen.addCommand(cmdCancelFrameCut);
                    progressScreen.setCommandListener(this);
                    display.setCurrent(progressScreen);
                    frameCutter.start(existingName, from, to, pieceSize);
                    frameCutter.outputName = newName;
                } else {
                    // Byte mode turns milliseconds into byte offsets as ms * 1000 / 8000 *
                    // bitrate, which is ms / 8 times the kbit/s value. Example: 1000 ms at 128
                    // gives 125 * 128 = 16000 bytes. The integer division truncates first, so 7 ms
                    // gives 0.
                    from = ((((Integer.parseInt(startTimeField.getString())) * 1000) / 8000) * bitRate);
                    to = (((Integer.parseInt(endTimeField.getString()) * 1000) / 8000) * bitRate);
                    // Progress counts the bytes to copy. ByteCutter gets the start offset and the
                    // length, not the end offset.
                    progressScreen = new ProgressScreen(to - from);
                    byteCutter = new ByteCutter();
                    progressScreen.addCommand(cmdCancelByteCut);
                    progressScreen.setCommandListener(this);
                    display.setCurrent(progressScreen);
                    byteCutter.start(existingName, from, to - from, pieceSize, phoneModel[0]);
                    byteCutter.outputName = newName;
                }
                System.gc();
            }
        }

        if (cmd == cmdCancelFrameCut) {
            // The cutter is dropped after cancelling, and a later cut creates a new one.
            frameCutter.cancel();
            frameCutter = null;
            display.setCurrent(fileList);
        }

        if (cmd == cmdCancelByteCut) {
            byteCutter.cancel();
            byteCutter = null;
            display.setCurrent(fileList);
        }

        if (cmd == cmdFileMenu) {
            // The order of these labels fixes the indices that the cmdFileMenuOk switch handles.
            String[] commands = new String[]{"Удалить", "Переименовать", "Свойства", "Переместить в a/mobile/audio/", "Переместить в c/mobile/audio/", "Удалить MyToneDB.db и TempToneDB.db"};
            functionList = new List("Файл", Choice.IMPLICIT, commands, null);
            functionList.addCommand(cmdCancel);
            functionList.addCommand(cmdFileMenuOk);
            functionList.setSelectCommand(cmdFileMenuOk);
            functionList.setCommandListener(this);
            display.setCurrent(functionList);
        }

        if (cmd == cmdFileMenuOk) {
            Mp3Header myHeader;
            StringItem stringItem1;
            StringItem stringItem2;
            StringItem stringItem3;
            StringItem stringItem4;
            StringItem stringItem5;
            // Built before the switch for the selected entry, and used by the properties and move
            // cases.
            FileEntry fileEntry = new FileEntry(currentPath + fileList.getString(fileList.getSelectedIndex()));
            FileEntry myToneDB;
            FileEntry tempToneDB;
            switch (functionList.getSelectedIndex()) {
                case 0:
                    // Deleting only asks for confirmation here. The cmdYes and cmdNo branches do
                    // the work.
                    alert = new Alert("Удаление", "Удалить " + currentPath + fileList.getString(fileList.getSelectedIndex()) + "?", null, AlertType.WARNING);
                    alert.addCommand(cmdYes);
                    alert.addCommand(cmdNo);
                    alert.setCommandListener(this);
                    display.setCurrent(alert, fileList);
                    break;
                case 1:
                    // Renaming applies only to files. For a folder the file list is shown again.
                    if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                        renameBox = new TextBox("Переименовать в ", fileList.getString(fileList.getSelectedIndex()), 255, TextField.ANY);
                        renameBox.addCommand(cmdCancel);
                        renameBox.addCommand(cmdRenameOk);
                        renameBox.setCommandListener(this);
                        display.setCurrent(renameBox);
                    } else {
                        fileList.setCommandListener(this);
                        display.setCurrent(fileList);
                    }
                    break;
                case 2:
                    myHeader = new Mp3Header();
                    // The header fields are read unchecked here, unlike in showCutterForm.
                    myHeader.read(currentPath + fileList.getString(fileList.getSelectedIndex()));
                    form = new Form("Свойства файла");
                    stringItem1 = new StringItem("Битрейт:  ", myHeader.bitrate + " Кбит/сек.");
                    stringItem2 = new StringItem("Версия MPEG:  ", myHeader.getMpegVersion());
                    stringItem3 = new StringItem("Подверсия MPEG:  ", myHeader.getMpegSubVersion());
                    stringItem4 = new StringItem("Стерео режим:  ", myHeader.getStereoMode());
                    // The size uses integer division by 1024, so a 1500-byte file shows as 1 Kb.
                    stringItem5 = new StringItem("Размер файла:  ", (fileEntry.length() / 1024) + " Кб");

                    form.append(stringItem1);
                    form.append(stringItem2);
                    form.append(stringItem3);
                    form.append(stringItem4);
                    form.append(stringItem5);
                    form.addCommand(cmdCancel);
                    form.setCommandListener(this);
                    display.setCurrent(form);
                    break;
                case 3:
                    if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                        // A move is a copy in pieceSize chunks followed by a delete of the source.
                        // The list row is removed only when the copy reports success.
                        if (fileEntry.copyTo("/a/mobile/audio/" + fileList.getString(fileList.getSelectedIndex()), pieceSize)) {
                            fileEntry.delete();
                            editListItem("", 2);
                        } else {
                            showAlert("Не Выполнено", "Файл не перемещен в /a/mobile/audio/", AlertType.INFO, fileList);
                        }
                    } else {
                        fileList.setCommandListener(this);
                        display.setCurrent(fileList);
                    }
                    break;
                case 4:
                    if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                        if (fileEntry.copyTo("/c/mobile/audio/" + fileList.getString(fileList.getSelectedIndex()), pieceSize)) {
                            fileEntry.delete();
                            editListItem("", 2);
                        } else {
                            showAlert("Не Выполнено", "Файл не перемещен в /c/mobile/audio/", AlertType.INFO, fileList);
                        }
                    } else {
                        fileList.setCommandListener(this);
                        display.setCurrent(fileList);
                    }
                    break;
                case 5:
                    // Fixed paths, unrelated to the selected entry or currentPath.
                    myToneDB = new FileEntry("/a/mobile/audio/MyToneDB.db");
                    myToneDB.delete();
                    tempToneDB = new FileEntry("/a/mobile/audio/TempToneDB.db");
                    tempToneDB.delete();

                    fileList.setCommandListener(this);
                    display.setCurrent(fileList);
                    break;
            }
        }

        if (cmd == cmdYes) {
            // Deletes the entry that is still selected in fileList. On success editListItem
            // removes that row, so the list need not be rebuilt.
            FileEntry fileEntry = new FileEntry(currentPath + fileList.getString(fileList.getSelectedIndex()));
            if (fileEntry.delete()) {
                editListItem("", 2);
                display.setCurrent(fileList);
            } else {
                showAlert("Не Выполнено", "Файл не удален!", AlertType.INFO, fileList);
            }
        }

        if (cmd == cmdNo) {
            display.setCurrent(fileList);
        }

        if (cmd == cmdRenameOk) {
            FileEntry fileEntry = new FileEntry(currentPath + fileList.getString(fileList.getSelectedIndex()));
            // The new name stays in the current folder. On success the row text is replaced in
            // place instead of reloading the folder.
            if (fileEntry.rename(currentPath + renameBox.getString())) {
                editListItem(renameBox.getString(), 3);
                display.setCurrent(fileList);
            } else {
                showAlert("Не Выполнено", "Файл не переименован", AlertType.INFO, fileList);
            }
        }

        if (cmd == cmdTags) {
            if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                Mp3TagEditor myeditor = new Mp3TagEditor();
                form = new Form("Редактор тегов");
                // ID3v1 fields are capped at 30 characters, the fixed field size of that tag
                // format. A longer read value makes the TextField constructor throw, and the field
                // starts empty.
                myeditor.readId3v1(currentPath + fileList.getString(fileList.getSelectedIndex()));
                try {
                    id3v1ArtistField = new TextField("Исполнитель", myeditor.tagArtist, 30, TextField.ANY);
                } catch (Exception e) {
                    id3v1ArtistField = new TextField("Исполнитель", "", 30, TextField.ANY);
                }
                try {
                    id3v1TitleField = new TextField("Имя песни", myeditor.tagTitle, 30, TextField.ANY);
                } catch (Exception e) {
                    id3v1TitleField = new TextField("Имя песни", "", 30, TextField.ANY);
                }
                try {
                    id3v1AlbumField = new TextField("Альбом", myeditor.tagAlbum, 30, TextField.ANY);
                } catch (Exception e) {
                    id3v1AlbumField = new TextField("Альбом", "", 30, TextField.ANY);
                }
                // ID3v2 fields allow up to 255 characters. Any value that fails to fit also falls
                // back to an empty field.
                myeditor.readId3v2(currentPath + fileList.getString(fileList.getSelectedIndex()));
                try {
                    id3v2ArtistField = new TextField("Исполнитель", myeditor.artist, 255, TextField.ANY);
                } catch (Exception e) {
                    id3v2ArtistField = new TextField("Исполнитель 2", "", 255, TextField.ANY);
                }
                try {
                    id3v2TitleField = new TextField("Имя песни", myeditor.title, 255, TextField.ANY);
                } catch (Exception e) {
                    id3v2TitleField = new TextField("Имя песни", "", 255, TextField.ANY);
                }
                try {
                    id3v2AlbumField = new TextField("Альбом", myeditor.album, 255, TextField.ANY);
                } catch (Exception e) {
                    id3v2AlbumField = new TextField("Альбом", "", 255, TextField.ANY);
                }
                StringItem id3v1Label = new StringItem("ID3v1", null);
                StringItem id3v2Label = new StringItem("ID3v2", null);
                form.append(id3v1Label);
                form.append(id3v1ArtistField);
                form.append(id3v1TitleField);
                form.append(id3v1AlbumField);
                form.append(id3v2Label);
                form.append(id3v2ArtistField);
                form.append(id3v2TitleField);
                form.append(id3v2AlbumField);
                form.addCommand(cmdCancel);
                form.addCommand(cmdSaveTags);
                form.addCommand(cmdClearId3v1);
                form.addCommand(cmdClearId3v2);
                form.addCommand(cmdCopyV1ToV2);
                form.addCommand(cmdCopyV2ToV1);
                form.setCommandListener(this);
                display.setCurrent(form);
            }
        }

        if (cmd == cmdCancelTagSave) {
            // Cancels the copy started under cmdSaveTags and drops the editor.
            tagEditor.cancel();
            tagEditor = null;
            display.setCurrent(fileList);
        }

        if (cmd == cmdSaveTags) {
            // Kept in a field rather than a local, so cmdCancelTagSave can reach the running save.
            tagEditor = new Mp3TagEditor();
            tagEditor.tagArtist = id3v1ArtistField.getString();
            tagEditor.tagTitle = id3v1TitleField.getString();
            tagEditor.tagAlbum = id3v1AlbumField.getString();

            tagEditor.artist = id3v2ArtistField.getString();
            tagEditor.title = id3v2TitleField.getString();
            tagEditor.album = id3v2AlbumField.getString();
            FileEntry fileEntry = new FileEntry(currentPath + fileList.getString(fileList.getSelectedIndex()));
            // Progress is measured in bytes of the file, so the length is cast to int for the
            // progress maximum.
            progressScreen = new ProgressScreen((int) fileEntry.length());
            progressScreen.addCommand(cmdCancelTagSave);
            progressScreen.setCommandListener(this);
            display.setCurrent(progressScreen);
            tagEditor.startCopy(currentPath + fileList.getString(fileList.getSelectedIndex()), pieceSize);
            System.gc();
        }

        if (cmd == cmdClearId3v1) {
            // These clear only the form fields. Nothing is written until Save.
            id3v1ArtistField.setString("");
            id3v1TitleField.setString("");
            id3v1AlbumField.setString("");
        }

        if (cmd == cmdClearId3v2) {
            id3v2ArtistField.setString("");
            id3v2TitleField.setString("");
            id3v2AlbumField.setString("");
        }

        if (cmd == cmdCopyV1ToV2) {
            id3v2ArtistField.setString(id3v1ArtistField.getString());
            id3v2TitleField.setString(id3v1TitleField.getString());
            id3v2AlbumField.setString(id3v1AlbumField.getString());
        }

        if (cmd == cmdCopyV2ToV1) {
            id3v1ArtistField.setString(id3v2ArtistField.getString());
            id3v1TitleField.setString(id3v2TitleField.getString());
            id3v1AlbumField.setString(id3v2AlbumField.getString());
        }

        if (cmd == cmdSettings) {
            form = new Form("Настройки");
            // The field allows nine digits, the same width that saveSettings pads to.
            chunkSizeField = new TextField("Резать кусками по, байт", "" + pieceSize, 9, TextField.NUMERIC);
            String[] phones = new String[]{"Motorola", "Samsung", "SonyEricsson & other", "Siemens"};
            phoneModelChoice = new ChoiceGroup("Модель телефона", Choice.EXCLUSIVE, phones, null);
            // The stored bytes are used directly as choice indices. They come from
            // getSelectedIndex under cmdSaveSettings, so they stay within each choice's range.
            phoneModelChoice.setSelectedIndex(phoneModel[0], true);

            String[] encoding = new String[]{"Default (Utf)", "ascii to Utf"};
            readEncodingChoice = new ChoiceGroup("Кодировка чтения тегов", Choice.EXCLUSIVE, encoding, null);
            readEncodingChoice.setSelectedIndex(encodingFlags[0], true);
            encoding = new String[]{"Default (Utf)", "Utf to ascii"};
            writeEncodingChoice = new ChoiceGroup("Кодировка записи тегов", Choice.EXCLUSIVE, encoding, null);
            writeEncodingChoice.setSelectedIndex(encodingFlags[1], true);

            form.append(phoneModelChoice);
            form.append(chunkSizeField);
            form.append(readEncodingChoice);
            form.append(writeEncodingChoice);
            form.addCommand(cmdCancel);
            form.addCommand(cmdSaveSettings);
            form.setCommandListener(this);
            display.setCurrent(form);
        }

        if (cmd == cmdSaveSettings) {
            // The numeric text and its parsed value are stored together, so pieceSize and
            // pieceSizeText stay in step.
            pieceSize = Integer.parseInt(chunkSizeField.getString());
            pieceSizeText = chunkSizeField.getString();
            // The casts to byte hold every index these choices can give, which is at most 3.
            phoneModel[0] = (byte) phoneModelChoice.getSelectedIndex();
            encodingFlags[0] = (byte) readEncodingChoice.getSelectedIndex();
            encodingFlags[1] = (byte) writeEncodingChoice.getSelectedIndex();
            saveSettings();
        }

        if (cmd == cmdInfo) {
            // Collecting garbage first makes the free heap figure below leave out unreachable
            // objects.
            System.gc();
            form = new Form("Информация");
            StringItem stringItem1 = new StringItem("MP3 Tools v2.4 ", "нарезчик + склейщик + редактор тегов");
            StringItem stringItem2 = new StringItem("Автор: ", "Петров Иван(user0001)");
            StringItem stringItem3 = new StringItem("Всего heap: ", (Runtime.getRuntime().totalMemory() / 1024) + " Кб");
            StringItem stringItem4 = new StringItem("Свободно heap: ", (Runtime.getRuntime().freeMemory() / 1024) + " Кб");

            form.append(stringItem1);
            form.append(stringItem2);
            form.append(stringItem3);
            form.append(stringItem4);
            form.addCommand(cmdCancel);
            form.setCommandListener(this);
            display.setCurrent(form);
        }

        if (cmd == cmdShowGlue) {
            // The listener is set on each show, so glueList commands reach commandAction.
            glueList.setCommandListener(this);
            display.setCurrent(glueList);
        }

        if (cmd == cmdAddToGlue) {
            if (!fileList.getString(fileList.getSelectedIndex()).endsWith("/")) {
                // Folders are skipped. A file is stored with its full path, and the same file can
                // be added more than once.
                glueList.append(currentPath + fileList.getString(fileList.getSelectedIndex()), null);
            }
        }

        if (cmd == cmdRemoveFromGlue) {
            // With an empty list or no selection the index is -1, and nothing is removed.
            if (glueList.getSelectedIndex() != -1) glueList.delete(glueList.getSelectedIndex());
        }

        if (cmd == cmdClearGlue) {
            glueList.deleteAll();
        }

        if (cmd == cmdCancelGlue) {
            // Only cancels the task and leaves the progress screen showing.
            glueTask.cancel();
        }

        if (cmd == cmdGlue) {
            // Copies the list's paths in display order, which is the order passed to GlueTask. An
            // empty list gives an empty array.
            String[] files = new String[glueList.size()];
            for (i = 0; i < glueList.size(); i++) {
                files[i] = glueList.getString(i);
            }

            glueTask = new GlueTask();
            // The progress maximum is 1. The glue output goes to "glue.mp3" in the current folder,
            // not next to the listed files.
            progressScreen = new ProgressScreen(1);
            progressScreen.addCommand(cmdCancelGlue);
            progressScreen.setCommandListener(this);
            display.setCurrent(progressScreen);
            glueTask.start(currentPath + "glue.mp3", files, pieceSize);
        }

    }

    /**
     * Repeats the static initializer so CalraRel can reset class state. It must stay in step with
     * the static block.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("MP3Tools");
        encodingFlags = new byte[2];
    }

    /**
     * Sets all six static fields to null. After this, encodingFlags must be recreated by
     * staticClinitSuperClone before the constructor or settings code runs, or they would fail on
     * the null array.
     */
    public static void staticSuperCleaningRoutine() {
        display = null;
        fileList = null;
        alert = null;
        progressScreen = null;
        audioIcon = null;
        encodingFlags = null;
    }
}
