import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Date;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Job 9, run inside MicroEmulator: an SMS purchase (GameState.buyItem(0), 5000 gold), reached as a
 * player reaches it: proposing a council topic without the gold for it ("你金钱不够！").
 */
public class PurchaseJobs {
    static final String SHORT = "\u4f60\u91d1\u94b1\u4e0d\u591f\uff01", PROMPT = "\u662f\u5426\u4ed8\u8d39",
            SEND_FAILED = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff01", PAID = "\u4ed8\u8d39\u6210\u529f\uff01";

    /** The emulator's SMS stand-in sends nothing: "短信发送失败！", no gold, no topic, nothing saved. */
    public static void unpaidSmsGrantsNothing() throws Exception {
        offerGold();
        Play.waitFor(SEND_FAILED);
        Play.press(Play.FIRE);
        ParliamentJobs.inScene(86);
        assertEquals(0, GameState.getGold());
        assertEquals(-1, GameState.tick);
        assertEquals(0, RecordStore.openRecordStore("Save43", true).getNumRecords());
    }

    /** A send that succeeds (test code) grants the 5000 gold, saves the settings record, and the topic goes on. */
    public static void paidSmsGrantsGoldAndSavesSettings() throws Exception {
        Sms sms = new Sms();
        Object gcf = gcf("registerGCF", null, sms);
        try {
            offerGold();
            Play.waitFor(PAID);
            Play.press(Play.FIRE);
            ParliamentJobs.inScene(64);
        } finally {
            gcf("unregistedGCF", gcf, null);
        }
        assertEquals("sms://10660000", sms.address);
        assertTrue(sms.text, sms.text.startsWith("J 272es:"));
        assertEquals(5000 - 100, GameState.getGold());
        assertEquals(0, GameState.tick);
        RecordStore store = RecordStore.openRecordStore("Save43", true);
        assertEquals(2, store.getNumRecords());
        assertEquals(1, store.getRecordSize(1)); // only the settings are saved, after the placeholder
    }

    /** A new game without gold proposes topic 0 (100 gold) and agrees to pay by SMS. */
    static void offerGold() throws Exception {
        ParliamentJobs.newGame();
        GameState.tick = -1;
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
        ParliamentJobs.talk(Play.DOWN, "\u8bae\u98980");
        ParliamentJobs.choose(1);
        Play.waitFor(SHORT);
        Play.press(Play.FIRE);
        String prompt = Play.waitFor(PROMPT);
        assertTrue(prompt, Play.shows(prompt, "\u8d2d\u4e70\u91d1\u5e015000"));
        Play.press(Play.FIRE);
    }

    /**
     * Registers (or unregisters) the connection as the emulator's "sms" handler: ImplFactory of the
     * class loader of javax.microedition.io.Connector (the MIDlet class loader has its own copy).
     */
    static Object gcf(String method, Object handler, final Sms sms) throws Exception {
        ClassLoader system = javax.microedition.io.Connector.class.getClassLoader();
        if (handler == null) {
            Class delegate = Class.forName("org.microemu.microedition.io.ConnectorDelegate", false, system);
            handler = Proxy.newProxyInstance(system, new Class[] {delegate}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if (m.getName().equals("open")) {
                        sms.address = (String) args[0];
                        return sms;
                    }
                    return m.getName().equals("toString") ? "sms" : null;
                }
            });
        }
        Class.forName("org.microemu.microedition.ImplFactory", false, system).getMethod(method, String.class, Object.class)
                .invoke(null, "sms", handler);
        return handler;
    }

    /** An SMS connection whose send succeeds; it keeps the last message. */
    public static class Sms implements MessageConnection, TextMessage {
        String address, text;

        public Message newMessage(String type) {
            return this;
        }

        public Message newMessage(String type, String address) {
            return this;
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("no messages");
        }

        public void send(Message message) {
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
