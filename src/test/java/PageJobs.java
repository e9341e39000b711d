import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Run inside MicroEmulator (the browser needs the device's font): decks laid out by PageLayout. */
public class PageJobs {
    private static PageLayout layout(String[] tokens) throws Exception {
        Vector v = new Vector();
        for (int i = 0; i < tokens.length; i++) {
            v.addElement(tokens[i]);
        }
        PageLayout page = new PageLayout(new Browser(0, 0, 240, 300, null));
        page.parseDeck(Tag.parseAll(v), null);
        return page;
    }

    /** A text longer than a line, whose first line comes again later, is shown whole. */
    public static void longTextIsShownWhole() throws Exception {
        String text = "";
        for (int i = 0; i < 8; i++) {
            text += "Go team go. ";
        }
        PageLayout page = layout(new String[] {"<card>", text, "</card>"});
        final StringBuffer drawn = new StringBuffer();
        page.paint(new Graphics() {
            public void drawString(String s, int x, int y, int a) { drawn.append(s); }
        });
        assertEquals(text, drawn.toString());
    }

    /** An input after a form's closing tag is no field of that form. */
    public static void formEndsAtItsClosingTag() throws Exception {
        PageLayout page = layout(new String[] {"<card>", "<form action=\"go\">", "<input name=\"a\"/>",
            "</form>", "<input name=\"b\"/>", "</card>"});
        assertFalse(page.inForm);
        assertNull(page.formFields);
    }
}
