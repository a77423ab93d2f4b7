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
		append(this.fileNameField = new TextField("Имя: ", MusicBrowser.nameFilter, 255, 0));
		// The field names do not match the labels or the filters they hold: titleField holds
		// artistFilter, albumField holds albumFilter under the "Исполнитель" label, and
		// artistField holds genreFilter. commandAction writes them back in the same pairing.
		append(this.titleField = new TextField("Название: ", MusicBrowser.artistFilter, 255, 0));
		append(this.albumField = new TextField("Исполнитель: ", MusicBrowser.albumFilter, 255, 0));
		append(this.artistField = new TextField("Альбом: ", MusicBrowser.genreFilter, 255, 0));
		
		// опция выбора режима поиска
		searchModeGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[] {"искать в результатах"}, null);
		append(searchModeGroup);
		// The shared needsReload array has one flag for the single "искать в результатах" option.
		searchModeGroup.setSelectedFlags(MusicBrowser.needsReload);		


		appState.getDisplay().setCurrent(this);
	}

	/** Обработка команд */
	public final void commandAction(Command c, Displayable d) {
		if (CalraRel.previewCommandAction(this, c, d)) return;
		
		if (c == cancelCommand) {
			appState.getDisplay().setCurrent(appState);
		} else if (c == findCommand) {
			MusicBrowser.nameFilter = this.fileNameField.getString();
			MusicBrowser.artistFilter = this.titleField.getString();
			MusicBrowser.albumFilter = this.albumField.getString();
			MusicBrowser.genreFilter = this.artistField.getString();
			// Writes the checkbox state straight into the shared array, which is later saved as
			// the fifth setting.
			searchModeGroup.getSelectedFlags(MusicBrowser.needsReload);

			appState.startPlayback();
		}		
	}
	static public void staticClinitSuperClone() {
		CalraRel.classLoaded("a");
	}

	static public void staticSuperCleaningRoutine() {
	}
}
