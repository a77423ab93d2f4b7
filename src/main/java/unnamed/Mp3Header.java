package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import calrarel.CalraRel;

/**
 * An MPEG audio frame header. read finds the first one of a file, after any ID3v2 tag; parse
 * reads one from four bytes, so FrameCutter can walk a file frame by frame. Until a header is
 * read, bitrate is 0 and the text getters give "".
 */
public final class Mp3Header {
    /** kbit/s by bitrate index: MPEG 1 layers I, II, III, then MPEG 2 and 2.5 layer I, II and III. */
    private static final int[][] BITRATES = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /** MPEG 1 sample rates; MPEG 2 halves them and MPEG 2.5 quarters them. */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
    /** By the header's version bits and layer bits; index 1 and 0 are reserved. */
    private static final String[] VERSIONS = {"2.5", "", "2", "1"};
    private static final String[] LAYERS = {"", "Layer III", "Layer II", "Layer I"};
    private static final String[] MODES = {"Stereo", "Joint stereo", "Dual channel", "Mono"};

    /** kbit/s */
    public int bitrate;
    private int version = 1;
    private int layer;
    private int mode;
    private int sampleRate;
    private int padding;

    static {
        CalraRel.classLoaded("w");
    }

    /**
     * Reads the first frame header that follows the ID3v2 tag within the next 8 KB. Nothing is
     * thrown: a missing file or header leaves the fields as they were.
     */
    public void read(String path) {
        try {
            int skip = Mp3TagEditor.hasId3v2Tag(path) ? Mp3TagEditor.getTagLength(path) : 0;
            FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
            InputStream is = fc.openInputStream();
            is.skip(skip);
            byte[] buffer = new byte[8192];
            int length = 0;
            int read;
            while (length < buffer.length && (read = is.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
            is.close();
            fc.close();
            int i = 0;
            while (i + 4 <= length && !parse(buffer, i)) {
                i++;
            }
        } catch (Exception e) {
            CalraRel.out.println("" + e);
        }
    }

    /**
     * Takes the four bytes at offset as a header; false, with the fields unchanged, when they do
     * not start with the frame sync or hold a reserved value.
     */
    public boolean parse(byte[] b, int offset) {
        int h = (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | b[offset + 3] & 0xFF;
        int v = h >> 19 & 3;
        int l = h >> 17 & 3;
        int index = h >> 12 & 15;
        int rate = h >> 10 & 3;
        if ((h & 0xFFE00000) != 0xFFE00000 || v == 1 || l == 0 || index == 0 || index == 15 || rate == 3) {
            return false;
        }
        version = v;
        layer = l;
        bitrate = BITRATES[v == 3 ? 3 - l : (l == 3 ? 3 : 4)][index];
        sampleRate = SAMPLE_RATES[rate] >> (v == 3 ? 0 : (v == 2 ? 1 : 2));
        padding = h >> 9 & 1;
        mode = h >> 6 & 3;
        return true;
    }

    private int samplesPerFrame() {
        if (layer == 3) {
            return 384;
        }
        return layer == 2 || version == 3 ? 1152 : 576;
    }

    /** Bytes in the frame, header included. */
    public int frameLength() {
        if (layer == 3) {
            return (12 * bitrate * 1000 / sampleRate + padding) * 4;
        }
        return samplesPerFrame() / 8 * bitrate * 1000 / sampleRate + padding;
    }

    /** Playing time of the frame in microseconds. */
    public long frameMicros() {
        return samplesPerFrame() * 1000000L / sampleRate;
    }

    public String getMpegVersion() {
        return VERSIONS[version];
    }

    public String getMpegSubVersion() {
        return LAYERS[layer];
    }

    public String getStereoMode() {
        return layer == 0 ? "" : MODES[mode];
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("w");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
