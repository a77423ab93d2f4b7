/*
 * Shows a five-entry file action menu over the music browser and hands the chosen entry's index
 * back to it. The constructor builds the list and makes itself current at once. commandAction
 * switches the display back to the browser and, only for the select command, calls fileAction with
 * the index, which follows the append order: 0 rename, 1 cut, 2 copy, 3 paste, 4 delete.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import calrarel.CalraRel;

public final class FileMenu extends List implements CommandListener {
	private MusicBrowser browser;

	private Image renameIcon, cutIcon, copyIcon, pasteIcon, deleteIcon;
	
	private Command selectCommand = new Command("Выбрать", Command.OK, 0);
	private Command backCommand = new Command("Назад", Command.BACK, 0);

	static {
		CalraRel.classLoaded("e");
	}

	public FileMenu(MusicBrowser browser) {
		super("Файл", List.IMPLICIT);
		
		this.browser = browser;
		
		// All five loads share one try, so if one throws, that icon and every later one stay null,
		// and those entries show text only.
		try {
		this.renameIcon = CalraRel.createImage("/rename.png", "e");
		this.cutIcon = CalraRel.createImage("/cut.png", "e");
		this.copyIcon = CalraRel.createImage("/copy.png", "e");
		this.pasteIcon = CalraRel.createImage("/paste.png", "e");
		this.deleteIcon = CalraRel.createImage("/delete.png", "e");
		} catch (IOException e) {
		}
		
		append("Переименовать", this.renameIcon);
		append("Вырезать", this.cutIcon);
		append("Копировать", this.copyIcon);
		append("Вставить", this.pasteIcon);
		append("Удалить", this.deleteIcon);
		
		setSelectCommand(selectCommand);
		addCommand(backCommand);
		
		setCommandListener(this);

		browser.getDisplay().setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (CalraRel.previewCommandAction(this, c, d)) return;
		
		// The browser is made current before fileAction runs, so fileAction can switch to another
		// screen without being overridden; Back just returns.
		browser.getDisplay().setCurrent(browser);
			
		if (c == selectCommand) browser.fileAction(getSelectedIndex());
	}
	static public void staticClinitSuperClone() {
		CalraRel.classLoaded("e");
	}

	static public void staticSuperCleaningRoutine() {
	}
}
