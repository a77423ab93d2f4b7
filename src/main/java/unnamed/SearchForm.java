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
	private MusicBrowser appState;
	
	/** Комманда "Отмена" */
	private Command cancelCommand = new Command("Отмена", Command.BACK, 0);
	
	/** Комманда "Найти" */
	private Command findCommand = new Command("Найти", Command.OK, 0);


	/** Поле ввода имени файла */
	private TextField fileNameField;
	
	/** Поле ввода исполнителя */
	private TextField albumField;
	
	/** Поле ввода названия альбома */
	private TextField artistField;
	
	/** Поле ввода названия песни */
	private TextField titleField;
	

	/** Опция выбора режима поиска */
	private ChoiceGroup searchModeGroup;

	static {
		CalraRel.classLoaded("a");
	}

	/** Создать форму */
	public SearchForm(MusicBrowser _appState) {
		
		super("Поиск");

		this.appState = _appState;
		
		addCommand(cancelCommand);
		addCommand(findCommand);
		
		setCommandListener(this);

		// создание текстовых полей
		append(this.fileNameField = new TextField("Имя: ", MusicBrowser.searchName, 255, TextField.ANY));
		// The field names do not match the labels: titleField holds searchTitle, albumField holds
		// searchArtist under the "Исполнитель" label, and artistField holds searchAlbum under
		// "Альбом". commandAction writes them back in the same pairing.
		append(this.titleField = new TextField("Название: ", MusicBrowser.searchTitle, 255, TextField.ANY));
		append(this.albumField = new TextField("Исполнитель: ", MusicBrowser.searchArtist, 255, TextField.ANY));
		append(this.artistField = new TextField("Альбом: ", MusicBrowser.searchAlbum, 255, TextField.ANY));
		
		// опция выбора режима поиска
		searchModeGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[] {"искать в результатах"}, null);
		append(searchModeGroup);
		// The shared searchCurrentList array has one flag for the single "искать в результатах" option.
		searchModeGroup.setSelectedFlags(MusicBrowser.searchCurrentList);		


		appState.getDisplay().setCurrent(this);
	}

	/** Обработка команд */
	public final void commandAction(Command c, Displayable d) {
		if (CalraRel.previewCommandAction(this, c, d)) return;
		
		if (c == cancelCommand) {
			appState.getDisplay().setCurrent(appState);
		} else if (c == findCommand) {
			MusicBrowser.searchName = this.fileNameField.getString();
			MusicBrowser.searchTitle = this.titleField.getString();
			MusicBrowser.searchArtist = this.albumField.getString();
			MusicBrowser.searchAlbum = this.artistField.getString();
			// Writes the checkbox state straight into the shared array, which is later saved as
			// the fifth setting.
			searchModeGroup.getSelectedFlags(MusicBrowser.searchCurrentList);

			appState.startSearch();
		}		
	}
	static public void staticClinitSuperClone() {
		CalraRel.classLoaded("a");
	}

	static public void staticSuperCleaningRoutine() {
	}
}
