/*
 * Routes a string key to one of the program's classes and runs either that class's static
 * re-initialisation routine (reinitClass) or its static cleanup routine (cleanClass). Both methods
 * are the same if/else chain over the same 26 keys in the same order. Adding or renaming a class
 * therefore means changing both chains and that class's own classLoaded call together. Each shown
 * re-initialisation routine repeats its class's static initializer, for example by calling
 * CalraRel.classLoaded with the same key, so reinitClass replays what class loading did.
 */
package calrarel;

import unnamed.BaseCanvas;
import unnamed.BatchTagger;
import unnamed.ByteCutter;
import unnamed.CanvasTickTask;
import unnamed.CutPreview;
import unnamed.FileBrowser;
import unnamed.FileEntry;
import unnamed.FileInfoForm;
import unnamed.FileMenu;
import unnamed.FileOptionsForm;
import unnamed.FrameCutter;
import unnamed.GlueTask;
import unnamed.LibraryScanner;
import unnamed.MP3Tools;
import unnamed.Mp3Header;
import unnamed.Mp3TagEditor;
import unnamed.MusicBrowser;
import unnamed.PasteThread;
import unnamed.ProgressScreen;
import unnamed.RenameForm;
import unnamed.SearchForm;
import unnamed.SettingsStore;
import unnamed.TagEditorForm;
import unnamed.TagFile;
import unnamed.TagTools;
import unnamed.TextUtils;

/**
 * Dispatches static re-initialisation and cleanup by the key each class passes to
 * CalraRel.classLoaded, so a key here must match that class's own call exactly.
 */
public abstract class ClassManager {

	/**
	 * Runs staticClinitSuperClone of the class whose key matches. Keys are compared with
	 * case-sensitive equals, so a key with no branch, such as "tagtools", does nothing and reports
	 * nothing. A null key throws NullPointerException before any branch runs.
	 */
	public static void reinitClass(String className) {
		// The chain stops at the first match, and no key repeats, so each key reaches exactly one
		// class. Example: reinitClass("e") runs FileMenu.staticClinitSuperClone, which calls
		// CalraRel.classLoaded("e") again.
		if (className.equals("l")) PasteThread.staticClinitSuperClone();
		else if (className.equals("p")) FileOptionsForm.staticClinitSuperClone();
		else if (className.equals("i")) BatchTagger.staticClinitSuperClone();
		else if (className.equals("d")) FileBrowser.staticClinitSuperClone();
		else if (className.equals("b")) MusicBrowser.staticClinitSuperClone();
		else if (className.equals("e")) FileMenu.staticClinitSuperClone();
		else if (className.equals("f")) TextUtils.staticClinitSuperClone();
		else if (className.equals("n")) FileInfoForm.staticClinitSuperClone();
		else if (className.equals("q")) SettingsStore.staticClinitSuperClone();
		else if (className.equals("k")) BaseCanvas.staticClinitSuperClone();
		else if (className.equals("g")) TagFile.staticClinitSuperClone();
		else if (className.equals("h")) RenameForm.staticClinitSuperClone();
		else if (className.equals("a")) SearchForm.staticClinitSuperClone();
		else if (className.equals("m")) LibraryScanner.staticClinitSuperClone();
		else if (className.equals("c")) TagEditorForm.staticClinitSuperClone();
		else if (className.equals("TagTools")) TagTools.staticClinitSuperClone();
		else if (className.equals("o")) CanvasTickTask.staticClinitSuperClone();
		else if (className.equals("r")) CutPreview.staticClinitSuperClone();
		else if (className.equals("s")) FrameCutter.staticClinitSuperClone();
		else if (className.equals("t")) ByteCutter.staticClinitSuperClone();
		else if (className.equals("u")) FileEntry.staticClinitSuperClone();
		else if (className.equals("v")) GlueTask.staticClinitSuperClone();
		else if (className.equals("w")) Mp3Header.staticClinitSuperClone();
		else if (className.equals("MP3Tools")) MP3Tools.staticClinitSuperClone();
		else if (className.equals("x")) ProgressScreen.staticClinitSuperClone();
		else if (className.equals("y")) Mp3TagEditor.staticClinitSuperClone();
	}
	
	/**
	 * Mirrors reinitClass but runs staticSuperCleaningRoutine instead, with the same keys, the
	 * same first-match rule and the same silent no-op for unknown keys. Some of the shown cleanup
	 * routines are empty.
	 */
	public static void cleanClass(String className) {
		// Example: cleanClass("TagTools") runs TagTools.staticSuperCleaningRoutine, which sets
		// appVersion to null; reinitClass("TagTools") then sets it back to an empty string.
		if (className.equals("l")) PasteThread.staticSuperCleaningRoutine();
		else if (className.equals("p")) FileOptionsForm.staticSuperCleaningRoutine();
		else if (className.equals("i")) BatchTagger.staticSuperCleaningRoutine();
		else if (className.equals("d")) FileBrowser.staticSuperCleaningRoutine();
		else if (className.equals("b")) MusicBrowser.staticSuperCleaningRoutine();
		else if (className.equals("e")) FileMenu.staticSuperCleaningRoutine();
		else if (className.equals("f")) TextUtils.staticSuperCleaningRoutine();
		else if (className.equals("n")) FileInfoForm.staticSuperCleaningRoutine();
		else if (className.equals("q")) SettingsStore.staticSuperCleaningRoutine();
		else if (className.equals("k")) BaseCanvas.staticSuperCleaningRoutine();
		else if (className.equals("g")) TagFile.staticSuperCleaningRoutine();
		else if (className.equals("h")) RenameForm.staticSuperCleaningRoutine();
		else if (className.equals("a")) SearchForm.staticSuperCleaningRoutine();
		else if (className.equals("m")) LibraryScanner.staticSuperCleaningRoutine();
		else if (className.equals("c")) TagEditorForm.staticSuperCleaningRoutine();
		else if (className.equals("TagTools")) TagTools.staticSuperCleaningRoutine();
		else if (className.equals("o")) CanvasTickTask.staticSuperCleaningRoutine();
		else if (className.equals("r")) CutPreview.staticSuperCleaningRoutine();
		else if (className.equals("s")) FrameCutter.staticSuperCleaningRoutine();
		else if (className.equals("t")) ByteCutter.staticSuperCleaningRoutine();
		else if (className.equals("u")) FileEntry.staticSuperCleaningRoutine();
		else if (className.equals("v")) GlueTask.staticSuperCleaningRoutine();
		else if (className.equals("w")) Mp3Header.staticSuperCleaningRoutine();
		else if (className.equals("MP3Tools")) MP3Tools.staticSuperCleaningRoutine();
		else if (className.equals("x")) ProgressScreen.staticSuperCleaningRoutine();
		else if (className.equals("y")) Mp3TagEditor.staticSuperCleaningRoutine();
	}

}
