/*
 * Drives the launcher through MicroEmulator. A chosen program gets the host's pause and resume.
 * After it exits, its static fields are expected to be cleared by ClassManager and set again on
 * its next start.
 */
package calrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import unnamed.MP3Tools;

public class LauncherTest {
    @BeforeClass
    public static void host() {
        Host.start();
    }

    @Test
    public void programPausesResumesExitsCleanAndStartsFresh() throws MIDletStateChangeException {
        Host.select("MP3 Tools");
        Host.waitForTitle("MP3 Tools");
        Host.select("/c/");
        Host.waitForTitle("/c/");

        MIDletAccess host = MIDletBridge.getMIDletAccess(CalraRel.midlet);
        // The host's pause and resume reach the program only through CalraRel's forwarding, so
        // after startApp the file list is expected to show again.
        host.pauseApp();
        Host.command(MP3Tools.fileList, "Информация");
        Host.waitForTitle("Информация");
        host.startApp();
        Host.waitForTitle("/c/");

        Host.command("Выход");
        Host.waitForTitle("CalraRel");
        // Exit runs programDestroyed, which cleans each recorded class, so these statics read null
        // until the next start.
        assertNull(MP3Tools.fileList);
        assertNull(MP3Tools.encodingFlags);

        Host.select("MP3 Tools");
        Host.waitForTitle("MP3 Tools");
        assertEquals(1, MP3Tools.encodingFlags[1]);
        Host.command("Выход");
        Host.waitForTitle("CalraRel");
    }
}
