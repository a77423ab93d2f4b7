/*
 * Reads title, artist, album and cover art from an audio file and rewrites MP3 tags. Each instance
 * is bound to one path. readFileInfo fills size and duration. readMetaData, readId3v1 and
 * readId3v2 each clear the text fields and cover first, then fill them from the player's metadata
 * control, the last 128 bytes, or the leading ID3v2 block. writeTags builds a new file next to the
 * original with a fresh ID3v2 block, the audio and an optional ID3v1 tail, reports copy progress
 * to the DisplayProvider, then deletes the original and renames the copy, and tells whether it did.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MetaDataControl;

import calrarel.CalraRel;

/**
 * This class reads metadata from supported file
 */
public final class TagFile {

    public static String fileUrlPrefix="file://";
    private DisplayProvider listener=null;

    /**
     * In whole seconds; 0 when unknown or not yet read.
     */
    public long durationSeconds=0;
    public long fileSize=0;

    public String title;
    public String artist;
    public String album;
    public byte[] coverImage;
    public String coverName;
    private String filePath;

    /**
     * Detect platform on class loading
     */
    static {
        CalraRel.classLoaded("g");
        try {
            String platform=System.getProperty("microedition.platform").toUpperCase();
            if (platform.indexOf("SONYERICSSON")!=-1)
                fileUrlPrefix="file://";
            else
                fileUrlPrefix="file:/";
        } catch (Exception e) {
            // no microedition.platform
        }
    }

    /**
     * Extract file name from file path:
     * c:/folder/file.txt -> "file.txt"
     */
    public static String getFileName(String fullName, boolean withExt) {
        // Example: "c:/music/song.mp3" with withExt false gives "song"; without a slash the whole
        // string is used, and without a dot nothing is cut.
        String temp=fullName.substring(fullName.lastIndexOf('/') + 1);
        int i=temp.lastIndexOf('.');
        if (!withExt && i != -1) temp=temp.substring(0, i);
        return temp;
    }

    /**
     * Extract parent folder from file fullName:
     * c:/folder/file.txt -> "folder"
     */

    public static String getParentName(String fullName) {
        // Cuts at the last slash, then takes the segment after the previous one:
        // "c:/folder/file.txt" becomes "c:/folder", then "folder".
        int i=fullName.lastIndexOf('/');
        if (i != -1) fullName=fullName.substring(0,i);
        String temp=fullName.substring(fullName.lastIndexOf('/') + 1);
        return temp;
    }

    /**
     * Extract parent folder fullName from file fullName:
     * c:/folder/file.txt -> "c:/folder/"
     */
    public static String getParentDir(String str) {
        // Keeps the trailing slash; a path without any slash gives "".
        return str.substring(0, str.lastIndexOf('/') + 1);
    }

    /**
     * Helper function to fix russian letters in metadata
     */
    private static String decodeCp1251(String str) {
        // Takes each char as one byte via the platform default encoding, then maps Windows-1251
        // codes: 0xA8 to Ё, 0xB8 to ё, and 0xC0–0xFF to А–я (0xC1 becomes 'Б'); all other bytes
        // pass through unchanged.
        String result="";
        if (str==null || str.equals("")) return result;
        byte[] temp=str.getBytes();
        for (int i=0; i<temp.length; i++) {
            char ch;
            // Java bytes are signed, so adding 256 brings the value into 0–255.
            int code = temp[i]; if (code<0) code+=256;
            if (code==0xa8) ch=0x0401;
            else if (code==0xB8) ch=0x0451;
            else if (code>=0xc0 && code<=0xff) ch=(char)(code+0x0410-0x00c0);
            else ch=(char)code;
            result=result+String.valueOf(ch);
        }
        return result;
    }

    /**
     * Encode unicode string to (ansi)cp1251 chars
     */
    public static String encodeCp1251(String str) {
        // Inverse of decodeCp1251: Ё becomes 0xA8, ё becomes 0xB8, and А–я become 0xC0–0xFF, so
        // 'Я' (0x042F) gives 0xDF; other chars pass through.
        String result="";
        if (str==null || str.equals("")) return result;
        char[] temp=str.toCharArray();
        for (int i=0;i<temp.length;i++) {
            char ch=temp[i];
            if (ch==0x0401) ch=(char)0xa8;
            else if (ch==0x0451) ch=(char)0xb8;
            else if (ch>=0x0410 && ch<=0x044f) ch=(char)(ch-0x0410+0x00c0);
            result+=String.valueOf(ch);
        }
        return result;
    }


