package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

public final class FileBrowser implements CommandListener {
	private FakeDisplay display; //текущий видимый дисплей
	
	private TagEditorForm parentEditor; // родительская форма
	
	private List fileList; // список доступных директорий и файлов для выбора
	
	private Image folderIcon; // иконка каталога
	private Image fileIcon;   // иконка файла
	
	/**
	 * Paths always start and end with "/"; "/" itself means the list of file system roots.
	 */
	private String currentPath = "/"; // текущий путь

	// комманды
	private Command cancelCommand = new Command("Отмена", Command.BACK, 0);
	private Command selectCommand = new Command("Выбрать", Command.OK, 0);

	static {
		CalraRel.classLoaded("d");
	}

	/** Создание окна выбора файла */
	public FileBrowser(FakeDisplay display, TagEditorForm parentForm) {
		this.display = display;
		this.parentEditor = parentForm;

		// загрузка иконок
		try {
			this.folderIcon = CalraRel.createImage("/folder.png", "d");
			this.fileIcon = CalraRel.createImage("/art.png", "d");
		} catch (IOException e) {
		}
		
		// отображение списка для текущей директории
		refreshList();
	}

	/** Отобразить список в соответствии с текущей директорией */
	private void refreshList() {
		// Drops the old list before the new one is built, so both are not held at once.
		fileList = null;//для беспроблемной сборки мусора
		// создание списка
		this.fileList = new List(this.currentPath, List.IMPLICIT);
		this.fileList.addCommand(cancelCommand);
		this.fileList.setSelectCommand(selectCommand);
		this.fileList.setCommandListener(this);
		
		// получение списка директорий и файлов для текущей директории
		Enumeration dirs;
		if (this.currentPath.equals("/")) {
			// список корневых директорий
			try {
				dirs = FileSystemRegistry.listRoots();
			} catch (Exception e) {
				dirs = null;
			}
		} else {
			// список дочерних директорий и файлов
			FileConnection dir;
			try {
				dir = (FileConnection) Connector.open("file://" + this.currentPath, Connector.READ);
				// The true argument also lists hidden entries; any failure, including a closed or
				// missing directory, leaves the list without entries.
				dirs = dir.list("*", true);
				dir.close();
				// добавление в список возврата в предыдущую директорию
				this.fileList.append("../", this.folderIcon);
			} catch (Exception e) {
				dirs = null;
			}
		}
		
		// заполнение списка
		if (dirs != null) {
			while (dirs.hasMoreElements()) {
				// Concatenating with "" turns each element into its String form, so a null element
				// gives "null" rather than an exception.
				String item = "" + dirs.nextElement();
				if (item.endsWith("/")) {
					// directory
					item = item.substring(0, item.length() - 1);
					this.fileList.append(item.substring(item.lastIndexOf('/') + 1) + "/", this.folderIcon);
				} else {
					// file
					item = item.substring(item.lastIndexOf('/') + 1);
					String lowerName = item.toLowerCase();
					// Only image files are offered; directories are always listed.
					if (lowerName.endsWith(".bmp") || lowerName.endsWith(".png") || lowerName.endsWith(".jpg") ) {
						this.fileList.append(item, this.fileIcon);
					}
				}
			}
		}
		// отображение списка
		display.setCurrent(this.fileList);
	}

	/** Обработчик команд для окна выбора файла */
	public final void commandAction(Command c, Displayable d) {
		if (CalraRel.previewCommandAction(this, c, d)) return;
		
		if (c == cancelCommand) {
			// возврат в предыдущее окно
			this.parentEditor.setCoverPath(null);
		} else if (c == selectCommand) {
			// выбор объекта из списка
			int index = this.fileList.getSelectedIndex();
			if (index != -1) {
				// если это корректный номер в списке
				String elementPath = this.fileList.getString(index).toUpperCase();

				if (elementPath.equals("../")) {
					// переход на уровень выше
					String tmpPath = this.currentPath.substring(0, this.currentPath.length() - 1);
					int lastIndex = tmpPath.lastIndexOf('/') + 1;
					this.currentPath = tmpPath.substring(0, lastIndex);
					refreshList();
				} else if (elementPath.endsWith("/")) {
					// переход на уровень ниже
					this.currentPath += this.fileList.getString(index);
					refreshList();
				} else {
					// выбор файла
					this.parentEditor.setCoverPath(this.currentPath + this.fileList.getString(index));
				}
			}
		}
	}	
	
	static public void staticClinitSuperClone() {
		CalraRel.classLoaded("d");
	}

	static public void staticSuperCleaningRoutine() {
	}
}
