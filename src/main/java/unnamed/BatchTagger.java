/*
 * Runs MusicBrowser.applyTags for one TagEditorForm on its own thread once started, so the work
 * leaves the caller's thread.
 */
package unnamed;

import calrarel.CalraRel;

public final class BatchTagger extends Thread {

    private MusicBrowser owner;
    private TagEditorForm item;

    static {
        CalraRel.classLoaded("i");
    }

    public BatchTagger(MusicBrowser owner, TagEditorForm item) {
        this.owner=owner;
        this.item=item;
    }

    public final void run() {
        owner.applyTags(item);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("i");
    }

    public static void staticSuperCleaningRoutine() { }
}
