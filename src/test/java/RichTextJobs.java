import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

/** Run inside MicroEmulator (the game's font and emote icons): RichText.layout's segments. */
public class RichTextJobs {
    static RichText[] pages() throws Exception {
        Field f = RichText.class.getDeclaredField("pages");
        f.setAccessible(true);
        return (RichText[]) f.get(null);
    }

    /** A long text with a tag and a line break per line lays out past 200 segments. */
    public static void longTextLaysOut() throws Exception {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 150; i++) {
            b.append("<COLOR=ffffff>line ").append(i).append("<BR>");
        }
        RichText.layout(b.toString(), 200, 100000);
        RichText[] pages = pages();
        String last = "";
        for (int i = 0; i < pages.length && pages[i] != null; i++) {
            last = pages[i].text.length() > 0 ? pages[i].text : last;
        }
        assertEquals("line 149", last);
    }

    /** An emote takes the place where it stands; the text after it starts past its width. */
    public static void emoteStandsBeforeFollowingText() throws Exception {
        RichText.layout("ab<EMOTE=01>cd", 200, 200);
        RichText[] pages = pages();
        int ab = GameCanvas2.smallFont.stringWidth("ab");
        for (int i = 0; i < pages.length; i++) {
            if (pages[i].imageIndex == 1) {
                assertEquals(ab, pages[i].x);
                assertEquals("cd", pages[i + 1].text);
                assertEquals(ab + BattleUi.msgEmoteIcons.getWidth(), pages[i + 1].x);
                return;
            }
        }
        throw new AssertionError("no emote");
    }
}
