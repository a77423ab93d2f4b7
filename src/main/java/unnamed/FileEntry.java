package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import calrarel.CalraRel;

/**
 * A file or folder by its path without "file://", such as "/c/music/song.mp3". Making one opens
 * nothing; each call opens its own FileConnection and closes it again. Failures are logged and
 * answered with false, 0 or an empty list.
 */
public final class FileEntry {
    private String path;

    static {
        CalraRel.classLoaded("u");
    }

    public FileEntry(String path) {
        this.path = path;
    }

    /**
     * Each root as a path, e.g. "/c/", so a drive root holds exactly two slashes.
     */
    public static String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots(), "/");
    }

    /**
     * Names in the folder; folder names end in "/".
     */
    public String[] list() {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
            Enumeration names = fc.list();
            fc.close();
            return toArray(names, "");
        } catch (Exception e) {
            CalraRel.out.println("" + e);
            return new String[0];
        }
    }

    private static String[] toArray(Enumeration names, String prefix) {
        Vector v = new Vector();
        while (names.hasMoreElements()) {
            v.addElement(prefix + names.nextElement());
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public long length() {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ);
            long size = fc.fileSize();
            fc.close();
            return size;
        } catch (Exception e) {
            CalraRel.out.println("" + e);
            return 0;
        }
    }

    /**
     * Copies the file to the full path target in pieces of pieceSize bytes, replacing a file that
     * is there already.
     */
    public boolean copyTo(String target, int pieceSize) {
        try {
            FileConnection source = (FileConnection) Connector.open("file://" + path, Connector.READ);
            FileConnection output = (FileConnection) Connector.open("file://" + target, Connector.READ_WRITE);
            if (output.exists()) {
                output.delete();
            }
            output.create();
            InputStream is = source.openInputStream();
            OutputStream os = output.openOutputStream();
            byte[] piece = new byte[pieceSize];
            int read;
            while ((read = is.read(piece)) > 0) {
                os.write(piece, 0, read);
            }
            os.close();
            is.close();
            output.close();
            source.close();
            return true;
        } catch (Exception e) {
            CalraRel.out.println("" + e);
            return false;
        }
    }

    public boolean delete() {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
            fc.delete();
            fc.close();
            return true;
        } catch (Exception e) {
            CalraRel.out.println("" + e);
            return false;
        }
    }

    /**
     * Renames the file to the name part of newPath, a full path in the same folder.
     */
    public boolean rename(String newPath) {
        try {
            FileConnection fc = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
            fc.rename(newPath.substring(newPath.lastIndexOf('/') + 1));
            fc.close();
            return true;
        } catch (Exception e) {
            CalraRel.out.println("" + e);
            return false;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("u");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
