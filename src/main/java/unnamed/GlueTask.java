/*
 * Joins MP3 files end to end into one output file on a background thread, copying only each file's
 * audio: its ID3v2 tag at the start and its 128-byte ID3v1 tag at the end are left out. start
 * copies the list of paths and launches the thread; run creates the output afresh, works out each
 * input's byte range, copies that range in chunks, and updates the shared progress screen. cancel
 * sets a volatile flag that the copy loop checks after every chunk and again after every file.
 * When the run is cancelled, the partial output is deleted; in both cases the file list is shown
 * again.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

import calrarel.CalraRel;

/**
 * Glue and copy multiple files into one single file
 */
public final class GlueTask implements Runnable
{
    public Thread thread;    
   public String outputPath;
    
    /**
     * The Array of the files 
     */
    public String[] inputPaths = null;
    
    /**
     * Chunk size
     */
    public int chunkSize;

    static {
        CalraRel.classLoaded("v");
    }
    
    /**
     * Starts gluing the files on a new thread
     */
    public final void start(String outputPath, String[] names, int chunkSize)
    {
        this.outputPath = outputPath;
        this.chunkSize = chunkSize;
        // The names go into a new array, so later changes to the caller's array do not change the
        // paths being glued.
        inputPaths = new String[names.length];
        for (int i = 0; i < names.length; i++)
        {
            inputPaths[i] = names[i];
        }
        thread = new Thread(this, "Glue");
        thread.start();
    }
    
    public final void cancel()
    {
        cancelled = true;
    }
    /**
     * volatile so the glue thread sees a cancel made from another thread without extra locking.
     */
    public volatile boolean cancelled = false;
    
    public final void run()
    {
        String path;
        FileConnection output = null;
        InputStream is = null;
        FileConnection fc = null;
        OutputStream os = null;
        try
        {
            output = (FileConnection) Connector.open("file://" + outputPath, Connector.READ_WRITE);
            // Deleting an existing file before create means the glued result never carries bytes
            // from an earlier output.
            if (output.exists()) {
                output.delete();
            }
            output.create();
            os = output.openOutputStream();
            byte[] array = null;
            for (int i = 0; i < inputPaths.length; i++) {
                MP3Tools.progressScreen.message  = "Копирование " + (i + 1) + "-го файла";
                path = inputPaths[i];
                int tagLength = 0;
                int total = 0;
                //check for tags and get position where file starts
                boolean id3v1tag = Mp3TagEditor.hasId3v1Tag(path);
                boolean id3v2tag = Mp3TagEditor.hasId3v2Tag(path);
                if (id3v2tag)
                {
                    tagLength = Mp3TagEditor.getTagLength(path);
                }
                fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
                //number of bytes to copy, starting with the file's size
                int endOffset = (int) fc.fileSize();
                int startOffset = 0;
                if (id3v2tag)
                {
                    startOffset = tagLength; //skip tag
                    endOffset -= tagLength;
                }
                //if the ID3v1 tag exists, leave out its 128 bytes
                if (id3v1tag)
                {
                    endOffset -= 128;
                }
                int offset = startOffset;
                // The buffer is made full size again for each file, because the last chunk of the
                // previous file may have shrunk it.
                array = new byte[this.chunkSize];
                //copy the file from startOffset, endOffset bytes long
                do
                {
                    //max array size is chunkSize
                    if ((offset + this.chunkSize) > (startOffset + endOffset)) {
                        array = new byte[Math.abs((startOffset + endOffset) - offset)];
                    }
                    is = fc.openInputStream();
                    is.skip(offset);
                    int read = is.read(array);
                    os.write(array, 0, read);
                    total += read;
                    CalraRel.out.println("Total = " + Long.toString(total));
                    offset += read;
                    is.close();
                    // The maximum is reset for each file, so the bar shows progress through the
                    // current input rather than through the whole job.
                    MP3Tools.progressScreen.maxProgress = endOffset;
                    MP3Tools.progressScreen.setProgress(total);
                } while ((total != endOffset) && !cancelled);
                fc.close();

                // Leaves the loop so no further files are copied after a cancel.
                if (this.cancelled)
                {
                    break;
                }
            }
            array = null;
            is.close();
            os.close();
            output.close();
            System.gc();

            if (cancelled)
            {
                // Cancelled? Delete the file.
                FileEntry newFile = new FileEntry(this.outputPath);
                newFile.delete();
            }
            else
            {
                // Made it, so mark it has done.
                MP3Tools.editListItem("glue.mp3", 1);
            }

            MP3Tools.display.setCurrent(MP3Tools.fileList);
        }
        catch(Exception e)
        {
            // Any failure closes and deletes the partial output and reports over the file list.
            CalraRel.out.println("" + e);
            // Some of these may still be null if the failure came early; any error while closing
            // is ignored so that the delete and the alert still run.
            try {
                os.close();
                output.close();
                fc.close();
            } catch (Exception e2) {
            }
            new FileEntry(this.outputPath).delete();
            MP3Tools.showAlert("Ошибка", "" + e, AlertType.INFO, MP3Tools.fileList);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("v");
    }

    public static void staticSuperCleaningRoutine() {}
}
