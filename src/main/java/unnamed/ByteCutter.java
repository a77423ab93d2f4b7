package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

import calrarel.CalraRel;

/**
 * Copies a byte range of an MP3 file into a new "_cut.mp3" file
 * on a background thread.
 */
public final class ByteCutter implements Runnable {
 
    /**
     * Thread that runs the cut
     */
    public Thread thread;
    
    /**
     * Set when the cut is cancelled
     */
    public volatile boolean cancelled = false;
    
    /**
     * Mode of the ByteCutter
     * 3 = copy the byte range only; any other mode also copies
     * the first 4 bytes of the source file first
     */
    public byte mode;
    /**
     * Path of the source file
     */
    public String sourcePath;
    
    /** 
     * Path of the output file 
     */
    public String outputPath;
    
    /**
     * Number of bytes to copy, counted from startOffset
     */
    public int endOffset;
    
    /**
     * Offset in the source file where copying starts
     */
    public int startOffset;
    
    /** Chunk size */
    public int chunkSize;
    
    /**
     * List entry updated when the cut finishes.
     */
    public String outputName;

    static {
        CalraRel.classLoaded("t");
    }
    
    /** 
     *Start a ByteCutter thread 
     */
    public final void start(String name, int startOffset, int endOffset, int chunkSize, byte mode)
    {
        this.sourcePath = name;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.chunkSize = chunkSize;
        this.mode = mode;
        thread = new Thread(this, "Cut");
        thread.start();
    }
    
    /** 
     * Cancel byteCutter thread 
     */
    public final void cancel()
    {
        cancelled = true;
    }
    
    public final void run()
    {
        // Make new Path
        this.outputPath = sourcePath.substring(0, sourcePath.length() - 4) + "_cut.mp3";
        int offset = 0;    
        long tagLength = 0;    //length of an id3v2 tag if it exists
        int total = 0;
        FileConnection fc = null;
        FileConnection output = null;
        InputStream is = null;
        OutputStream os = null;
        //check for tags and get position where file starts
        boolean id3v1tag = Mp3TagEditor.hasId3v1Tag(sourcePath);
        boolean id3v2tag = Mp3TagEditor.hasId3v2Tag(sourcePath);
        if(id3v2tag)
        {
            tagLength = Mp3TagEditor.getTagLength(sourcePath);
            // After this, startOffset is an absolute file position; e.g. a 1000-byte tag and
            // startOffset 50 start copying at byte 1050.
            this.startOffset += tagLength;    //start where the tag ends
        }
        try  {                        
            //open the file
            fc = (FileConnection)Connector.open("file://"+sourcePath,Connector.READ);
            //create the output file
            output = (FileConnection) Connector.open("file://" + outputPath, Connector.READ_WRITE);
            if (output.exists()) {
                // An existing output file is replaced rather than appended to.
                output.delete();
            }
            output.create();
            os = output.openOutputStream();         
            //if the ID3v2 tag exists, copy it to the new file
            if (id3v2tag && !cancelled)
            {
                byte[] tagArray = new byte[(int)tagLength];
                is = fc.openInputStream();
                // A single read may return fewer bytes than tagLength; the unfilled remainder is
                // still written as zeros.
                is.read(tagArray);
                os.write(tagArray);
                is.close();
                tagArray = null;
            }

            // Should we change headers?
            if (this.mode != 3)
            {
                // Read the 4 bytes after any ID3v2 tag, assume they're a proper header.
                is = fc.openInputStream();
                is.skip(tagLength);
                byte[] header = new byte[4];
                is.read(header);
                os.write(header);
                is.close();

                // Increment startOffset, first 4 bytes are 4 bytes "too far".
                this.startOffset += 4;
            }
                        
            //if the ID3v1 tag exists, leave out its 128 bytes
            if(id3v1tag)
            {
                // endOffset is a byte count, so the ID3v1 trailer is taken off the count rather
                // than the position.
                this.endOffset -= 128;
            }
            offset = startOffset;
            int read = 0;
            byte[] array = new byte[chunkSize];
            //copy the range from startOffset, endOffset bytes long
            do
            {
                //max array size is chunkSize
                if (offset + chunkSize > (startOffset + endOffset))
                    array = new byte[Math.abs((startOffset + endOffset) - offset)];    
                is = fc.openInputStream();
                // Each chunk reopens the stream and skips from the file start, so every pass reads
                // again from byte 0 up to offset.
                is.skip(offset);
                // The end of the source ends the copy, also when the range runs past it.
                read = Math.max(is.read(array), 0);
                os.write(array, 0, read);
                total += read;
                CalraRel.out.println("Total = " + Long.toString(total));
                offset += read;
                is.close();    
                MP3Tools.progressScreen.message = "Копирование файла";
                MP3Tools.progressScreen.setProgress(total);
            } while(total != endOffset && !cancelled && read > 0);

            //copy the original file's ID3v1 tag to the new file
            if(id3v1tag && !cancelled)
            {
                is = fc.openInputStream();
                long filePointer = fc.fileSize();
                byte[] id3 = new byte[128];
                // The trailer is re-read from the source's last 128 bytes and appended after the
                // copied range.
                is.skip(filePointer - 128);
                is.read(id3);
                is.close();
                os.write(id3);
                id3 = null;
            }    
            //clean clean and more cleanup 
            array = null;
            // is was assigned by the copy loop, which runs at least once, so it is not null here.
            is.close();
            fc.close();
            os.close();
            output.close();
            System.gc();

            if (cancelled)
            {
                // Cancelled? Delete the file.
                FileEntry newFile = new FileEntry(this.outputPath);
                // The file is closed first so the partial output can be deleted after a cancel.
                newFile.delete();
            }
            else
            {
                // Made it, so mark it has done.
                MP3Tools.editListItem(outputName, 1);
            }

            // Returns to the file list on both success and cancel, but not after an IOException.
            MP3Tools.display.setCurrent(MP3Tools.fileList);
        }    
        catch(IOException e)
        {
            // The alert is shown over the progress screen, so the user stays there after a
            // failure.
            MP3Tools.showAlert("Ошибка", "" + e, AlertType.INFO, MP3Tools.progressScreen);
            CalraRel.out.println("" + e);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("t");
    }

    public static void staticSuperCleaningRoutine() {}
    
}
