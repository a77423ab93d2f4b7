package calrarel;

/**
 * A program of the suite. CalraRel creates it when it is chosen and hands it the host's start,
 * pause and destroy; notifyDestroyed returns to the chooser instead of ending the suite.
 */
public abstract class FakeMIDlet {

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    public final void notifyDestroyed() {
        CalraRel.programDestroyed();
    }

    public final void notifyPaused() {
        CalraRel.midlet.notifyPaused();
    }

    /** A property of the suite's JAD or manifest, such as "MIDlet-Version". */
    public final String getAppProperty(String key) {
        return CalraRel.midlet.getAppProperty(key);
    }
}
