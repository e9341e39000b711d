import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class TextStyleTest {
    /** Margin and padding shorthands with two or three values, as the page code passes them (spaces dropped) and as written. */
    @Test
    public void boxShorthandsTakeSeveralValues() {
        Vector rules = new Vector();
        rules.addElement("margin:4px8px;");
        rules.addElement("padding:1px 2px 3px;");
        TextStyle s = new TextStyle(rules, null, null);
        assertEquals("4 8 4 8", s.marginTop + " " + s.marginRight + " " + s.marginBottom + " " + s.marginLeft);
        assertEquals("1 2 3 2", s.paddingTop + " " + s.paddingRight + " " + s.paddingBottom + " " + s.paddingLeft);
    }
}
