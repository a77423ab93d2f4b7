/*
 * Checks the rules MP3 Tools rests on while it runs. FrameCutter cuts by each frame's own length
 * and time, Mp3Header finds the first frame after an ID3v2 tag, and FileEntry lists roots and
 * renames in place.
 */
package unnamed;

import static calrarel.Host.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that MP3 Tools' cutting, properties and file menu rest on, with MP3 Tools running. */
public class Mp3RulesTest {
    @BeforeClass
    public static void mp3Tools() {
        start();
        select("MP3 Tools");
        waitForTitle("MP3 Tools");
        // FrameCutter reports its progress to MP3Tools.progressScreen, so the cuts need one set.
        MP3Tools.progressScreen = new ProgressScreen(1000);
    }

    @AfterClass
    public static void exit() {
        command(MP3Tools.fileList, "Выход");
        waitForTitle("CalraRel");
    }

    /**
     * Cancelling before start makes run skip every frame and then delete its output, so the helper
     * returns null; otherwise join waits for the finished file.
     */
    private static byte[] cut(String path, int fromMs, int toMs, boolean cancel) throws Exception {
        FrameCutter cutter = new FrameCutter();
        if (cancel) {
            cutter.cancel();
        }
        cutter.start(path, fromMs, toMs, 300);
        cutter.thread.join();
        String output = path.replace(".mp3", "_cut.mp3");
        return file(output).exists() ? read(output) : null;
    }

    @Test
    public void frameCutterWalksEachFrameByItsOwnLengthAndTime() throws Exception {
        // Five 128 kbit/s frames (417 bytes, 26.1 ms), then five 64 kbit/s frames (208 bytes).
        byte[] slow = frames(5);
        // Bitrate index 5 instead of 9 makes each frame 64 kbit/s: 144 * 64000 / 44100 = 208
        // bytes, still 26.122 ms.
        for (int i = 0; i < slow.length; i += 417) {
            slow[i + 2] = 0x50;
        }
        byte[] vbr = new byte[5 * 417 + 5 * 208];
        System.arraycopy(frames(5), 0, vbr, 0, 5 * 417);
        for (int i = 0; i < 5; i++) {
            System.arraycopy(slow, i * 417, vbr, 5 * 417 + i * 208, 208);
        }
        write("/c/rules/vbr.mp3", vbr);
        // Frames 5, 6 and 7 start at 130.6, 156.7 and 182.9 ms.
        assertArrayEquals(Arrays.copyOfRange(vbr, 5 * 417, 5 * 417 + 3 * 208), cut("/c/rules/vbr.mp3", 130, 200, false));
        // All ten frames end by 261 ms, so none reaches fromMs and the output exists but is empty.
        assertEquals(0, cut("/c/rules/vbr.mp3", 5000, 6000, false).length);
        assertNull(cut("/c/rules/vbr.mp3", 0, 200, true));
    }

    @Test
    public void headerIsTheFirstFrameAfterTheTag() throws IOException {
        // The scan fails at offsets 0 to 2 and takes FF F3 80 40 at offset 3: version bits 10,
        // layer bits 01, bitrate index 8 and mode 01.
        write("/c/rules/mpeg2.mp3", id3v2("T", "A", "B"), new byte[] {1, 2, 3, (byte) 0xFF, (byte) 0xF3, (byte) 0x80, 0x40}, new byte[200]);
        Mp3Header header = new Mp3Header();
        header.read("/c/rules/mpeg2.mp3");
        assertEquals(64, header.bitrate);
        assertEquals(Arrays.asList("2", "Layer III", "Joint stereo"),
            Arrays.asList(header.getMpegVersion(), header.getMpegSubVersion(), header.getStereoMode()));

        // A missing file leaves the fields as made: version 1 and layer 0 both map to empty text.
        header = new Mp3Header();
        header.read("/c/rules/missing.mp3");
        assertEquals(0, header.bitrate);
        assertEquals("", header.getMpegVersion() + header.getMpegSubVersion() + header.getStereoMode());
    }

    @Test
    public void fileEntryListsRootsAndRenamesInItsFolder() throws IOException {
        assertTrue(Arrays.asList(FileEntry.listRoots()).containsAll(Arrays.asList("/a/", "/c/", "/e/")));
        write("/c/rules/one.mp3", frames(1));
        assertTrue(new FileEntry("/c/rules/one.mp3").rename("/c/rules/three.mp3"));
        assertEquals(417, new FileEntry("/c/rules/three.mp3").length());
        assertFalse(new FileEntry("/c/rules/one.mp3").delete());
    }
}
