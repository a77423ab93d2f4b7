/*
 * Application entry point that restores the saved search fields into MusicBrowser's static state,
 * creates the browser and manages its life cycle. startApp shows the browser, or the screen saved
 * by pauseApp. destroyApp writes the same five values back in the same order and stops playback
 * and the timer, and exit runs destroyApp before notifyDestroyed.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class TagTools extends FakeMIDlet {

	public static String appVersion;

	private FakeDisplay display;
	
	/** Экран, активный в момент приостановки */
	private Displayable pausedScreen;
	
	/** Браузер музыки - основное активное окно приложения */
	private MusicBrowser browser;

	static {
		CalraRel.classLoaded("TagTools");
		appVersion = "";
	}

	public TagTools() {
		// получить версию приложения
		appVersion = getAppProperty("MIDlet-Version");

		display = FakeDisplay.getDisplay(this);

		// чтение настроек приложения
		SettingsStore settings = new SettingsStore("setting");
		// Slots are read by position: 0 name, 1 title, 2 artist, 3 album, 4 the "search in
		// results" flag stored as "1" or "0". Any exception is swallowed, and values already
		// copied stay. With only three strings, name, title and artist are set, then s[3] throws,
		// which leaves album and the flag as they were.
		try {
			String s[] = settings.loadStrings();
			MusicBrowser.searchName = s[0];
			MusicBrowser.searchTitle = s[1];
			MusicBrowser.searchArtist = s[2];
			MusicBrowser.searchAlbum = s[3];
			MusicBrowser.searchCurrentList[0] = s[4].equals("1");
		} catch (Exception e) {
		}

		// создание окна браузера музыки
		browser = new MusicBrowser(this);
	}

	/** Запуск приложения */
	public void startApp() {
		if (this.pausedScreen == null) {
			this.display.setCurrent(browser);
		} else {
			this.display.setCurrent(pausedScreen);
		}
	}

	/** Приостановка приложения */
	public void pauseApp() {
		this.pausedScreen = this.display.getCurrent();
	}

	/** Остановка приложения */
	public void destroyApp(boolean unconditional) {
		// запись настроек приложения
		SettingsStore settings = new SettingsStore("setting");
		settings.saveStrings(new String[] {
				MusicBrowser.searchName,
				MusicBrowser.searchTitle,
				MusicBrowser.searchArtist,
				MusicBrowser.searchAlbum,
				(MusicBrowser.searchCurrentList[0] ? "1" : "0"),
		});

		// остановка проигрывания файла
		browser.stopPlayer();
		// освобождение ресурсов
		browser.stopTimer();
		// Clearing the saved screen makes a later startApp show the browser instead of a screen
		// left over from before.
		this.pausedScreen = null;
		this.display.setCurrent(null);
	}

	/** Сворачивание приложения */
	public final void hideOnSonyEricsson() {
		String platform = System.getProperty("microedition.platform");
		if (platform.toUpperCase().indexOf("SONYERICSSON") != -1) {
			pauseApp();
			notifyPaused();
			this.display.setCurrent(null);
		}		
	}

	/** Выход из приложения */
	public final void exit() {
		destroyApp(false);
		notifyDestroyed();	
	}

	/** Получить дисплей приложения */
	public final FakeDisplay getDisplay() {
		return display;
	}
	

	static public void staticClinitSuperClone() {
		CalraRel.classLoaded("TagTools");
		appVersion = "";
	}

	static public void staticSuperCleaningRoutine() {
		appVersion = null;
	}
}
