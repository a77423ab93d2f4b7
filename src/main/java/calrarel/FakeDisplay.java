package calrarel;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A program's display: the host's Display of the suite's MIDlet.
 */
public class FakeDisplay {
    private Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(FakeMIDlet program) {
        return new FakeDisplay(Display.getDisplay(CalraRel.midlet));
    }

    public void setCurrent(Displayable next) {
        display.setCurrent(next);
    }

    /**
     * The host queues setCurrent(Displayable) but shows an alert at once; the alert goes through
     * the same queue, so a screen set before it does not cover it.
     */
    public void setCurrent(final Alert alert, final Displayable next) {
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(alert, next);
            }
        });
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }
}
