package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;

/** Форма для поиска музыкальных файлов */
public final class SearchForm extends Form implements CommandListener {
	
	/** Браузер музыки - основное активное окно приложения */
	private MusicBrowser browser;
	
	/** Комманда "Отмена" */
	private Command cancelCommand = new Command("Отмена", Command.BACK, 0);
	
	/** Комманда "Найти" */
	private Command findCommand = new Command("Найти", Command.OK, 0);


	/** Поле ввода имени файла */
	private TextField fileNameField;
	
	/** Поле ввода исполнителя */
	private TextField artistField;
	
	/** Поле ввода названия альбома */
	private TextField albumField;
	
	/** Поле ввода названия песни */
	private TextField titleField;
	

	/** Опция выбора режима поиска */
	private ChoiceGroup searchModeGroup;

	static {
		CalraRel.classLoaded("a");
	}

	/** Создать форму */
	public SearchForm(MusicBrowser browser) {
		
		super("Поиск");

		this.browser = browser;
		
		addCommand(cancelCommand);
		addCommand(findCommand);
		
		setCommandListener(this);

		// создание текстовых полей
		append(this.fileNameField = new TextField("Имя: ", MusicBrowser.searchName, 255, TextField.ANY));
		append(this.titleField = new TextField("Название: ", MusicBrowser.searchTitle, 255, TextField.ANY));
		append(this.artistField = new TextField("Исполнитель: ", MusicBrowser.searchArtist, 255, TextField.ANY));
		append(this.albumField = new TextField("Альбом: ", MusicBrowser.searchAlbum, 255, TextField.ANY));
		
		// опция выбора режима поиска
		searchModeGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[] {"искать в результатах"}, null);
		append(searchModeGroup);
		// The shared searchCurrentList array has one flag for the single "искать в результатах" option.
		searchModeGroup.setSelectedFlags(MusicBrowser.searchCurrentList);		


		browser.getDisplay().setCurrent(this);
	}

	/** Обработка команд */
	public final void commandAction(Command c, Displayable d) {
		if (CalraRel.previewCommandAction(this, c, d)) return;
		
		if (c == cancelCommand) {
			browser.getDisplay().setCurrent(browser);
		} else if (c == findCommand) {
			MusicBrowser.searchName = this.fileNameField.getString();
			MusicBrowser.searchTitle = this.titleField.getString();
			MusicBrowser.searchArtist = this.artistField.getString();
			MusicBrowser.searchAlbum = this.albumField.getString();
			// Writes the checkbox state straight into the shared array, which is later saved as
			// the fifth setting.
			searchModeGroup.getSelectedFlags(MusicBrowser.searchCurrentList);

			browser.startSearch();
		}		
	}
	static public void staticClinitSuperClone() {
		CalraRel.classLoaded("a");
	}

	static public void staticSuperCleaningRoutine() {
	}
}
