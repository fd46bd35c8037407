/*
 * Reads the shipped text pack and data files: %N marks take their arguments in order, a null array
 * leaves them as written, an unknown id gives the empty string, and the table and byte loaders
 * match the files' known sizes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageLoaderTest {
    @Test
    public void textsTakeTheirArgumentsInOrder() {
        ImageLoader.load();
        assertEquals("战斗胜利！\\n获得经验 5，金币 7。", ImageLoader.loadText(33, new String[] { "5", "7" }));
        assertEquals("得到 %0 金币。", ImageLoader.loadText(39, null));
        assertEquals("", ImageLoader.loadText(250));
    }

    @Test
    public void tablesAreReadRowByRow() {
        byte[][] rows = ImageLoader.loadTable("dialog.g");
        assertEquals(4, rows.length);
        assertEquals(9, rows[0].length);
        assertEquals(100, rows[0][1]);
        assertEquals(13 * 17, ImageLoader.loadBytes("monsters").length);
    }
}