    /**
     * Helper function to convert little-endian UTF-16 bytes to unicode
     */
    private static String readUtf16(byte[] data, int offset) {
        // Builds each char from a little-endian pair, low byte at the even position after offset
        // and high byte after it. The count (length-3)/2 matches the offset 3 used by readId3v2,
        // so a 9-byte frame gives 3 chars from bytes 3–8.
        char[] temp=new char[(data.length-3)/2];
        for(int i=0; i<temp.length; i++) {
            int high=data[2*i+1+offset];
            int low=data[2*i+offset]&0xff;
            temp[i]=(char)((high<<8)+low);
        }
        return String.valueOf(temp);
    }

    /**
     * Constructor
     */
    public TagFile(String fileName, DisplayProvider listener) {
        // The path is stored without a URL scheme, and the tag fields start empty.
        this.filePath=fileName;
        this.listener=listener;
        resetTags();
    }

    /**
     * Reset object properties
     */
    private void resetTags() {
        title="";
        artist="";
        album="";
        coverImage=null;
        coverName="";
    }

    /**
     * Convert null to "" string
     */
    private static String nullToEmpty(String str) {
        if (str!=null) return str; else return "";
    }

    
    /**
     * Read file stat
     */
    public void readFileInfo() {
        // Both fields are reset first, so a failing step leaves 0.
        fileSize=0;
        durationSeconds=0;
        // file size via FileConnection
        try {
            FileConnection fc=(FileConnection) Connector.open("file://"+filePath, Connector.READ);
            fileSize=fc.fileSize();
            fc.close();
        } catch (IOException e) {
            // ignore
        }
        // duration via JSR135
        try {
            // The player must be realized and prefetched before getDuration reports a value, given
            // in microseconds, or -1 when unknown.
            Player p=Manager.createPlayer(fileUrlPrefix+filePath);
            p.realize();
            p.prefetch();
            durationSeconds=p.getDuration();
            // Example: 215000000 microseconds becomes 215 seconds.
            if (durationSeconds==-1) durationSeconds=0; else durationSeconds=durationSeconds/1000000;
            p.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Read audio metadata info from file via JSR-135
     */
    public void readMetaData() {
        // Any exception leaves the fields empty, as resetTags set them.
        resetTags();
        try {
            Player p=Manager.createPlayer(fileUrlPrefix+filePath);
            p.realize();
            p.prefetch();
            // The control may be absent (null); the "author" key supplies the artist.
            MetaDataControl md=(MetaDataControl) p.getControl("MetaDataControl");
            if (md!=null) {
                this.title=nullToEmpty(md.getKeyValue("title"));
                this.artist=nullToEmpty(md.getKeyValue("author"));
                this.album=nullToEmpty(md.getKeyValue("album"));
            }

            p.close();
        } catch (Exception e) {
	        // ignore
        }
    }

    /**
     * Read file stat info from Mp3 file ID3v1 tags
     */
    public void readId3v1() {
        // The extension check ignores case; for other files the fields stay cleared.
        resetTags();
        if (!filePath.toLowerCase().endsWith(".mp3")) return;
        try {
            FileConnection fc=(FileConnection) Connector.open("file://"+filePath, Connector.READ);
            fileSize=fc.fileSize();
            byte[] data=null;
            try {
                InputStream in=fc.openInputStream();
                // The ID3v1 block is the last 128 bytes: "TAG", then 30-byte title, artist and
                // album fields at offsets 3, 33 and 63.
                data=new byte[128]; in.skip(fileSize - 128);
                in.read(data);
                in.close();
            } catch (Exception e) {
                data=null;
            }
            fc.close();
            if ((data!=null)&&(new String(data,0,3).equals("TAG"))) {
		String temp=new String(data, 3, 30).trim(); this.title=decodeCp1251(temp);
		temp=new String(data, 33, 30).trim(); this.artist=decodeCp1251(temp);
		temp=new String(data, 63, 30).trim(); this.album=decodeCp1251(temp);
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Read tags and cover from Mp3 file ID3v2 tags
     */
    public void readId3v2() {
        resetTags();
        if (!filePath.toLowerCase().endsWith(".mp3")) return;
        try {
            FileConnection fc=(FileConnection) Connector.open("file://"+filePath, Connector.READ);
            fileSize=fc.fileSize();
            InputStream in=fc.openInputStream();
            byte[] id3=new byte[3];
            in.read(id3);
            String header=new String(id3);
            if (header.equals("ID3")) {
                in.skip(3);
                byte[] tagSize=new byte[4];
                in.read(tagSize);
                // The four size bytes carry 7 bits each (multipliers 2^21, 2^14 and 2^7), and the
                // 10-byte header is added: bytes 0,0,2,1 give 256+1+10 = 267.
                int tagLength=
                    2097152*tagSize[0]+
                    16384*tagSize[1]+
                    128*tagSize[2]+
                    tagSize[3]+10;
                // Rejects a non-positive size or one larger than the file before allocating the
                // buffer.
                if (tagLength<=0 || tagLength>fileSize) {
                    in.close();
                    fc.close();
                    return;
                }
                byte[] tag=new byte[tagLength];
                // Frames are parsed only when one read fills the whole buffer.
                if (in.read(tag)==tagLength) {
                    ByteArrayInputStream bais=new ByteArrayInputStream(tag);
                    while (true) {
                        byte [] frameId=new byte[4];
                        // Stops at the end of the data or at a zero byte, which begins padding.
                        if (bais.read(frameId)!=4 || 0==frameId[0]) break;
                        String id=new String(frameId);
                        // get _32bit_ integer frame size
                        int frameSize=
                            bais.read()*16777216+
                            bais.read()*65536+
                            bais.read()*256+
                            bais.read();
                        // two flag bytes dropped..
                        bais.skip(2); 
                        if (frameSize<0) break;
                        // Clamps a frame that claims more than remains to the remaining bytes.
                        if (frameSize>bais.available()) frameSize=bais.available();
                        byte[] data=new byte[frameSize];
                        bais.read(data);
                        boolean isStr=false;
                        if (id.equals("TPE1")) isStr=true; else
                        if (id.equals("TALB")) isStr=true; else
                        if (id.equals("TIT2")) isStr=true;
                        if (isStr) {
                            // string frames
                            // encoding byte data[0] and byte-order mark data[1..2]: 01 ff fe for UTF-16
                            String temp="";
                            // UTF-16 is used only for encoding byte 1 followed by the
                            // little-endian mark FF FE. Otherwise the bytes are treated as
                            // single-byte text, where trim strips a leading zero encoding byte,
                            // and then decoded from cp1251.
                            if (frameSize<3 || 1!=data[0] || -1!=data[1] || -2!=data[2]) {
                                temp=new String(data).trim();
                                temp=decodeCp1251(temp);
                            } else {
                                temp=readUtf16(data, 3);
                            }
                            // set props
                            if (id.equals("TPE1")) artist=temp; else
                            if (id.equals("TALB")) album=temp; else
                            if (id.equals("TIT2")) title=temp;
                        } else {
                            // cover frames, /other frames
                            if (id.equals("APIC")) {
                                // Scans until the third consecutive zero byte, appending every
                                // nonzero byte before it (MIME type, picture type, description) to
                                // coverName; everything after it becomes the image data.
                                int read=0;
                                int count=0;
                                while (count!=3 && read<data.length) {
                                    if (data[read]==0) count++; else {
                                        count=0;
                                        coverName+=(char)data[read];
                                    }
                                    read++;
                                }
                                coverName=coverName.toLowerCase().trim();
                                try {
                                    // If allocation or copying fails, the Throwable is caught and
                                    // the cover stays null.
                                    coverImage=new byte[data.length - read];
                                    System.arraycopy(data,read,coverImage, 0, coverImage.length);
                                } catch (Throwable e) {
                                    // out of memory? skip cover loading
                                    coverImage=null;
                                }
                            }
                        }
                    }
                    bais.close();
                }
            }
            in.close();
            fc.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Add new frame to ID3v2 tag
     */
    private int writeTextFrame(byte[] tag, int offset, String frameId, String frameText) {
        // returns: number of bytes written
        byte[] frame=null;

        // convert to utf16
        {
            // Encodes the text as little-endian UTF-16 without a terminator: the low byte of each
            // char comes first, then the high byte.
            frame=new byte[frameText.length()<<1];
            char[] temp=frameText.toCharArray();
            for (int i=0; i<frameText.length(); i++) {
                frame[i<<1]=(byte)temp[i];
                frame[(i<<1)+1]=(byte)(temp[i]>>8);
            }
        }

        // normal frame
        System.arraycopy(frameId.getBytes(), 0, tag, offset, 4);
        // The size counts the encoding byte and the 2-byte mark plus the text, and only its lower
        // 16 bits are written; "Hi" gives 4 text bytes and size 7.
        byte[] size=new byte[]{ // 32bit integer
            0,0,(byte)((frame.length+3)>>8),(byte)(frame.length+3)
        };
        System.arraycopy(size,0,tag,offset+4,4);
	byte[] hdr=new byte[]{
            0,0, // frame flag
            1,-1,-2 // text encoding 1 (UTF-16), byte-order mark ff fe
	};
        System.arraycopy(hdr,0,tag,offset+8,hdr.length);
        System.arraycopy(frame,0,tag,offset+13, frame.length);
        // The header is 13 bytes: 4 id, 4 size, 2 flags, 3 encoding and mark; "Hi" returns 17. The
        // caller's buffer must have that room at offset.
        return 13+frame.length;
    }
    
    
    /**
     * Write ID3v1 and ID3v2 tags (and optional cover) to MP3 by rewriting the file
     */
    public boolean writeTags(
        String id3v1Title,
        String id3v1Artist,
        String id3v1Album,
        String id3v2Title,
        String id3v2Artist,
        String id3v2Album,
        String coverFileName
    ) {
        // skip non mp3
        if (!filePath.toLowerCase().endsWith(".mp3")) return false;
        try {
            FileConnection fc1=(FileConnection) Connector.open("file://"+filePath, Connector.READ_WRITE);
            // The new file is the original path plus "__"; any leftover copy is deleted and
            // created again.
            FileConnection fc2=(FileConnection) Connector.open("file://"+filePath+"__", Connector.READ_WRITE);
            if (fc2.exists()) fc2.delete(); fc2.create();
            InputStream fin=fc1.openInputStream();
            OutputStream fout=fc2.openOutputStream();
            InputStream streamCover=null;
            FileConnection fcCover=null;
            int coverSize=0;
            // length is the audio to copy: the file size minus the trailing 128 bytes, minus the
            // 10-byte header read next.
            int length=(int)(fc1.fileSize()-128);
            byte[] hdr=new byte[10]; fin.read(hdr); length-=10;
            boolean preserved=new String(hdr,0,3).equals("ID3");
            if (preserved) {
                // Skips an existing ID3v2 block by its 7-bit-group size so the old tag is not
                // copied.
                int skip=2097152*hdr[6] + 16384*hdr[7] + 128*hdr[8] + hdr[9];
                fin.skip(skip); length-=skip;
            }

            int copyPos=0;
            if (coverFileName!=null) {
                fcCover=(FileConnection) Connector.open("file://"+coverFileName, Connector.READ);
                streamCover=fcCover.openInputStream();
                coverSize=(int) fcCover.fileSize();
            }
            // write tags
            byte[] id3v2=new byte[1024+coverSize];
            // The block is a fixed 1024 bytes plus the cover length; unwritten bytes stay zero as
            // padding, and the size field counts everything after the 10-byte header.
            System.arraycopy("ID3".getBytes(),0,id3v2,0, 3);
            byte[] version=new byte[]{3,0,0}; // version, undef flag
            System.arraycopy(version, 0, id3v2, 3, 3);
            int size=id3v2.length-10;
            // Written in 7-bit groups with the top byte zero: 1014 becomes 0,0,7,118.
            byte[] sizeBytes=new byte[]{
                0, //x80 bit cleared
                (byte)(size>>14&0x7f),
                (byte)(size>>7&0x7f), (byte)(size&0x7f)
            };
            System.arraycopy(sizeBytes,0,id3v2,6, 4);

            copyPos=10;
            // A frame is written only for a non-empty value, in album, artist, title order.
            if (id3v2Album!=null && !id3v2Album.equals(""))
                copyPos+=writeTextFrame(id3v2, copyPos, "TALB", id3v2Album);
            if (id3v2Artist!=null && !id3v2Artist.equals(""))
                copyPos+=writeTextFrame(id3v2, copyPos, "TPE1", id3v2Artist);
            if (id3v2Title!=null && !id3v2Title.equals(""))
                copyPos+=writeTextFrame(id3v2, copyPos, "TIT2", id3v2Title);

            // Write picture
            if (coverFileName!=null) {
                String contentType="*/*";
                String coverNameLow=coverFileName.toLowerCase();
                if (coverNameLow.endsWith(".bmp")) contentType="image/bmp";
                else if (coverNameLow.endsWith(".jpg")) contentType="image/jpeg";
                else if (coverNameLow.endsWith(".png")) contentType="image/png";
                byte[] cover=new byte[coverSize];
                new DataInputStream(streamCover).readFully(cover);
                // Add APIC frame
                String frameId="APIC";
                System.arraycopy(frameId.getBytes(),0,id3v2, copyPos, 4);
                copyPos+=4;
                // The 4 extra bytes cover the encoding byte, the MIME terminator, the picture type
                // and the empty description's terminator.
                int frameSize=cover.length+4+contentType.length();
                byte[] tmpsize=new byte[]{
                    0, // 32bit frame size
                    (byte)(frameSize>>16),(byte)(frameSize>>8), (byte)frameSize
                };
                System.arraycopy(tmpsize,0,id3v2,copyPos,4);
                copyPos+=4;
                System.arraycopy(new byte[]{0,0,0},0,id3v2,copyPos,3); // frame flags + ANSI text encoding
                copyPos+=3;
                // mime
                System.arraycopy(contentType.getBytes(),0,id3v2,copyPos, contentType.length());
                copyPos+=contentType.length();
                // mime terminator, picture type, empty description
                System.arraycopy(new byte[]{0,0,0},0,id3v2, copyPos, 3);
                copyPos+=3;
                // cover
                System.arraycopy(cover,0,id3v2, copyPos, cover.length);
                copyPos+=cover.length;
                streamCover.close();
                fcCover.close();
            }

            // copyPos is still 10 only when no frame was written, and then no ID3v2 block is
            // output.
            if (copyPos!=10) {
                fout.write(id3v2,0,id3v2.length); fout.flush();
            }

            // no ID3v2 tag in source: the 10 bytes read are audio data
            if (!preserved) {
                // Without an ID3v2 block in the source, the 10 bytes already read are audio and
                // must be written back.
                fout.write(hdr,0,10);
                fout.flush();
            }

            // The buffer is the smaller of 64 KiB and half the free memory after a garbage
            // collection.
            int copyStep=65536; // copy buffer, limited by free memory
            System.gc();
            long free=Runtime.getRuntime().freeMemory() / 2;
            if (free < copyStep) copyStep=(int) free;
            final byte[] copyBuffer=new byte[copyStep];
            int copied=0;
            // Copies in chunks until length bytes are done and reports (length, copied) after each
            // chunk, so listener must not be null.
            while ((copyStep=(int) Math.min(copyBuffer.length, length-copied))>0) {
                copyStep=fin.read(copyBuffer,0, copyStep); fout.write(copyBuffer,0, copyStep); fout.flush();
                copied+=copyStep;
                listener.onProgress(length,copied);
            }

            // copy last 128 bytes unless they hold a v1 tag
            fin.read(copyBuffer, 0, 128);
            // The last 128 bytes are kept only when they don't start with "TAG", so an old ID3v1
            // tag is dropped.
            if (!new String(copyBuffer,0,3).equals("TAG")) {
                fout.write(copyBuffer,0, 128); fout.flush();
            }
            // write v1 tag
            if (!id3v1Title.equals("") || !id3v1Artist.equals("") || !id3v1Album.equals("")) {
                byte[] tag1=new byte[128];
                System.arraycopy("TAG".getBytes(),0,tag1,0, 3);
                System.arraycopy(id3v1Title.getBytes(),0,tag1,3, Math.min(30, id3v1Title.length()));
                System.arraycopy(id3v1Artist.getBytes(),0,tag1,33, Math.min(30, id3v1Artist.length()));
                System.arraycopy(id3v1Album.getBytes(),0,tag1,63, Math.min(30, id3v1Album.length()));
                fout.write(tag1,0, 128); fout.flush();
            }
            // After the streams close, the original is deleted and the copy takes its bare file
            // name; any exception ends the method with false.
            fout.close(); fin.close();
            // replace original
            fc1.delete();
            fc2.rename(getFileName(filePath, true));
            fc2.close(); fc1.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }



    /**
     * Repeats the static initializer: resets the prefix and chooses it again from the platform
     * property.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("g");
        fileUrlPrefix = "file://";
        try
        {
            String s = System.getProperty("microedition.platform").toUpperCase();
            if(s.indexOf("SONYERICSSON") != -1)
            {
                fileUrlPrefix = "file://";
            } else
            {
                fileUrlPrefix = "file:/";
            }
        }
        catch(Exception e) { }
    }

    /**
     * Clears the prefix until staticClinitSuperClone runs again.
     */
    public static void staticSuperCleaningRoutine() {
        fileUrlPrefix = null;
    }
}
