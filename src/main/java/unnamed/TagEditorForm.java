package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;

/** Редактор тегов mp3 файла */
public final class TagEditorForm extends Form implements CommandListener {
	
	/** Браузер музыки - основное активное окно приложения */
	private MusicBrowser browser;
	
	/** Комманда "Отмена" */
	private Command cancelCommand = new Command("Отмена", Command.BACK, 0);
	
	/** Комманда "Сохранить" */
	private Command saveCommand = new Command("Сохранить", Command.OK, 0);

	/** Комманда "Скопировать данные из ID3v1 в ID3v2" */
	private Command id3v1ToId3v2Command = new Command("ID3v1->ID3v2", Command.OK, 1);
	
	/** Комманда "Скопировать данные из ID3v2 в ID3v1" */
	private Command id3v2ToId3v1Command = new Command("ID3v2->ID3v1", Command.OK, 1);
	
	/** Комманда "Очистить все тэги" */
	private Command clearCommand = new Command("Очистить", Command.OK, 1);
	
	/** Комманда "Выбрать обложку" */
	private Command coverCommand = new Command("Обложка", Command.OK, 1);
		
	/** Поле ввода названия песни ID3v1 */
	public TextField id3v1TitleField;
	
	/** Поле ввода исполнителя ID3v1 */
	public TextField id3v1ArtistField;
	
	/** Поле ввода названия альбома ID3v1 */
	public TextField id3v1AlbumField;
	
	/** Поле ввода названия песни ID3v2 */
	public TextField id3v2TitleField;
	
	/** Поле ввода исполнителя ID3v2 */
	public TextField id3v2ArtistField;
	
	/** Поле ввода названия альбома ID3v2 */
	public TextField id3v2AlbumField;
	
	/** Опция записи имени  файла в поле "Название" */
	public ChoiceGroup useFileNameGroup;
	
	/** Опция записи имени папки в поле "Исполнитель" */
	public ChoiceGroup useFolderArtistGroup;
	
	/** Опция записи имени папки в поле "Альбом" */
	public ChoiceGroup useFolderAlbumGroup;
	

	/** При возврате из браузера файлов, адрес сохраняется здесь */
	public String coverPath = null;	

	static {
		CalraRel.classLoaded("c");
	}

	/** Создать форму */
	public TagEditorForm(MusicBrowser browser, String path) {
		
		super("Редактор");
		
		this.browser = browser;
		
		addCommand(cancelCommand);
		addCommand(saveCommand);
		addCommand(id3v1ToId3v2Command);
		addCommand(id3v2ToId3v1Command);
		addCommand(clearCommand);
		addCommand(coverCommand);
		setCommandListener(this);
		

		// чтение тегов из файла
		TagFile tag = new TagFile(path, browser);
		// The same TagFile is read twice, so the ID3v1 fields must be built before readId3v2
		// replaces title, artist and album.
		tag.readId3v1();
		
		// создание полей ID3v1
		append("ID3v1");
		append(this.id3v1TitleField = new TextField("Название: ", tag.title, 250, TextField.ANY));
		append(this.id3v1ArtistField = new TextField("Исполнитель: ", tag.artist, 250, TextField.ANY));
		append(this.id3v1AlbumField = new TextField("Альбом: ", tag.album, 250, TextField.ANY));
	
		tag.readId3v2();
		
		// создание полей ID3v2
		append("ID3v2");
		append(this.id3v2TitleField = new TextField("Название: ", tag.title, 250, TextField.ANY));
		append(this.id3v2ArtistField = new TextField("Исполнитель: ", tag.artist, 250, TextField.ANY));
		append(this.id3v2AlbumField = new TextField("Альбом: ", tag.album, 250, TextField.ANY));
		
		// опция записи имени  файла в поле "Название"
		append(useFileNameGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[] {"название из имени"}, null));
		// Each option group has one entry and always starts unchecked.
		useFileNameGroup.setSelectedFlags(new boolean[] {false});
		// опция записи имени папки в поле "Исполнитель"
		append(useFolderArtistGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[] {"исполнитель из папки"}, null));
		useFolderArtistGroup.setSelectedFlags(new boolean[] {false});
		// опция записи имени папки в поле "Альбом"
		append(useFolderAlbumGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[] {"альбом из папки"}, null));
		useFolderAlbumGroup.setSelectedFlags(new boolean[] {false});
		

		browser.getDisplay().setCurrent(this);
	}

	/** Обработка команд */
	public final void commandAction(Command c, Displayable d) {
		if (CalraRel.previewCommandAction(this, c, d)) return;
		
		if (c == cancelCommand) {
			browser.getDisplay().setCurrent(browser);
		} else if (c == id3v1ToId3v2Command) {
			this.id3v2TitleField.setString(this.id3v1TitleField.getString());
			this.id3v2ArtistField.setString(this.id3v1ArtistField.getString());
			this.id3v2AlbumField.setString(this.id3v1AlbumField.getString());
		} else if (c == id3v2ToId3v1Command) {
			this.id3v1TitleField.setString(this.id3v2TitleField.getString());
			this.id3v1ArtistField.setString(this.id3v2ArtistField.getString());
			this.id3v1AlbumField.setString(this.id3v2AlbumField.getString());
		} else if (c == clearCommand) {
			this.id3v1TitleField.setString("");
			this.id3v1ArtistField.setString("");
			this.id3v1AlbumField.setString("");
			this.id3v2TitleField.setString("");
			this.id3v2ArtistField.setString("");
			this.id3v2AlbumField.setString("");
		} else if (c == saveCommand) {
			// Passes the whole form, so the tagging code can read its public fields and options.
			browser.startTagging(this);
		} else if (c == coverCommand) {
			// The file browser shows itself and later returns through setCoverPath.
			new FileBrowser(browser.getDisplay(), this);
		}
	}

	/** Установка адреса выбранного обложечного файла */
	public final void setCoverPath(String path) {
		// A null path means the file selection was cancelled; the form is shown again in both
		// cases.
		this.browser.getDisplay().setCurrent(this);
		this.coverPath = path;
		
	}
	
	
	static public void staticClinitSuperClone() {
		CalraRel.classLoaded("c");
	}

	static public void staticSuperCleaningRoutine() {
	}
}
