import static org.junit.Assert.assertEquals;

import java.util.Vector;

/** The score ladder's WML browser on its own, inside MicroEmulator, on the ladder page's address. */
public class BrowserJobs {
    static final String LADDER = "http://games.example/record/ladder.jsp?x6id=1";

    /** A browser with the ladder page as its current request (not loaded yet). */
    static Browser browser() {
        Browser browser = new Browser(0, 0, 240, 320, GameMIDlet.display);
        browser.load(LADDER);
        browser.setBaseUrl(LADDER);
        return browser;
    }

    /** Each repaint starts the queued load; two before the fetch begins still fetch once (BrowserTest counts). */
    public static void repeatedStartFetchesOnce() {
        Browser browser = browser();
        browser.startLoading();
        browser.startLoading();
        Play.sleep(2000);
    }

    /** A link to another page's card, a secure address, and a GET go onto an address with a query. */
    public static void linksGoWhereTheyPoint() throws Exception {
        Browser browser = browser();
        assertEquals("http://games.example/record/help.wml", browser.resolveUrl("help.wml#rules"));
        assertEquals("https://games.example/a", new HttpRequest2("https://games.example/a", "GET", null, null).getUrl());
        browser.parseDocument(("<wml><card><p><anchor>id 2<go href=\"ladder.jsp?x6id=1\">"
                + "<postfield name=\"id\" value=\"2\"/></go></anchor></p></card></wml>").getBytes("UTF-8"), "UTF-8");
        browser.processEvent();
        assertEquals(LADDER + "&id=2", browser.currentRequest.getUrl());
    }

    /** A form with a relative action goes to the page's folder, its value URL-encoded; "get" (WML's own case) is a GET. */
    public static void formPostsEncodedToItsAction() {
        Browser browser = browser();
        TextInput name = new TextInput(0, 0, (byte) 2, browser);
        name.setName("name");
        name.setSize(20);
        name.setValue("A&B=\u5c0f\u660e 2");
        Vector fields = new Vector();
        fields.addElement(name);
        Form form = new Form(0, 0, browser);
        form.setAction("find.jsp");
        form.setMethod("POST");
        form.setFields(fields);
        HttpRequest2 request = form.buildRequest();
        assertEquals("http://games.example/record/find.jsp", request.getUrl());
        assertEquals("name=A%26B%3D%E5%B0%8F%E6%98%8E%202", new String(request.getBody()));
        form.setMethod("get");
        assertEquals("http://games.example/record/find.jsp?name=A%26B%3D%E5%B0%8F%E6%98%8E%202", form.buildRequest().getUrl());
    }
}
