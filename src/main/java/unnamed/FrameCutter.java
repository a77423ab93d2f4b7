package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

import calrarel.CalraRel;

/**
 * Frame-aware twin of ByteCutter: on a background thread it writes a "_cut.mp3" file beside the
 * source with the whole MPEG frames whose start time lies from fromMs up to (not including) toMs.
 * The file is walked frame by frame, each header giving its frame's length and duration, so VBR
 * files cut right. The ID3v2 tag and the ID3v1 tail are kept as ByteCutter keeps them.
 */
public final class FrameCutter implements Runnable {

    public Thread thread;

    /**
     * Checked before each frame
     */
    public boolean cancelled = false;

    public String sourcePath;

    /**
     * List entry added when the cut finishes: the output's name without its folder.
     */
    public String outputName;

    public int fromMs;

    public int toMs;

    /**
     * Frames are written in pieces of at least this many bytes
     */
    public int chunkSize;

    static {
        CalraRel.classLoaded("s");
    }

    public final void start(String path, int fromMs, int toMs, int chunkSize) {
        this.sourcePath = path;
        this.fromMs = fromMs;
        this.toMs = toMs;
        this.chunkSize = chunkSize;
        this.outputName = path.substring(path.lastIndexOf('/') + 1, path.length() - 4) + "_cut.mp3";
        thread = new Thread(this, "Cut");
        thread.start();
    }

    public final void cancel() {
        cancelled = true;
    }

    public final void run() {
        String outputPath = sourcePath.substring(0, sourcePath.length() - 4) + "_cut.mp3";
        boolean id3v1tag = Mp3TagEditor.hasId3v1Tag(sourcePath);
        int tagLength = Mp3TagEditor.hasId3v2Tag(sourcePath) ? Mp3TagEditor.getTagLength(sourcePath) : 0;
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + sourcePath, Connector.READ);
            FileConnection output = (FileConnection) Connector.open("file://" + outputPath, Connector.READ_WRITE);
            if (output.exists()) {
                output.delete();
            }
            output.create();
            OutputStream os = output.openOutputStream();
            DataInputStream is = new DataInputStream(fc.openInputStream());
            byte[] frame = new byte[tagLength];
            is.readFully(frame);
            os.write(frame);

            // The audio ends where the ID3v1 tail begins.
            long fileSize = fc.fileSize();
            long audioEnd = fileSize - (id3v1tag ? 128 : 0);
            long position = tagLength;
            long timeUs = 0;
            Mp3Header header = new Mp3Header();
            ByteArrayOutputStream piece = new ByteArrayOutputStream();
            frame = new byte[4];
            MP3Tools.progressScreen.message = "Копирование файла";
            while (!cancelled && timeUs < toMs * 1000L && position + 4 <= audioEnd) {
                is.readFully(frame, 0, 4);
                // Whatever is not a frame header, or a frame cut short, ends the audio.
                if (!header.parse(frame, 0)) {
                    break;
                }
                int length = header.frameLength();
                if (position + length > audioEnd) {
                    break;
                }
                if (frame.length < length) {
                    byte[] larger = new byte[length];
                    System.arraycopy(frame, 0, larger, 0, 4);
                    frame = larger;
                }
                is.readFully(frame, 4, length - 4);
                if (timeUs >= fromMs * 1000L) {
                    piece.write(frame, 0, length);
                    if (piece.size() >= chunkSize) {
                        os.write(piece.toByteArray());
                        piece.reset();
                    }
                }
                position += length;
                timeUs += header.frameMicros();
                MP3Tools.progressScreen.setProgress((int) (timeUs / 1000));
            }
            os.write(piece.toByteArray());
            is.close();

            if (id3v1tag && !cancelled) {
                is = new DataInputStream(fc.openInputStream());
                is.skip(fileSize - 128);
                byte[] id3 = new byte[128];
                is.readFully(id3);
                is.close();
                os.write(id3);
            }
            fc.close();
            os.close();
            output.close();
            System.gc();

            if (cancelled) {
                new FileEntry(outputPath).delete();
            } else {
                MP3Tools.editListItem(outputName, 1);
            }
            MP3Tools.display.setCurrent(MP3Tools.fileList);
        } catch (IOException e) {
            MP3Tools.showAlert("Ошибка", "" + e, AlertType.INFO, MP3Tools.progressScreen);
            CalraRel.out.println("" + e);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("s");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
