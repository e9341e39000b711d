/*
 * Feeds token vectors to Tag.parseAll and checks the result. Tags become Tag objects with
 * lower-cased names and a state, text has its entities decoded, and comments are dropped. A close
 * tag whose name does not match the open tag raises an exception whose message names the offending
 * tag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

public class TagTest {
    /**
     * Copies the array into a Vector in order, the input type that parseAll takes.
     */
    private static Vector tokens(String[] parts) {
        Vector v = new Vector();
        for (int i = 0; i < parts.length; i++) {
            v.addElement(parts[i]);
        }
        return v;
    }

    @Test
    public void parsesTagsAttributesAndEntities() throws Exception {
        Vector out = Tag.parseAll(tokens(new String[] {
            "<card id=\"main\">", "<!-- note -->", "a &amp; b", "<br/>", "</card>"}));
        // Five tokens give four items, because the comment token produces nothing.
        assertEquals(4, out.size());
        Tag card = (Tag) out.elementAt(0);
        assertEquals("card", card.getName());
        assertEquals(1, card.getState());
        assertEquals("main", card.getAttribute("id"));
        assertEquals("a & b", out.elementAt(1));
        // The self-closing br has state 3, the open tag card has 1, and the close tag /card has 2.
        assertEquals(3, ((Tag) out.elementAt(2)).getState());
        assertEquals(2, ((Tag) out.elementAt(3)).getState());
        // A token that is not a tag gives null from parse, not a Tag.
        assertNull(Tag.parse("free text"));
    }

    @Test
    public void upperCaseCloseTagMatchesItsOpeningTag() throws Exception {
        Vector out = Tag.parseAll(tokens(new String[] {"<CARD ID=\"main\">", "</CARD>"}));
        // The names "CARD" and "card" are compared after lower-casing, so the upper-case pair
        // parses without an error.
        assertEquals("card", ((Tag) out.elementAt(1)).getName());
    }

    @Test
    public void ampersandWithoutSemicolonKeepsTheText() throws Exception {
        Vector out = Tag.parseAll(tokens(new String[] {"<p>", "Tom & Jerry", "</p>"}));
        // A lone '&' with no ';' after it is not read as an entity and stays as written.
        assertEquals("Tom & Jerry", out.elementAt(1));
    }

    @Test
    public void mismatchedCloseTagIsAnError() {
        try {
            Tag.parseAll(tokens(new String[] {"<p>", "</a>"}));
            fail();
        } catch (Exception e) {
            // The check only needs the message to contain the mismatched close tag.
            assertTrue(e.getMessage().indexOf("</a>") >= 0);
        }
    }
}
