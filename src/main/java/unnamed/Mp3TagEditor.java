/*
 * Reads title, artist and album from an MP3 file's ID3v1 block (last 128 bytes) and ID3v2 tag
 * (file start), and rewrites the file on a background thread with a new ID3v2 tag, the original
 * audio and an ID3v1 block. readId3v1 and readId3v2 fill the tag* and plain fields; the caller may
 * change them, then startCopy runs run(), which reads those same fields. run writes everything to
 * filePath plus "x", copies audio in blockSize chunks while updating the progress screen, then
 * replaces the original or, if cancelled, deletes the copy. Text is converted to or from a
 * single-byte Cyrillic mapping only when the encoding flag equals 1; any other flag gives empty
 * strings.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

import calrarel.CalraRel;

public final class Mp3TagEditor implements Runnable {

	/**
	 * Set from another thread by cancel(); the copy loop checks it after each chunk, and run
	 * checks it before writing the ID3v1 block and before swapping files.
	 */
	public volatile boolean cancelled = false;
	public int blockSize;
	public Thread thread;
	public String filePath;

	/**
	 * ID3v1 values, filled by readId3v1 and written by run into the trailing 128-byte block.
	 */
	public String tagArtist="", tagAlbum="", tagTitle="";
	/**
	 * ID3v2 values, filled by readId3v2 and written by run as TIT2, TPE1 and TALB frames.
	 */
	public String artist="", album="", title="";

	static {
		CalraRel.classLoaded("y");
	}

	/**
	 * Path and chunk size are stored before the thread starts, so run sees them; blockSize is the
	 * most bytes copied per pass.
	 */
	public final void startCopy(String filePath, int blockSize) {
		this.filePath = filePath;
		this.blockSize = blockSize;
		thread = new Thread(this, "tags");
		thread.start();
	}

	public final void cancel() {
		cancelled = true;
	}

	/**
	 * Reads the last 128 bytes and, when they start with "TAG", takes three 30-byte fields at
	 * offsets 3 (title), 33 (artist) and 63 (album); a field that fails to decode becomes empty.
	 */
	public final void readId3v1(String filePath) {
		boolean hasId3v1 = hasId3v1Tag(filePath);
		InputStream is = null;
		FileConnection fcFile = null;
		try {
			fcFile = (FileConnection)Connector.open("file://" + filePath, Connector.READ);
			is = fcFile.openInputStream();
			long len = fcFile.fileSize();
			byte[] buffer = new byte[128];
			// Skipping fileSize minus 128 bytes positions the stream at the ID3v1 block.
			is.skip(len-128);
			is.read(buffer);
			is.close();
			is = null;
			fcFile.close();
			System.gc();
			// Without a tag the fields are cleared, so no values from a previously read file
			// remain.
			if (hasId3v1) {
				try {	
					tagTitle = decodeText(new String(buffer,3,30), MP3Tools.encodingFlags[0]).trim();
				} catch (Exception e) {
					tagTitle = "";
				}
				try {
					tagArtist = decodeText(new String(buffer,33,30), MP3Tools.encodingFlags[0]).trim();
				} catch (Exception e) {
					tagArtist = "";
				}
				try {					
					tagAlbum = decodeText(new String(buffer,63,30), MP3Tools.encodingFlags[0]).trim();
				} catch (Exception e) {
					tagAlbum = "";
				}
			} else {
				tagArtist = "";
				tagAlbum = "";
				tagTitle = "";
			}
		} catch (Exception e1) {
			CalraRel.out.println("" + e1);
		}
	}

	/**
	 * Reads the first getTagLength bytes, clamped to between 0 and the file size, and walks the
	 * ID3v2 frames looking for title, artist and album.
	 */
	public final void readId3v2(String filePath) {
		boolean hasId3v2 = hasId3v2Tag(filePath);
		int lenTags = getTagLength(filePath);
		InputStream is = null;
		FileConnection fcFile = null;
		try {
			fcFile = (FileConnection)Connector.open("file://" + filePath, Connector.READ);
			is = fcFile.openInputStream();
			long fileLen = fcFile.fileSize();
			if (lenTags > fileLen) {
				lenTags = (int)fileLen;
			}
			if (lenTags < 0) {
				lenTags = 0;
			}
			byte[] buffer = new byte[lenTags];
			is.read(buffer);
			is.close();
			is = null;
			fcFile.close();
			System.gc();
			if (hasId3v2) {			
				// Frames start after the 10-byte tag header. Each frame has a 4-byte ID at n, a
				// 10-byte header, then an encoding byte, so text starts at n+11 and is frameSize-1
				// bytes long.
				int n = 10;
				int frameSize = 0;
				do {
					// frame size is taken from its lowest byte only
					frameSize = 0;
					if (n + 10 > buffer.length) {
						break;
					}
					frameSize = frameSize | buffer[n+7] & 0xFF;
					if (new String(buffer, n, 4).equals("TIT2")) { //TIT2
						try {					
							title = decodeText(new String(buffer,n+11,frameSize-1), MP3Tools.encodingFlags[0]).trim();
						} catch (Exception e) {
							title = "";
						}
					}
					if (new String(buffer, n, 4).equals("TPE1")) { //TPE1
						try {					
							artist = decodeText(new String(buffer,n+11,frameSize-1), MP3Tools.encodingFlags[0]).trim();
						} catch (Exception e) {
							artist = "";
						}
					}
					if (new String(buffer, n, 4).equals("TALB")) { //TALB
						try {					
							album = decodeText(new String(buffer,n+11,frameSize-1), MP3Tools.encodingFlags[0]).trim();
						} catch (Exception e) {
							album = "";
						}
					}
					// Example: a TIT2 frame with size 6 at n=10 gives text at 21..25, and the next
					// frame starts at 26. The loop stops on a zero size (padding) or when a header
					// would run past the buffer.
					n = n + 10 + frameSize;
				} while (frameSize!=0);
			} else {
				artist = "";
				album = "";
				title = "";
			}
		} catch (Exception e1) {
			CalraRel.out.println("" + e1);
		}
	}

	/**
	 * Returns the whole ID3v2 tag length, header included, or 0 when the file can't be read.
	 * Example: bytes 6..9 of 0, 0, 2, 1 give 2*128 + 1 + 10 = 267.
	 */
	public static int getTagLength(String filePath) {
		int len = 0;
		InputStream is = null;
		FileConnection fcFile = null;
		try {
			fcFile = (FileConnection)Connector.open("file://" + filePath, Connector.READ);
			is = fcFile.openInputStream();
			byte[] buffer = new byte[10];
			is.read(buffer);
			// syncsafe size (7 bits per byte) plus the 10-byte header
			len = buffer[6] * 2097152 + buffer[7] * 16384 + buffer[8] * 128 + buffer[9] + 10;
			CalraRel.out.println("lenTags = " + len);
			is.close();
			fcFile.close();
			System.gc();
		} catch (Exception e1) {
			CalraRel.out.println("" + e1);
		}
		return len;
	}

	/**
	 * If opening or reading fails, the buffer stays all zeros and the method returns false.
	 */
	public static boolean hasId3v1Tag(String filePath){
		byte[] buffer = new byte[3];
		InputStream is = null;
		FileConnection fcFile = null;
		try {
			fcFile = (FileConnection)Connector.open("file://" + filePath, Connector.READ);
			is = fcFile.openInputStream();
			int len = (int)fcFile.fileSize();
			is.skip(len - 128);
			is.read(buffer);
			is.close();
			fcFile.close();
			System.gc();
		} catch (Exception e1) {
			CalraRel.out.println("" + e1);
		}
		if (new String(buffer).equals("TAG")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks for the "ID3" marker in the first three bytes; on any read failure it returns false.
	 */
	public static boolean hasId3v2Tag(String filePath){
		byte[] buffer = new byte[3];
		InputStream is = null;
		FileConnection fcFile = null;
		try {
			fcFile = (FileConnection)Connector.open("file://" + filePath, Connector.READ);
			is = fcFile.openInputStream();
			is.read(buffer);
			is.close();
			fcFile.close();
			System.gc();
		} catch (Exception e1) {
			CalraRel.out.println("" + e1);
		}
		if (new String(buffer).equals("ID3")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks for both tags before the files are opened. The old ID3v2 tag is skipped, not copied.
	 */
	public final void run() {
		boolean hasId3v2 = hasId3v2Tag(filePath);
		boolean hasId3v1 = hasId3v1Tag(filePath);
		int lenTags = getTagLength(filePath);
		InputStream is = null;
		OutputStream os = null;
		FileConnection fcFile = null;
		FileConnection fcFileNew = null;
		// The new file is built beside the original and only replaces it after a complete,
		// uncancelled copy.
		String filePathNew = filePath + "x";
		try {
			fcFile = (FileConnection)Connector.open("file://" + filePath, Connector.READ);
			fcFileNew = (FileConnection)Connector.open("file://" + filePathNew, Connector.READ_WRITE);
			// Any leftover copy from an earlier run is deleted, so create() starts with an empty
			// file.
			if (fcFileNew.exists()) {
				fcFileNew.delete();
			}
			fcFileNew.create();
			os = fcFileNew.openOutputStream();
			int count = 0;
			int fileLen = (int)fcFile.fileSize();
			int start = 0;
			// Audio begins after the old ID3v2 tag, or at byte 0 when there is none.
			if (hasId3v2) {
				start = lenTags;
			}
			byte[] buffer = null;
			//запись заголовков------------------------------------------------------
			title = encodeText(title, MP3Tools.encodingFlags[1]);
			int titleLen = title.getBytes().length;
			artist = encodeText(artist, MP3Tools.encodingFlags[1]);
			int artistLen = artist.getBytes().length;
			album = encodeText(album, MP3Tools.encodingFlags[1]);
			int albumLen = album.getBytes().length;
			
			buffer = new byte[10];
			buffer[0] = 'I';
			buffer[1] = 'D';
			buffer[2] = '3';
			// Version byte 3; bytes 4..9 stay zero except the size bytes set below.
			buffer[3] = 3;
			// The size leaves out this 10-byte header and counts the closing zero byte. Each
			// written frame adds 11 bytes: a 10-byte header plus the encoding byte.
			int tLen = 1;
			if (titleLen != 0) {
				tLen += 11 + titleLen;
			}
			if (artistLen != 0) {
				tLen += 11 + artistLen;
			}
			if (albumLen != 0) {
				tLen += 11 + albumLen;
			}
			// Size in 7-bit bytes. Example: tLen 200 gives buffer[8]=1 and buffer[9]=72, since
			// 1*128+72=200.
			if (tLen < 128) {
				buffer[9] = (byte)tLen;
			} else {
				buffer[8] = (byte)(tLen/128);
				buffer[9] = (byte)(tLen%128);
			}
			os.write(buffer);
			// One 11-byte frame buffer is reused for all frames: the ID overwrites bytes 0..3, the
			// size goes only in byte 7, and byte 10 is the zero encoding byte.
			buffer = new byte[11];
			if (titleLen != 0) {
				for (int i=0; i< "TIT2".getBytes().length; i++) {
					buffer[i] = "TIT2".getBytes()[i];
				}
				// The frame size counts the encoding byte plus the text.
				buffer[7] = (byte)(titleLen + 1);
				os.write(buffer);
				os.write(title.getBytes());
			}
			if (artistLen != 0) {
				for (int i=0; i< "TPE1".getBytes().length; i++) {
					buffer[i] = "TPE1".getBytes()[i];
				}
				buffer[7] = (byte)(artistLen + 1);
				os.write(buffer);
				os.write(artist.getBytes());
			}
			if (albumLen != 0) {
				for (int i=0; i< "TALB".getBytes().length; i++) {
					buffer[i] = "TALB".getBytes()[i];
				}
				buffer[7] = (byte)(albumLen + 1);
				os.write(buffer);
				os.write(album.getBytes());
			}
			// The closing zero byte is the 1 that tLen started with.
			os.write((byte)0);

			//запись аудио данных----------------------------------------------------
			int n = start;
			buffer = new byte[blockSize];
			byte[] temp = new byte[128];
			// Audio length leaves out the old ID3v2 tag and, when present, the trailing ID3v1
			// block. That block is read into temp, so bytes 93..127 keep their old values when
			// temp is rewritten below.
			int audioLen = fileLen - start;
			if (hasId3v1) {
				int pos = fileLen-128;
				is = fcFile.openInputStream();
				is.skip(pos);
				is.read(temp);
				is.close();
				is = null;
				audioLen -= 128;
			} 
			do {						
				// Shrinks the buffer for the last chunk. Example: start 267, audioLen 1000 and
				// blockSize 512 read 512 bytes; then n=779, and 779+512 passes 1267, so the last
				// read is 488 bytes.
				if (n+blockSize > start+audioLen) {
					buffer = new byte[Math.abs(start+audioLen-n)];
				}
				is = fcFile.openInputStream();
				is.skip(n);
				int read = is.read(buffer);
				os.write(buffer, 0, read);
				count+=read;
				CalraRel.out.println("Total " + Integer.toString(count));
				n+= read;
				is.close();
				MP3Tools.progressScreen.message = "Копирование файла";
				// Progress is reported in bytes copied.
				MP3Tools.progressScreen.setProgress(count);
			} while ((count!=audioLen) && !cancelled);

			//запись тегов-------------------------------------------------------------
			
			tagTitle = encodeText(tagTitle, MP3Tools.encodingFlags[1]);
			byte[] titleBytes = tagTitle.getBytes();
			tagArtist = encodeText(tagArtist, MP3Tools.encodingFlags[1]);
			byte[] artistBytes = tagArtist.getBytes();
			tagAlbum = encodeText(tagAlbum, MP3Tools.encodingFlags[1]);
			byte[] albumBytes = tagAlbum.getBytes();
			
			// temp is overwritten in place: the "TAG" marker, then the three fields.
			for (int i=0; i< "TAG".getBytes().length; i++) {
				temp[i] = "TAG".getBytes()[i];
			}
			
			// ID3v1 fields are 30 bytes each, at offsets 3 (title), 33 (artist) and 63 (album);
			// each is filled to its end with zeros so no old text remains.
			for (int i=0; i<30; i++) {
				temp[i+3] = i<titleBytes.length ? titleBytes[i] : 0;
			}

			for (int i=0; i<30; i++) {
				temp[i+33] = i<artistBytes.length ? artistBytes[i] : 0;
			}

			for (int i=0; i<30; i++) {
				temp[i+63] = i<albumBytes.length ? albumBytes[i] : 0;
			}
			
			// When cancelled, the partial copy is not finished and is deleted below.
			if (!cancelled) {
				os.write(temp);
			}

			is.close();
			is = null;
			fcFile.close();
			os.close();
			os = null;
			fcFileNew.close();
			System.gc();
			// The original is deleted first, then the copy is renamed to the original path.
			if (!cancelled) {
				FileEntry f = new FileEntry(filePath);
				f.delete();
				f =new FileEntry(filePath + "x");
				f.rename(filePath);
			} else {
				FileEntry f =new FileEntry(filePath + "x");
				f.delete();
			}
			MP3Tools.display.setCurrent(MP3Tools.fileList);
		} catch (Exception e1) {
			// Any failure is shown as an alert over the progress screen. Only on success does run
			// reach the file list above.
			MP3Tools.showAlert("Ошибка", "" + e1, AlertType.INFO, MP3Tools.progressScreen);
			CalraRel.out.println("" + e1);
		} 
	}


	/**
	 * A signed byte becomes 0..255. Newline, CR and tab pass through; other control codes become a
	 * space; ASCII is kept. Bytes 192..255 map to U+0410..U+044F (192 gives 1040, 'А'); the listed
	 * bytes give Ё, ё and the Ukrainian letters; anything else becomes a space.
	 */
	private static char byteToChar(int num) {
		if (num < 0) {
			num = num + 256;
		}
		char c;
		c = (char)num;
		if (c == '\n') return c;	        
		if (c == '\r') return c;	        
		if (c == '\t') return c;	        
		if (c < 32) return ' ';
		if (c < 128) return c;	        
		if (num == 168) return 'Ё';
		if (num == 184) return 'ё';
		//украинские буквы
		if (num == 179) return 'і';  // 0x0456
		if (num == 178) return 'І';  // 0x0406
		if (num == 191) return 'ї';  // 0x0457
		if (num == 175) return 'Ї';  // 0x0407
		if (num == 186) return 'є';  // 0x0454
		if (num == 170) return 'Є';  // 0x0404
		if (num >= 192 && num <= 255) return (char)(num + 848);
		return ' ';
	}

	/**
	 * The reverse of byteToChar: 1040..1103 minus 848 gives 192..255, the listed letters give
	 * their single bytes, and unmapped characters become 32 (a space).
	 */
	private static int charToByte(char c) {
		if (c == '\n') return c;
		if (c == '\r') return c;	        
		if (c == '\t') return c;	        
		if (c < 32) return 32;	        
		if (c < 128) return c;	        
		if (c == (char)1025) return 168;//0xA8
		if (c == (char)1105) return 184;
		//украинские буквы
		if (c == (char)1110) return 179;//0xB3 - і 
		if (c == (char)1030) return 178;//0xB2 - І
		if (c == (char)1111) return 191;//0xBF - ї 
		if (c == (char)1031) return 175;//0xAF - Ї
		if (c == (char)1108) return 186;//0xBA - є 
		if (c == (char)1028) return 170;//0xAA - Є
		if (c >= 1040 && c <= 1103) return c - 848;
		return 32;
	}

	/**
	 * Converts each byte of the text through byteToChar when encoding is 1. Any other encoding, or
	 * an exception, gives an empty string.
	 */
	private static String decodeText(String text, byte encoding) {
		String s = "";
		//Windows-1251
		if (encoding == 1) {
			try {
				byte[] ba = text.getBytes();
				for (int i = 0; i < ba.length; i++) {
					s = s + byteToChar(ba[i]);
				}
			} catch (Exception e2) {
				s = "";
			}
		}
		return s;
	}
	/**
	 * Builds a string of chars 0..255 from charToByte when encoding is 1, which run then turns
	 * into bytes. Any other encoding gives an empty string, and run then writes no ID3v2 frames
	 * and zero-filled ID3v1 fields.
	 */
	private static String encodeText(String text, byte encoding) {
		String s = "";
		//Windows-1251
		if (encoding == 1) {
			try {
				char[] ch = text.toCharArray();
				for (int i = 0; i < ch.length; i++) {
					s = s + (char)charToByte(ch[i]);
				}
			} catch (Exception e2) {
				s = "";
			}
		}
		return s;
	}

	/**
	 * Makes the same CalraRel.classLoaded call as the static initializer.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("y");
	}

	public static void staticSuperCleaningRoutine() {}

}
