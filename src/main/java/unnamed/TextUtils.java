/*
 * Draws a raised frame and renders Latin and Cyrillic text with a bitmap font whose glyphs are cut
 * from one strip image when the class loads. The static block reads a 2-byte big-endian x offset
 * and a 1-byte width for each of 162 glyph slots and slices one Image per slot. drawText and
 * measureText then map each character to a slot and advance by the glyph width plus one pixel.
 * staticClinitSuperClone repeats that loading and staticSuperCleaningRoutine releases it, so
 * drawing works only between a load and a cleanup.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import calrarel.CalraRel;

/**
 * Class provides static functions for frame and text drawing
 */
public final class TextUtils {

    private static int fillColor=0x00D4D4C8;
    private static int highlightColor=0x00FFFFFF;
    private static int shadowColor=0x00808080;
    private static int spare=0;
    private static int fontHeight=0;
    /**
     * Indexed by character code minus 32: slots 0–95 hold printable ASCII, 96 and 97 hold Ё and ё,
     * and 98–161 hold the 64 letters А–я, which makes 162 entries.
     */
    private static int[] glyphOffsets=new int[32+128+2];
    private static byte[] glyphWidths=new byte[32+128+2];
    private static Vector glyphImages=new Vector();

    static {
        CalraRel.classLoaded("f");
        // Any failure, such as a missing resource or short data, stops loading; fontHeight and the
        // slots filled before the exception keep their values.
        try {
            Image image=CalraRel.createImage("/font.png", "f");
            fontHeight=image.getHeight();
            InputStream inputStream=CalraRel.getResourceAsStream(Class.forName("javax.microedition.lcdui.Graphics"),"/font.dat", "f");
            for (int i=0; i<32+128+2; i++) {
                // Each record is three bytes: the high and low byte of the glyph's x position in
                // the strip, then its width; every slice spans the full image height.
                glyphOffsets[i]=(inputStream.read() << 8) | inputStream.read();
                glyphWidths[i]=(byte)inputStream.read();
                glyphImages.addElement(Image.createImage(image, glyphOffsets[i], 0, glyphWidths[i], fontHeight, Sprite.TRANS_NONE));
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
    * Draw filled 3D frame on graphics context (always at the origin, x and y are not used)
    */
    public static void drawFrame(Graphics g, int x, int y, int width, int height) {
        // The x and y arguments are ignored, so the frame always lands at the context's current
        // origin.
        g.setColor(fillColor);
        g.fillRect(0, 0, width, height);
        // The white edge runs one pixel inside along the top and left, the grey edge along the
        // inner right and bottom, and the black line forms the outer right and bottom border,
        // which gives a raised look.
        g.setColor(highlightColor);
        g.drawLine(1,1,width-2,1);
        g.drawLine(1,1,1,height-2);
        g.setColor(shadowColor);
        g.drawLine(width-2,1,width-2,height-2);
        g.drawLine(1,height-2,width-2,height-2);
        g.setColor(0);
        g.drawLine(width-1,0,width-1,height-1);
        g.drawLine(0,height-1,width-1,height-1);
    }


    /**
     * Draw text with the bitmap font (Latin and Cyrillic)
     */
    public static void drawText(Graphics g, String text, int x, int y) {
        char[] temp=text.toCharArray();
        for(int i=0;i<temp.length;i++) {
            int code=temp[i];
            // Cyrillic remap example: 'Б' (1041) becomes 1041-1040+0x82 = 0x83, and after
            // subtracting 32 it uses slot 99.
            if (code>=128)
                if (code==1025) code=0x0080; // "Ё"
                else if (code==1105) code=0x0081; //"ё"
                else if (code>=1040 && code<=1103) code-=1040-0x0082; // А-я
            code-=32;
            // Codes below space or past the last slot draw slot 31, which is '?' (63-32).
            if (code<0|code>=32+128+2) code=31; // wildchar
            byte width=glyphWidths[code];
            g.drawImage((Image)glyphImages.elementAt(code), x, y, 0);
            // A one-pixel gap follows every glyph, including the last one.
            x+=width+1;
        }
    }

    /**
     * Return width of text drawn with the bitmap font
     */
    public static int measureText(String text) {
        // Uses the same mapping as drawText, so the width equals the pen advance, trailing gap
        // included; "AB" with glyph widths 5 and 6 gives 13.
        int w=0;
        char[] temp=text.toCharArray();
        for(int i=0;i<temp.length;i++) {
            int code=temp[i];
            if (code>=128)
                if (code==1025) code=0x0080; // "Ё"
                else if (code==1105) code=0x0081; //"ё"
                else if (code>=1040 && code<=1103) code-=1040-0x0082; // А-я
            code-=32;
            if (code<0|code>=32+128+2) code=31; // wildchar
            w+=glyphWidths[code]+1;
        }
        return w;
    }

    /**
     * Get height of loaded bitmap font
     */
    public static int getFontHeight() {
        // Stays zero until the font image loads, and returns to zero after
        // staticSuperCleaningRoutine.
        return fontHeight;
    }

    /**
     * Latin and Cyrillic uppercase
     */
    public static String toUpperCase(String str) {
        // Null and empty input both give "".
        if (str==null || str.equals("")) return "";
        char[] temp=str.toCharArray();
        // Cyrillic а–я and Latin a–z lie exactly 32 code points above their capitals; ё needs its
        // own case because it sits outside the а–я block.
        for (int i=0;i<temp.length;i++)
            if (temp[i]>='а' && temp[i]<='я') temp[i]-=32;
            else if (temp[i]>='a' && temp[i]<='z') temp[i]-=32;
            else if (temp[i]=='ё') temp[i]='Ё';
        return String.valueOf(temp);
    }

    /**
     * Add leading zero to one digit string
     */
    public static String formatTwoDigits(int value, int base) {
        // Pads only up to two characters: 7 gives "07", while 123 stays "123".
        String buf=""+value; while (buf.length()<2) buf="0"+buf;
        return buf;
    }

    /**
     * Format size to string
     */
    public static String formatSize(long size) {
        // Thresholds are decimal and integer division truncates, so 1500 gives "1 Кбайт" and
        // 2500000 gives "2Мбайт".
        if (size<1000) return ""+size+" байт";
        if (size<1000000) return ""+(size/1000)+" Кбайт";
        return ""+(size/1000000)+"Мбайт";
    }

    
    /**
     * Repeats the static initializer: it restores the initial colours, allocates fresh glyph tables
     * and reloads the font.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("f");
        fillColor = 0x00D4D4C8;
        highlightColor = 0x00FFFFFF;
        shadowColor = 0x00808080;
        spare = 0;
        glyphOffsets = new int[162];
        glyphWidths = new byte[162];
        glyphImages = new Vector();
        try
        {
            Image image = CalraRel.createImage("/font.png", "f");
            fontHeight = image.getHeight();
            InputStream inputstream = CalraRel.getResourceAsStream(Class.forName("javax.microedition.lcdui.Graphics"), "/font.dat", "f");
            for(int i = 0; i < 162; i++)
            {
                glyphOffsets[i] = inputstream.read() << 8 | inputstream.read();
                glyphWidths[i] = (byte)inputstream.read();
                glyphImages.addElement(Image.createImage(image, glyphOffsets[i], 0, glyphWidths[i], fontHeight, Sprite.TRANS_NONE));
            }
        }
        catch(Exception e) { }
    }

    /**
     * After this the tables are null, so drawText and measureText throw until
     * staticClinitSuperClone runs again.
     */
    public static void staticSuperCleaningRoutine() {
        fillColor = 0;
        highlightColor = 0;
        shadowColor = 0;
        spare = 0;
        fontHeight = 0;
        glyphOffsets = null;
        glyphWidths = null;
        glyphImages = null;
    }
}
