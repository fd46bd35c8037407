/*
 * Checks DialogScreen's layout and paging. In the Java strings a backslash followed by n starts a
 * new line and one followed by p a new page, and wrapText's second argument caps the lines on each
 * page. wrapLines breaks text at a pixel width without losing characters, and a width narrower
 * than one character still yields one character per line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class DialogScreenTest {
    @Test
    public void markersBreakLinesAndPagesAndLongLinesWrap() throws Exception {
        Harness.start();
        Font font = Font.getDefaultFont();
        String[][] pages = DialogScreen.wrapText("甲乙\\n丙\\p丁", 5, 1000, font);
        assertEquals(2, pages.length);
        assertArrayEquals(new String[] { "甲乙", "丙" }, pages[0]);
        assertArrayEquals(new String[] { "丁" }, pages[1]);

        pages = DialogScreen.wrapText("一\\n二\\n三", 2, 1000, font); // two lines a page
        assertEquals(2, pages.length);
        assertArrayEquals(new String[] { "三" }, pages[1]);

        String text = "龙之剑的传说开始了勇者出发吧";
        String[] lines = DialogScreen.wrapLines(text, font.stringWidth("龙之剑的"), font);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= font.stringWidth("龙之剑的"));
            joined.append(lines[i]);
        }
        assertEquals(text, joined.toString());
        // a line narrower than one character still takes one a line
        assertArrayEquals(new String[] { "龙", "之" }, DialogScreen.wrapLines("龙之", 1, font));
    }

    @Test
    public void scrollingStopsAtTheLastPage() throws Exception {
        Harness.start();
        // A box is set up before showPages; scrolling 5 from the second page stops on the third,
        // and one step back leaves the last page.
        DialogScreen.showBox(0, 0, 176, 80, 0, 0, 0);
        DialogScreen.showPages("一\\p二\\p三");
        DialogScreen.scrollPage(1);
        DialogScreen.scrollPage(5);
        assertTrue(DialogScreen.isAtLastPage());
        DialogScreen.scrollPage(-1);
        assertTrue(!DialogScreen.isAtLastPage());
    }
}
