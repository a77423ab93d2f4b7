/*
 * Lists every folder that holds mp3 files, each followed by those files, found by walking the file
 * system from its roots. From that list the user can play, search, edit tags, rename, cut or copy
 * and paste, and delete. run and scan fill entries with full paths, where a path ending in "/"
 * heads the tracks after it, and painting, key handling, tagging, playback and file actions all
 * index that vector through selected. Long jobs start on new threads: the scan, LibraryScanner,
 * BatchTagger and PasteThread. While a job runs, busy and progress drive an animated overlay and a
 * percentage bar in paint, and the key handlers ignore input. The menu built in onShortPress and
 * the switch in commandAction must keep the same item order, and play in play-all mode chains
 * tracks through playerUpdate.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public final class MusicBrowser extends BaseCanvas implements DisplayProvider, Runnable, CommandListener, PlayerListener, PublicKeys {
    /**
     * Search criteria read by search; an empty string turns that criterion off, and a non-empty
     * one matches as a case-insensitive substring.
     */
    public static String searchName;
    public static String searchTitle;
    public static String searchArtist;
    public static String searchAlbum;
    /**
     * Element 0 true makes search filter the entries already listed; false makes it rescan the
     * whole file system first.
     */
    public static boolean[] searchCurrentList;
    public      Image     folderIcon;
    public      Image     fileIcon;
    private     TagTools  tagTools;
    private     Image     scrollBarImage;
    private     Image     scrollThumbImage;
    private     Image     searchIcon;
    private     Image     infoIcon;
    private     Image     editIcon;
    private     Image     fileMenuIcon;
    private     Image     playIcon;
    private     Image     refreshIcon;
    private     Image     splashImage;
    private     Image     playAllIcon;
    private     Image     aboutIcon;
    private     Image     minimizeIcon;
    private     Image     closeIcon;
    /**
     * Eight animation frames loaded from tagtools.dat; busyFrame indexes them and onFrame cycles
     * it.
     */
    private     Image[]   busyFrames;
    private     int       busyFrame = 0;
    /**
     * Full paths in scan order: a folder path ends in "/" and comes directly before its mp3 files.
     */
    private     Vector    entries;
    /**
     * Index of the top visible row; selectNext and selectPrevious keep selected between it and the
     * last row that fits.
     */
    private     int       firstVisible;
    private     int       selected;
    private     int       rowHeight;
    private     long      lastFrameTime;
    private     boolean   busy = false;
    /**
     * -1 hides the progress bar; 0 to 100 shows it, and paint clamps anything higher to 100.
     */
    private     int       progress = -1;
    private static long   frameDelay;
    private static int    scrollStep;
    /**
     * Horizontal pixel offset of the selected row's text; paint adds scrollStep on each call, and
     * negative values draw the text at its start.
     */
    private     int       scrollOffset;
    private     Command   selectCommand;
    private     Command   backCommand;
    private     Player    player;
    /**
     * When true, the end or failure of a track makes playerUpdate move to and play the next entry.
     */
    private     boolean   playAll;
    /**
     * Empty when nothing is held, otherwise "cut" or "copy"; paste deletes the source only for
     * "cut".
     */
    private     String    clipboardMode;
    private     String    clipboardPath;
    public      Image     readyImage;

    /**
     * Row height is the font height but never below 16 pixels. The images load in one try block,
     * so a failing load leaves that image and every later one unassigned. The thread started at
     * the end runs run, which fills the list from a full scan.
     */
    public MusicBrowser(TagTools tagTools) {
        this.busyFrames = new Image[8];
        this.entries = new Vector();
        this.firstVisible = 0;
        this.selected = 0;
        this.rowHeight = Math.max(TextUtils.getFontHeight(), 16);
        this.lastFrameTime = System.currentTimeMillis();
        this.scrollOffset = 0;
        this.selectCommand = new Command("Выбрать", Command.OK, 0);
        this.backCommand = new Command("Назад", Command.BACK, 0);
        this.clipboardMode = "";
        this.clipboardPath = "";
        this.setFullScreenMode(true);
        this.tagTools = tagTools;

        try {
            this.folderIcon = CalraRel.createImage("/folder.png", "b");
            this.fileIcon = CalraRel.createImage("/file.png", "b");
            this.scrollBarImage = CalraRel.createImage("/sb.png", "b");
            this.scrollThumbImage = CalraRel.createImage("/sbseek.png", "b");
            this.searchIcon = CalraRel.createImage("/search.png", "b");
            this.infoIcon = CalraRel.createImage("/info.png", "b");
            this.editIcon = CalraRel.createImage("/edit.png", "b");
            this.fileMenuIcon = CalraRel.createImage("/next.png", "b");
            this.playAllIcon = CalraRel.createImage("/player.png", "b");
            this.playIcon = CalraRel.createImage("/play.png", "b");
            this.refreshIcon = CalraRel.createImage("/refresh.png", "b");
            this.aboutIcon = CalraRel.createImage("/about.png", "b");
            this.minimizeIcon = CalraRel.createImage("/minimize.png", "b");
            this.closeIcon = CalraRel.createImage("/close.png", "b");
            this.splashImage = CalraRel.createImage("/splash.png", "b");
            this.readyImage = CalraRel.createImage("/ready.png", "b");
        } catch (IOException e) {
        }

        // tagtools.dat holds the busy animation frames, each preceded by its length
        try {
            // Each of the 8 frames is a 4-byte big-endian length followed by that many image
            // bytes; if the stream ends early, the frames not yet read stay null.
            InputStream stream = CalraRel.getResourceAsStream(this.getClass(), "tagtools.dat", "b");
            DataInputStream data = new DataInputStream(stream);

            for (int frame = 0; frame < 8; ++frame) {
                int length = data.readInt();
                byte[] bytes = new byte[length];
                data.readFully(bytes);
                this.busyFrames[frame] = Image.createImage(bytes, 0, bytes.length);
            }

            data.close();
            stream.close();
        } catch (IOException e) {
        }

        (new Thread(this)).start();
    }

    /**
     * Draws the frame and fills the inner area white. It then draws, in order, as many whole rows
     * as fit from firstVisible, the scroll bar, the busy frame and the progress bar, resetting the
     * clip between stages.
     */
    public final void paint(Graphics graphics) {
        TextUtils.drawFrame(graphics, 0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(255, 255, 255);
        graphics.setClip(2, 2, this.getWidth() - 4, this.getHeight() - 4);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        Image icon;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int rowY = clipY;
        // Only whole rows are drawn: with a 200-pixel clip and 16-pixel rows, 12 rows fit and the
        // 8 leftover pixels stay blank.
        int rows = clipHeight / this.rowHeight;

        for (int index = this.firstVisible; index < this.firstVisible + rows && index < this.entries.size(); ++index) {
            String path = "" + this.entries.elementAt(index);
            int indent;
            String label;
            // A folder shows only its last segment, so "/e/Music/Rock/" is labelled "Rock"; a file
            // shows its name, such as "a.mp3", indented 8 pixels under its folder.
            if (path.endsWith("/")) {
                icon = this.folderIcon;
                indent = 0;
                String folder = path.substring(0, path.length() - 1);
                label = folder.substring(folder.lastIndexOf('/') + 1);
            } else {
                icon = this.fileIcon;
                indent = 8;
                label = path.substring(path.lastIndexOf('/') + 1);
            }

            if (index == this.selected) {
                graphics.setColor(8421631);
                graphics.fillRect(2, rowY, clipWidth, this.rowHeight);
                graphics.drawImage(icon, clipX + indent, rowY, 0);
                // The narrowed clip keeps the scrolling text clear of the icon on the left and the
                // scroll bar on the right.
                graphics.setClip(clipX + 16 + indent, clipY, clipWidth - (indent + 24), clipHeight);
                // the selected row shows the full path, scrolling sideways
                String fullPath = "" + this.entries.elementAt(index);
                TextUtils.drawText(graphics, fullPath, clipX + 16 + indent - Math.max(this.scrollOffset, 0), rowY);
                // Each paint moves the text scrollStep pixels further left; Math.max keeps a
                // negative offset drawing the text at its start.
                this.scrollOffset += scrollStep;
                int visibleWidth = this.getWidth() - 24;
                visibleWidth -= 4;
                visibleWidth -= this.scrollBarImage.getWidth();
                // Once the rest of the path fits the visible width the offset is reset, so the
                // path scrolls back to its start. Example: a 176-pixel screen and an 8-pixel bar
                // give 140 pixels, and a 300-pixel path resets once the offset passes 160. A path
                // narrower than 140 pixels resets on every paint and never moves.
                if (this.scrollOffset + visibleWidth > TextUtils.measureText(fullPath)) {
                    this.resetScroll();
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                graphics.drawImage(icon, clipX + indent, rowY, 0);
                TextUtils.drawText(graphics, label, clipX + 16 + indent, rowY);
            }

            rowY += this.rowHeight;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        Image bar;
        // The size check keeps the thumb formula below from dividing by zero.
        if (this.entries.size() > 1) {
            bar = this.scrollBarImage;
            int barX = clipX + clipWidth - bar.getWidth();

            for (int barY = clipY; barY < clipY + clipHeight; barY += bar.getHeight()) {
                graphics.drawImage(bar, barX, barY, 0);
            }

            bar = this.scrollThumbImage;
            // The thumb moves down the bar in proportion to the selection: a 200-pixel clip, a
            // 10-pixel thumb and selection 5 of 20 entries give 190 * 5 / 19 = 50 pixels down.
            int thumbY = (clipHeight - bar.getHeight()) * this.selected / (this.entries.size() - 1);
            graphics.drawImage(bar, barX, clipY + thumbY, 0);
        }

        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.busy) {
            graphics.drawImage(this.busyFrames[this.busyFrame], (this.getWidth() - this.busyFrames[this.busyFrame].getWidth()) / 2, (this.getHeight() - this.busyFrames[this.busyFrame].getHeight()) / 2, 0);
        }

        if (this.progress >= 0) {
            if (this.progress > 100) {
                this.progress = 100;
            }

            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(224, 224, 224);
            int barTop = this.getHeight() - 32;
            int barWidth = this.getWidth() - 16;
            graphics.fillRect(8, barTop, barWidth, 24);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(8, barTop, barWidth, 24);
            // Example: a 176-pixel screen gives a 160-pixel bar, and 50% fills 80 pixels of it.
            int filledWidth = barWidth * this.progress / 100;
            graphics.setColor(0, 0, 255);
            // The percentage is drawn twice under opposite clips, light text over the blue filled
            // part, then blue text over the grey rest, so each character stays readable wherever
            // the edge of the fill crosses it.
            graphics.setClip(8, barTop, filledWidth, 24);
            graphics.fillRect(9, barTop + 1, barWidth - 1, 23);
            int textY = this.getHeight() - 20 - graphics.getFont().getHeight() / 2;
            String percent = this.progress + "%";
            graphics.setColor(224, 224, 224);
            graphics.drawString(percent, (this.getWidth() - graphics.getFont().stringWidth(percent)) / 2, textY, 0);
            graphics.setClip(filledWidth + 8, barTop, barWidth, 24);
            graphics.setColor(0, 0, 255);
            graphics.drawString(percent, (this.getWidth() - graphics.getFont().stringWidth(percent)) / 2, textY, 0);
        }

    }

    public final FakeDisplay getDisplay() {
        return this.tagTools.getDisplay();
    }

    /**
     * Starting again at frame 0 makes each busy period begin its animation from the first frame.
     */
    private void setBusy(boolean busy) {
        this.busy = busy;
        this.busyFrame = 0;
    }

    /**
     * Sets the offset five steps before 0 (-20 with the default step of 4), which paint turns into
     * a pause of five paints before the text starts to move.
     */
    private void resetScroll() {
        this.scrollOffset = -scrollStep * 5;
    }

    /**
     * Rebuilds the list from scratch by scanning from the roots, with the selection and view back
     * at the top. It runs on its own thread each time: from the constructor, from menu item 6,
     * from key 9 and after a paste.
     */
    public final void run() {
        this.progress = -1;
        this.setBusy(true);
        this.selected = 0;
        this.firstVisible = 0;
        this.entries.removeAllElements();
        this.scan("/");
        this.resetScroll();
        this.setBusy(false);
    }

    // adds every folder holding mp3 files, followed by those files, recursing into subfolders
    private void scan(String path) {
        Enumeration names = null;
        Vector folders;
        Vector files;
        if (path.equals("/")) {
            try {
                names = FileSystemRegistry.listRoots();
            } catch (Exception e) {
            }
        } else {
            // Any failure to open or list a folder leaves names null, so that folder adds nothing
            // and is not recursed into.
            try {
                // Hidden entries are included through the second argument of list.
                FileConnection connection = (FileConnection) Connector.open("file://" + path, Connector.READ);
                names = connection.list("*", true);
                connection.close();
            } catch (Exception e) {
            }
        }

        folders = new Vector();
        files = new Vector();
        if (names != null) {
            while (names.hasMoreElements()) {
                String name = "" + names.nextElement();
                if (name.endsWith("/")) {
                    folders.addElement(name);
                } else {
                    files.addElement(name);
                }
            }
        }

        // The folder path is added only before its first mp3, so folders without mp3 files never
        // appear, though their subfolders are still scanned. The test is a lowercase suffix check,
        // so "A.MP3" is included.
        if (files.size() > 0) {
            boolean folderAdded = false;

            for (int index = 0; index < files.size(); ++index) {
                String name = "" + files.elementAt(index);
                if (name.toLowerCase().endsWith("mp3")) {
                    if (!folderAdded) {
                        this.entries.addElement(path);
                        folderAdded = true;
                    }

                    this.entries.addElement(path + name);
                }
            }
        }

        // Subfolders are scanned after this folder's files, giving a depth-first order in which
        // each folder heads its own tracks.
        for (int index = 0; index < folders.size(); ++index) {
            this.scan(path + folders.elementAt(index));
        }

    }

    /**
     * Handles the menu and its Back command only when previewCommandAction returns false; Back and
     * most menu actions return the display to this canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (!CalraRel.previewCommandAction(this, command, displayable)) {
            if (command == this.selectCommand) {
                // These cases follow the order of the items appended to the menu in onShortPress.
                // Changing one means changing the other.
                switch (((List) displayable).getSelectedIndex()) {
                    case 0:
                        this.openSearch();
                        break;
                    case 1:
                        this.showInfo();
                        break;
                    case 2:
                        this.openTagEditor();
                        break;
                    case 3:
                        new FileMenu(this);
                        break;
                    // Playing returns to the list; with the second argument true, playback goes on
                    // through the following entries.
                    case 4:
                        this.play(this.selected, false);
                        this.tagTools.getDisplay().setCurrent(this);
                        break;
                    case 5:
                        this.play(this.selected, true);
                        this.tagTools.getDisplay().setCurrent(this);
                        break;
                    // Shows the list and rescans it on a new thread.
                    case 6:
                        this.tagTools.getDisplay().setCurrent(this);
                        (new Thread(this)).start();
                        break;
                    case 7:
                        // The alert shows the version and the runtime's total and free memory in
                        // kilobytes, rounded down.
                        Alert about = new Alert("О программе");
                        about.setImage(this.splashImage);
                        about.setString("TagTools v" + TagTools.appVersion + "\r\nИванов И.И.\r\nг. Примерск, 2007\r\nВсего: " + Runtime.getRuntime().totalMemory() / 1024L + " Кб\r\nСвободно: " + Runtime.getRuntime().freeMemory() / 1024L + " Кб");
                        // The user has to dismiss the alert.
                        about.setTimeout(Alert.FOREVER);
                        this.tagTools.getDisplay().setCurrent(about, this);
                        break;
                    case 8:
                        this.tagTools.getDisplay().setCurrent(this);
                        this.tagTools.hideOnSonyEricsson();
                        break;
                    case 9:
                        this.tagTools.exit();
                }
            } else if (command == this.backCommand) {
                this.tagTools.getDisplay().setCurrent(this);
            }
        }

    }

    /**
     * Opens the search form only when there is something listed to search.
     */
    private void openSearch() {
        if (this.entries.size() > 0) {
            new SearchForm(this);
        }

    }

    /**
     * Shows the busy list with a 0% bar, then starts LibraryScanner on its own thread; the key
     * handlers ignore input while busy is set.
     */
    public final void startSearch() {
        this.progress = 0;
        this.setBusy(true);
        this.tagTools.getDisplay().setCurrent(this);
        (new LibraryScanner(this)).start();
    }

    /**
     * Replaces entries with the matches. When element 0 of searchCurrentList is false, the whole
     * file system is rescanned first. An entry matches if its path contains searchName, otherwise
     * if its ID3v2 title, artist or album contains that criterion, all compared in upper case. The
     * else-if chain adds each entry at most once, and tags are read only for paths that miss on
     * name.
     */
    public final void search() {
        if (!searchCurrentList[0]) {
            this.selected = 0;
            this.firstVisible = 0;
            this.entries.removeAllElements();
            this.scan("/");
        }

        Vector matches = new Vector();

        for (int index = 0; index < this.entries.size(); ++index) {
            if (!searchName.equals("") && TextUtils.toUpperCase("" + this.entries.elementAt(index)).indexOf(TextUtils.toUpperCase(searchName)) != -1) {
                matches.addElement(this.entries.elementAt(index));
            } else {
                TagFile tagFile = new TagFile("" + this.entries.elementAt(index), this);
                tagFile.readId3v2();
                if (!searchTitle.equals("") && TextUtils.toUpperCase(tagFile.title).indexOf(TextUtils.toUpperCase(searchTitle)) != -1) {
                    matches.addElement(this.entries.elementAt(index));
                } else if (!searchArtist.equals("") && TextUtils.toUpperCase(tagFile.artist).indexOf(TextUtils.toUpperCase(searchArtist)) != -1) {
                    matches.addElement(this.entries.elementAt(index));
                } else if (!searchAlbum.equals("") && TextUtils.toUpperCase(tagFile.album).indexOf(TextUtils.toUpperCase(searchAlbum)) != -1) {
                    matches.addElement(this.entries.elementAt(index));
                }
            }

            // Progress reaches at most (n - 1) * 100 / n, for example 0, 25, 50 and 75 for four
            // entries; the bar is then hidden rather than shown at 100.
            this.progress = index * 100 / this.entries.size();
            this.repaint();
            this.serviceRepaints();
        }

        // Folder headings remain only if they matched themselves; a refresh restores the full
        // list.
        this.entries = matches;
        this.selected = 0;
        this.firstVisible = 0;
        this.resetScroll();
        this.progress = -1;
        this.setBusy(false);
    }

    /**
     * The product is taken in long because done * 100 overflows an int once done passes about 21
     * million, as with 30,000,000 bytes copied during a paste.
     */
    public final void onProgress(int total, int done) {
        this.progress = (int) ((long) done * 100 / total);
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Opens the tag editor for the selected entry, which may be a folder; applyTags handles both.
     */
    private void openTagEditor() {
        if (this.entries.size() > 0) {
            new TagEditorForm(this, "" + this.entries.elementAt(this.selected));
        }
    }

    /**
     * Shows the busy list with a 0% bar and starts BatchTagger on its own thread for the given
     * form.
     */
    public final void startTagging(TagEditorForm form) {
        this.progress = 0;
        this.setBusy(true);
        this.tagTools.getDisplay().setCurrent(this);
        (new BatchTagger(this, form)).start();
    }

    /**
     * Each choice group holds one flag. When a flag is set, the title comes from the file name, or
     * the artist or album from the name of the file's parent folder, in place of the form fields.
     * ID3v1 values pass through encodeCp1251 and ID3v2 values go as plain strings, along with the
     * form's cover path.
     */
    public final void applyTags(TagEditorForm form) {
        boolean[] useFileName = new boolean[1];
        form.useFileNameGroup.getSelectedFlags(useFileName);
        boolean[] useFolderArtist = new boolean[1];
        form.useFolderArtistGroup.getSelectedFlags(useFolderArtist);
        boolean[] useFolderAlbum = new boolean[1];
        form.useFolderAlbumGroup.getSelectedFlags(useFolderAlbum);
        String path = "" + this.entries.elementAt(this.selected);
        // Starts true and is ANDed with each write result, so one failed file makes the final
        // alert report failure.
        boolean written = true;
        if (!path.endsWith("/")) {
            String folder = TagFile.getParentName("" + this.entries.elementAt(this.selected));
            TagFile tagFile = new TagFile(path, this);
            written &= tagFile.writeTags(useFileName[0] ? TagFile.encodeCp1251(TagFile.getFileName(path, false)) : TagFile.encodeCp1251(form.id3v1TitleField.getString()), useFolderArtist[0] ? TagFile.encodeCp1251(folder) : TagFile.encodeCp1251(form.id3v1ArtistField.getString()), useFolderAlbum[0] ? TagFile.encodeCp1251(folder) : TagFile.encodeCp1251(form.id3v1AlbumField.getString()), useFileName[0] ? TagFile.getFileName(path, false) : form.id3v2TitleField.getString(), useFolderArtist[0] ? folder : form.id3v2ArtistField.getString(), useFolderAlbum[0] ? folder : form.id3v2AlbumField.getString(), form.coverPath);
            this.tagTools.getDisplay().setCurrent(this);
        } else {
            // a folder is selected: tag every file listed after it up to the next folder
            this.selectNext();

            // The loop moves the real selection. Afterwards the list sits on the next folder, or
            // on entry 0 if the walk wrapped past the end, and that wrap to 0 is what stops it
            // after the last folder.
            for (; this.selected != 0; this.selectNext()) {
                path = "" + this.entries.elementAt(this.selected);
                if (path.endsWith("/")) {
                    break;
                }

                String folder = TagFile.getParentName("" + this.entries.elementAt(this.selected));
                TagFile tagFile = new TagFile(path, this);
                written &= tagFile.writeTags(useFileName[0] ? TagFile.encodeCp1251(TagFile.getFileName(path, false)) : TagFile.encodeCp1251(form.id3v1TitleField.getString()), useFolderArtist[0] ? TagFile.encodeCp1251(folder) : TagFile.encodeCp1251(form.id3v1ArtistField.getString()), useFolderAlbum[0] ? TagFile.encodeCp1251(folder) : TagFile.encodeCp1251(form.id3v1AlbumField.getString()), useFileName[0] ? TagFile.getFileName(path, false) : form.id3v2TitleField.getString(), useFolderArtist[0] ? folder : form.id3v2ArtistField.getString(), useFolderAlbum[0] ? folder : form.id3v2AlbumField.getString(), form.coverPath);
            }
        }

        this.progress = -1;
        this.setBusy(false);
        Alert done = new Alert("Информация");
        done.setImage(this.readyImage);
        done.setType(AlertType.INFO);
        done.setString(written ? "Тэги отредактированы" : "Тэги не отредактированы");
        done.setTimeout(Alert.FOREVER);
        this.tagTools.getDisplay().setCurrent(done, this);
        // playAll is cleared before the notification sound starts, so its end-of-media event only
        // stops the player instead of moving on to the next track.
        this.playAll = false;
        this.stopPlayer();

        try {
            // The sound is an mp3 resource; any failure leaves the notification silent and changes
            // nothing else.
            this.player = Manager.createPlayer(CalraRel.getResourceAsStream(this.getClass(), "/notify.mp3", "b"), "audio/mpeg");
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.prefetch();
            this.player.start();
        } catch (Exception e) {
        }

    }

    /**
     * Shows FileInfoForm for the selected entry when the list is not empty.
     */
    private void showInfo() {
        if (this.entries.size() > 0) {
            this.tagTools.getDisplay().setCurrent(new FileInfoForm(this, this.tagTools.getDisplay(), "" + this.entries.elementAt(this.selected)));
        }

    }

    /**
     * Moves down one row. From the last entry it wraps to the first with the view back at the top;
     * otherwise it scrolls the view one row once the selection passes the bottom. The row count
     * uses the height minus the 4-pixel frame, matching the clip paint draws into.
     */
    private void selectNext() {
        if (this.entries.size() > 0) {
            int rows = (this.getHeight() - 4) / this.rowHeight;
            ++this.selected;
            if (this.selected >= this.entries.size()) {
                this.selected = 0;
                this.firstVisible = 0;
            } else if (this.selected > this.firstVisible + rows - 1) {
                ++this.firstVisible;
            }

            this.resetScroll();
        }

    }

    /**
     * Moves up one row. From the first entry it wraps to the last and places the view so that
     * entry sits on the bottom row; for example, 30 entries and 10 rows give selection 29 with row
     * 20 at the top.
     */
    private void selectPrevious() {
        if (this.entries.size() > 0) {
            int rows = (this.getHeight() - 4) / this.rowHeight;
            --this.selected;
            if (this.selected < 0) {
                this.selected = this.entries.size() - 1;
                this.firstVisible = Math.max(this.selected - rows + 1, 0);
            } else if (this.selected < this.firstVisible) {
                --this.firstVisible;
            }

            this.resetScroll();
        }

    }

    // moves playback by duration / step, skipping targets outside the track
    private void seek(int step) {
        // -1 is the player's unknown-time value; without both times no seek is tried.
        long position = this.player.getMediaTime();
        long duration = this.player.getDuration();
        if (position != -1L && duration != -1L) {
            // Step 5 jumps ahead a fifth of the track and step -5 goes back a fifth: for a
            // 200-second track at 50 seconds, the targets are 90 and 10 seconds.
            long target = position + duration / step;
            // A target at or before the start, or in the last microsecond, is dropped rather than
            // clamped, so seeking near either end does nothing.
            if (target > 0L && target < duration - 1L) {
                try {
                    this.player.setMediaTime(target);
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Acts on a key only while no job is busy, and repaints afterwards. Keys 4 and 6 seek only
     * while a track plays; otherwise they fall through to the game-action checks like any other
     * key. Any key that matches nothing here opens the menu.
     */
    public final void onShortPress(int keyCode) {
        if (!this.busy) {
            int rows = (this.getHeight() - 4) / this.rowHeight;
            // The digit checks come before the game-action checks, so these keys never act as
            // navigation.
            if (keyCode == KEY_NUM0) {
                this.stopPlayer();
            } else if (keyCode == KEY_NUM1) {
                this.showInfo();
            } else if (keyCode == KEY_NUM3) {
                this.openSearch();
            } else if (keyCode == KEY_NUM7) {
                this.openTagEditor();
            } else if (keyCode == KEY_NUM9) {
                (new Thread(this)).start();
            } else if (keyCode == KEY_STAR) {
                this.tagTools.hideOnSonyEricsson();
            } else if (keyCode == KEY_POUND) {
                this.tagTools.exit();
            } else if (keyCode == KEY_NUM6 && this.isPlaying()) {
                this.seek(5);
            } else if (keyCode == KEY_NUM4 && this.isPlaying()) {
                this.seek(-5);
            } else if (this.getGameAction(keyCode) == FIRE) {
                if (this.entries.size() > 0) {
                    this.play(this.selected, false);
                }
            } else if (this.getGameAction(keyCode) == DOWN) {
                this.selectNext();
            } else if (this.getGameAction(keyCode) == UP) {
                this.selectPrevious();
            } else if (this.getGameAction(keyCode) == RIGHT) {
                // RIGHT pages down by one screen of rows, stopping on the last entry rather than
                // wrapping; LEFT pages up the same way and stops on the first.
                for (int step = 0; step < rows && this.selected != this.entries.size() - 1; ++step) {
                    this.selectNext();
                }
            } else if (this.getGameAction(keyCode) == LEFT) {
                for (int step = 0; step < rows && this.selected != 0; ++step) {
                    this.selectPrevious();
                }
            } else {
                // The menu is rebuilt on each press, and its item order is what the switch in
                // commandAction indexes.
                List menu = new List("Меню", List.IMPLICIT);
                menu.setSelectCommand(this.selectCommand);
                menu.addCommand(this.backCommand);
                menu.setCommandListener(this);
                menu.append("Поиск", this.searchIcon);
                menu.append("Информация", this.infoIcon);
                menu.append("Редактор тэгов", this.editIcon);
                menu.append("Файл", this.fileMenuIcon);
                menu.append("Играть", this.playIcon);
                menu.append("Играть все", this.playAllIcon);
                menu.append("Обновить", this.refreshIcon);
                menu.append("О программе", this.aboutIcon);
                menu.append("Свернуть", this.minimizeIcon);
                menu.append("Выход", this.closeIcon);
                this.tagTools.getDisplay().setCurrent(menu);
            }

            this.repaint();
        }
    }

    /**
     * Only up and down repeat while held, and each repeat moves one row.
     */
    public final void onRepeat(int keyCode) {
        if (!this.busy) {
            if (this.getGameAction(keyCode) == DOWN) {
                this.selectNext();
            } else if (this.getGameAction(keyCode) == UP) {
                this.selectPrevious();
            }

            this.repaint();
        }
    }

    /**
     * Advances the busy animation one frame, wrapping after the eighth, at most once per
     * frameDelay milliseconds. It repaints whether or not busy is set, and since each paint
     * advances scrollOffset, these repaints also move the selected row's text sideways.
     */
    public final void onFrame() {
        long now = System.currentTimeMillis();
        if (now - this.lastFrameTime > frameDelay) {
            ++this.busyFrame;
            if (this.busyFrame > this.busyFrames.length - 1) {
                this.busyFrame = 0;
            }

            this.lastFrameTime = now;
            this.repaint();
        }

    }

    /**
     * Stops any current player, then plays the entry at index through the file URL prefix; an
     * index past the end does nothing. The player is realized, prefetched and started in that
     * order, and this object listens for its end and error events.
     */
    private void play(int index, boolean playAll) {
        this.playAll = playAll;
        this.stopPlayer();
        if (this.entries.size() > 0) {
            if (index < this.entries.size()) {
                String path = "" + this.entries.elementAt(index);
                if (!path.endsWith("/")) {
                    try {
                        this.player = Manager.createPlayer(TagFile.fileUrlPrefix + path);
                        this.player.addPlayerListener(this);
                        this.player.realize();
                        this.player.prefetch();
                        this.player.start();
                    } catch (IOException e) {
                        // Open and media failures show an alert that waits for the user and then
                        // returns to this list.
                        Alert error = new Alert("IOException");
                        error.setString("" + e.getMessage());
                        error.setType(AlertType.ERROR);
                        error.setTimeout(Alert.FOREVER);
                        this.tagTools.getDisplay().setCurrent(error, this);
                    } catch (MediaException e) {
                        Alert error = new Alert("MediaException");
                        error.setString("" + e.getMessage());
                        error.setType(AlertType.ERROR);
                        error.setTimeout(Alert.FOREVER);
                        this.tagTools.getDisplay().setCurrent(error, this);
                    }
                } else {
                    // a folder entry: skip on as if a track had ended
                    this.playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
                }

            }
        }
    }

    /**
     * Closing releases the player; setting the field to null lets isPlaying and later calls see
     * that nothing is loaded.
     */
    public final void stopPlayer() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }

    }

    private boolean isPlaying() {
        if (this.player != null && this.player.getState() == Player.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When a track ends or fails in play-all mode, moves to the next entry and plays it, and
     * selectNext wrapping to 0 ends the chain after the last entry. A folder entry reached this
     * way passes straight back here through play, so the run carries on into that folder's tracks.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR)) {
            this.stopPlayer();
            if (this.playAll) {
                this.selectNext();
                if (this.selected != 0) {
                    this.play(this.selected, true);
                }
            }
        }

    }

    /**
     * Action codes: 0 rename, 1 cut, 2 copy, 3 paste, 4 file options. Only paste acts when a
     * folder is selected, and cut and copy only record the path; nothing moves until paste.
     */
    public final void fileAction(int action) {
        if (this.entries.size() > 0) {
            String path = "" + this.entries.elementAt(this.selected);
            String name = TagFile.getFileName(path, false);
            if (!path.endsWith("/") || action == 3) {
                switch (action) {
                    case 0:
                        this.tagTools.getDisplay().setCurrent(new RenameForm(this, name));
                        break;
                    case 1:
                        this.clipboardMode = "cut";
                        this.clipboardPath = path;
                        break;
                    case 2:
                        this.clipboardMode = "copy";
                        this.clipboardPath = path;
                        break;
                    case 3:
                        // Paste needs an earlier cut or copy and runs on PasteThread.
                        if (!this.clipboardMode.equals("")) {
                            (new PasteThread(this)).start();
                        }
                        break;
                    case 4:
                        this.tagTools.getDisplay().setCurrent(new FileOptionsForm(this, name));
                }

            }
        }
    }

    /**
     * Copies the clipboard file into the folder of the selected entry under its own name,
     * reporting progress through onProgress; for a cut, the source is deleted afterwards. Whether
     * or not the copy succeeds, the clipboard is then cleared and the list is rescanned on a new
     * thread.
     */
    public final void paste() {
        this.setBusy(true);
        String targetFolder = TagFile.getParentDir("" + this.entries.elementAt(this.selected));
        String name = TagFile.getFileName(this.clipboardPath, true);

        // Pasting into the source's own folder leaves the file as it is.
        if (!(targetFolder + name).equals(this.clipboardPath)) try {
            FileConnection source = (FileConnection) Connector.open("file://" + this.clipboardPath, Connector.READ_WRITE);
            int size = (int) source.fileSize();
            // An existing file with the same name in the target folder is deleted first.
            FileConnection target = (FileConnection) Connector.open("file://" + targetFolder + name, Connector.READ_WRITE);
            if (target.exists()) {
                target.delete();
            }

            target.create();
            InputStream in = source.openInputStream();
            OutputStream out = target.openOutputStream();
            int read = 0;
            int copied = 0;
            // The buffer is half the free memory, capped at 65536 bytes: with 100,000 bytes free
            // it holds 50,000.
            byte[] buffer = new byte[Math.min((int) (Runtime.getRuntime().freeMemory() / 2L), 65536)];

            // read returns -1 at the end of the stream; the > 0 test also stops on a read of 0.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                copied += read;
                this.onProgress(size, copied);
            }

            out.flush();
            out.close();
            in.close();
            // The source is deleted only after the target has been flushed and closed; a copy that
            // throws stops before this point and leaves the source in place.
            if (this.clipboardMode.equals("cut")) {
                source.delete();
            }

            target.close();
            source.close();
        } catch (Exception e) {
        }

        this.clipboardMode = "";
        this.progress = -1;
        this.setBusy(false);
        (new Thread(this)).start();
    }

    /**
     * Renames the selected file to newName plus ".mp3" in its own folder and updates its entry in
     * place, so no rescan is needed. The clipboard is cleared so a held cut or copy cannot refer
     * to a path that may no longer exist.
     */
    public final void rename(String newName) {
        this.clipboardMode = "";
        String fileName = newName + ".mp3";
        String folder = TagFile.getParentDir("" + this.entries.elementAt(this.selected));

        try {
            FileConnection connection = (FileConnection) Connector.open("file://" + this.entries.elementAt(this.selected));
            connection.rename(fileName);
            connection.close();
            this.entries.setElementAt(folder + fileName, this.selected);
        } catch (IOException e) {
        }

        this.repaint();
    }

    /**
     * Deletes the selected file and removes its entry, leaving the selection on the entry that was
     * above it; if the delete fails, the list is left unchanged.
     */
    public final void delete() {
        this.clipboardMode = "";

        try {
            FileConnection connection = (FileConnection) Connector.open("file://" + this.entries.elementAt(this.selected));
            connection.delete();
            connection.close();
            // The index is saved because selectPrevious changes selected. Deleting entry 0 wraps
            // the selection to the old last entry, which moves down one when entry 0 is removed.
            int removed = this.selected;
            this.selectPrevious();
            this.entries.removeElementAt(removed);
            if (this.selected > removed) --this.selected;
        } catch (IOException e) {
        }

        this.repaint();
    }

    /**
     * Sets the same static defaults as the static initializer, restoring them after
     * staticSuperCleaningRoutine has cleared them; the two must be kept in step.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("b");
        searchName = "";
        searchTitle = "";
        searchArtist = "";
        searchAlbum = "";
        searchCurrentList = new boolean[]{true};
        frameDelay = 100L;
        scrollStep = 4;
    }

    /**
     * Each key callback is passed to the matching CalraRel global handler, and each
     * double-underscore method below forwards to the BaseCanvas method of the same name.
     */
    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int keyCode) {
        super.__keyPressed(keyCode);
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
        super.__keyRepeated(keyCode);
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {
        super.__keyReleased(keyCode);
    }

    /**
     * Releases static state. search and onFrame must not run until the defaults have been set
     * again.
     */
    public static void staticSuperCleaningRoutine() {
        searchName = null;
        searchTitle = null;
        searchArtist = null;
        searchAlbum = null;
        searchCurrentList = null;
        frameDelay = 0L;
        scrollStep = 0;
    }

    static {
        // By default the search criteria are empty, filtering the current list is on, the busy
        // animation steps every 100 ms and the selected text scrolls 4 pixels per paint.
        CalraRel.classLoaded("b");
        searchName = "";
        searchTitle = "";
        searchArtist = "";
        searchAlbum = "";
        searchCurrentList = new boolean[]{true};
        frameDelay = 100L;
        scrollStep = 4;
    }
}
