/*
 * Caches images by number in one table that release empties, reads whole class-path resources into
 * byte arrays, splits length-prefixed table files out of them, and keeps one language pack's texts
 * in a second table keyed by number. load or selectLanguage must run before loadText can return
 * anything but the empty string. A failed read leaves the texts table empty rather than throwing,
 * and openResource is the one method here that passes an IOException on to its caller.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources from the class path: images by number ("/N.png"), named binary
 * files, and the texts of the selected language pack ("/langN.txt", one "id=text" line each,
 * with %0, %1 ... standing for the arguments).
 */
public final class ImageLoader {
    private static final String[] languageNames = { "中文" };
    /**
     * Keys are Integer image numbers; a number whose file failed to load never gets an entry, so
     * each later call tries the file again.
     */
    private static Hashtable images = new Hashtable();
    private static Hashtable texts = new Hashtable();
    /**
     * Stays -1 until selectLanguage runs; load reads pack 0 without touching it, so
     * getSavedSelection can tell whether a choice was ever made.
     */
    private static int selection = -1;

    public static void load() {
        readTexts(0);
    }

    public static String[] getLanguageNames() {
        return languageNames;
    }

    public static void selectLanguage(int index) {
        selection = index;
        readTexts(index);
    }

    public static int getSavedSelection() {
        return selection;
    }

    /**
     * Drops the cached images only; the texts stay, since they are read after every release.
     */
    public static void release() {
        images.clear();
    }

    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            try {
                // Image 12, for example, is read from "/12.png" at the class-path root.
                image = Image.createImage("/" + id + ".png");
                images.put(key, image);
            } catch (IOException e) {
                System.out.println("no image " + id);
            }
        }
        return image;
    }

    public static DataInputStream openResource(String name) throws IOException {
        InputStream in = ImageLoader.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        return new DataInputStream(in);
    }

    public static byte[] loadBytes(String name) {
        try {
            DataInputStream in = openResource(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            System.out.println(e.getMessage());
            // An empty array marks a missing or unreadable resource; loadTable and readTexts both
            // take it as nothing to read.
            return new byte[0];
        }
    }

    /**
     * A table file is a row count, then each row as its length and its bytes.
     */
    public static byte[][] loadTable(String name) {
        byte[] data = loadBytes(name);
        if (data.length == 0) {
            return new byte[0][];
        }
        // The first byte, read unsigned, is the row count, so a table holds at most 255 rows, and
        // each row length is one unsigned byte too; bytes 2,1,9,2,4,5 give the rows {9} and {4,5}.
        byte[][] rows = new byte[data[0] & 255][];
        int pos = 1;
        for (int row = 0; row < rows.length; row++) {
            rows[row] = new byte[data[pos++] & 255];
            System.arraycopy(data, pos, rows[row], 0, rows[row].length);
            pos += rows[row].length;
        }
        return rows;
    }

    private static void readTexts(int pack) {
        texts.clear();
        try {
            // Lines are split on '\n' only; a '\r' before it stays at the end of the text, where
            // trim removes it.
            String all = new String(loadBytes("lang" + pack + ".txt"), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int split = line.indexOf('=');
                // split > 0 skips lines without '=' and lines that start with it; a key that is
                // not a number throws, the catch below ends the reading, and the lines stored
                // before it remain. "7 = Hello" stores "Hello" under 7.
                if (split > 0) {
                    texts.put(new Integer(Integer.parseInt(line.substring(0, split).trim())), line.substring(split + 1).trim());
                }
                start = end + 1;
            }
        } catch (Exception e) {
            System.out.println("texts " + e);
        }
    }

    public static String loadText(int id) {
        String text = (String) texts.get(new Integer(id));
        // An unknown id gives the empty string, never null, so callers can search and concatenate
        // the result directly.
        return text == null ? "" : text;
    }

    public static String loadText(int id, String[] args) {
        String text = loadText(id);
        // Marks are replaced in index order, each one everywhere it occurs: "%0 of %1" with {"3",
        // "5"} becomes "3 of 5"; a null args array returns the text with its marks intact.
        for (int i = 0; args != null && i < args.length; i++) {
            String mark = "%" + i;
            int at;
            while ((at = text.indexOf(mark)) >= 0) {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }
}
