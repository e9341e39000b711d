/*
 * Uploads save data to a remote server over HTTP POST while showing progress on screen. upload
 * stores the request bytes and operation name in static fields, starts a worker thread running
 * run, then loops on the caller's thread drawing the log text until the worker sets finished or 60
 * seconds pass. The worker calls performRequest up to three times; each call posts requestData,
 * fills responseData and records progress in state, whose values index statusNames. buildPayload
 * assembles the binary save record, and getSessionKey with encodeNumber produces the compact
 * identifier embedded in it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class Settings implements Runnable {

    public static Settings instance;
    public static byte[] requestData;
    public static byte[] responseData;
    public static byte[][] buffers;
    public static String currentUrl;
    public static String[] logLines;
    public static int attempt;
    public static int tick;
    /**
     * Progress code shared by both threads and used as an index into statusNames: 1 sending, 3
     * done, 4 failed, 5 timed out; the worker's read loop stops when the caller sets 5.
     */
    public static int state;
    public final static String[] spinnerFrames = { "/", "-", "\\", "|" };
    public final static String[] apnNames = { "CMWAP", "CMNET" };
    private static String logText;
    private static boolean useGateway = true;
    /**
     * Full-screen rectangle for the progress box, computed when the class loads, so the canvas
     * must exist before Settings is first used.
     */
    private static final int[] progressBox = { 0, 0, GameMain.getCanvas().screenWidth, GameMain.getCanvas().screenHeight };
    public static String lastUrl;
    private static String pendingUrl;
    public final static String[] statusNames = { "空闲", "发送", "接收", "完成", "失败", "超时" };
    /**
     * Set only by the running upload's worker at the end of run; upload polls it to leave its
     * drawing loop.
     */
    private static boolean finished = false;
    /**
     * The worker thread of the running upload. upload clears it when it stops waiting, so a
     * worker that is no longer the running one makes no further attempt and leaves the shared
     * fields to the upload that runs now.
     */
    private static Thread worker;

    /**
     * Only the first 32 entries are reachable, because encodeNumber takes 5 bits per digit.
     */
    public static final char[] digits36 = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
    public static String sessionKey;

    static {
        // The constructor also assigns instance, so this one Runnable is shared by every upload.
        Settings.instance = new Settings();
        Settings.requestData = null;
        Settings.responseData = null;
        Settings.buffers = new byte[40][];
        Settings.currentUrl = null;
        Settings.logLines = new String[40];
        Settings.attempt = 0;
        Settings.tick = 0;
        Settings.state = 0;
        Settings.logText = "";
        Settings.lastUrl = null;
        Settings.pendingUrl = null;
        Settings.finished = false;
        Settings.sessionKey = null;
    }

    private static void performRequest(String operation) {
        HttpConnection request = null;
        InputStream inStream = null;
        OutputStream outStream = null;
        // Records how far the request got, so a logged error such as "错误2:404" shows whether it
        // failed before writing, at the response code, or while reading.
        int step = 0;

        Settings.state = 1;
        try {
            request = openConnection(operation);
            request.setRequestMethod("POST");
            appendLog("与服务器建立连接...");
            step = 1;
            if (requestData != null) {
                outStream = ((OutputConnection)request).openOutputStream();
                outStream.write(requestData);
                outStream.close();
            }
            step = 2;
            // Any code other than 200 counts as failure; the body is not read and state becomes 4.
            if (request.getResponseCode() == 200) {
                appendLog("正在传输数据...");
                step = 3;
                inStream = ((InputConnection)request).openInputStream();
                step = 4;
                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                step = 5;

                int byteValue;
                while ((byteValue = inStream.read()) != -1) {
                    // Checked for every byte so a timeout declared by upload stops the read
                    // promptly; the partial data is then discarded.
                    if (state == 5) {
                        break;
                    }
                    outBuffer.write(byteValue);
                }
                step = 6;
                // responseData is published only after a complete read, and state 3 is what ends
                // the retry loop in run.
                if (state != 5 && worker == Thread.currentThread()) {
                    responseData = outBuffer.toByteArray();
                    state = 3;
                }
                inStream.close();
                inStream = null;
                outBuffer.close();
                outBuffer = null;
                if (outStream != null) {
                    outStream.close();
                    outStream = null;
                }
            }
            else {
                Settings.state = 4;
                appendLog("错误" + step + ":" + request.getResponseCode());
            }
            request.close();
            request = null;
        }
        catch (Exception error) {
            appendLog("错误" + step + ":" + error.getMessage());
            Settings.state = 4;
        }
        finally {
            try {
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
                if (outStream != null) {
                    outStream.close();
                    outStream = null;
                }
                if (request != null) {
                    request.close();
                    request = null;
                }
            }
            catch (Exception closeError) {
                appendLog("错误:" + closeError.getMessage());
                closeError.printStackTrace();
            }
        }
    }

    private static HttpConnection openConnection(String operation) {
        HttpConnection conn = null;
        try {
            // In this mode the request goes to a gateway address and the real host is named in the
            // X-Online-Host header.
            if (useGateway) {
                // The system property "gateway" (http://host:port) names another gateway.
                String gateway = System.getProperty("gateway");
                if (gateway == null) {
                    gateway = "http://10.0.0.172:80";
                }
                System.out.println("");
                System.out.println("=========================================");
                System.out.println(gateway + "/" + operation);
                System.out.println("X-Online-Host" + "api.examplestudio.example");
                System.out.println("=========================================");

                conn = (HttpConnection)Connector.open(gateway + "/" + operation, 3, true);
                conn.setRequestProperty("X-Online-Host", "api.examplestudio.example");
            }
            else {
                System.out.println("=========================================");
                System.out.println("http://api.examplestudio.example/" + operation);
                System.out.println("=========================================");

                conn = (HttpConnection)Connector.open("http://api.examplestudio.example/" + operation);
            }
        }
        catch (Exception error) {
            error.printStackTrace();
        }
        // Null when opening fails; performRequest then throws on setRequestMethod and logs step 0.
        return conn;
    }

    public static byte[] upload(String operation, byte[] data) {
        logText = "";
        requestData = data;
        pendingUrl = operation;
        String url = null;

        // 60秒超时
        long timeoutMs = 60000L;
        long deadline = System.currentTimeMillis() + timeoutMs;

        finished = false;
        int spinnerFrame = 0;

        // This deadline ends the wait: after 60 seconds state becomes 5 and the loop exits even if
        // the worker is still running; that worker then stops after its current attempt.
        long timeoutAt = System.currentTimeMillis() + 60000L;
        Thread requestThread = new Thread(instance);
        worker = requestThread;
        requestThread.start();

        while (!finished) {
            GameUtils.startFrameDelay();
            spinnerFrame = (spinnerFrame + 1) % 41;
            updateProgress(spinnerFrame);

            if (System.currentTimeMillis() > timeoutAt) {
                state = 5;
                worker = null;
                break;
            }
            GameUtils.waitForDelay();
        }

        // Any outcome other than 3 shows its status name, for example state 5 shows the timeout
        // label.
        if (state != 3) {
            BattleUi.showTitledMessage( statusNames[state]);
        }

        try {
            // A null response is skipped; malformed bytes throw and are reported by the failure
            // message below.
            parseResponse(responseData);
        }
        catch (Exception error) {
            url = new String(responseData);
            BattleUi.showTitledMessage( "上传失败！");
        }

        // Returns whatever the worker has stored, which is null when no attempt completed by this
        // point.
        return responseData;
    }

    /**
     * The reply is a big-endian short count followed by that many entries, each decoded by
     * readEntry.
     */
    private static void parseResponse(byte[] response) throws Exception {
        if (response != null) {
            ByteArrayInputStream inStream = new ByteArrayInputStream(response);
            DataInputStream inData = new DataInputStream(inStream);
            short entryCount = inData.readShort();

            for (int i = 0; i < entryCount; i++) {
                readEntry(inData);
            }
        }
    }

    /**
     * Entry layout is a short type, a byte field count, one type byte per field, then the values:
     * types 0 to 2 are byte, short and int and are kept, while 3 (long) and 4 (UTF string) are
     * read only to skip them. For example 00 00 01 00 00 is type 0 with one byte field of 0, which
     * shows the success message; a type-0 entry with no fields throws on fieldValues[0].
     */
    private static void readEntry(DataInputStream inData) throws Exception {
        short entryType = inData.readShort();
        byte fieldCount = inData.readByte();
        byte[] fieldTypes = new byte[fieldCount];
        inData.read(fieldTypes);
        int[] fieldValues = new int[fieldCount];

        for (int j = 0; j < fieldCount; j++) {
            if (fieldTypes[j] == 0) {
                fieldValues[j] = inData.readByte();
            }
            else if (fieldTypes[j] == 1) {
                fieldValues[j] = inData.readShort();
            }
            else if (fieldTypes[j] == 2) {
                fieldValues[j] = inData.readInt();
            }
            else if (fieldTypes[j] == 3) {
                inData.readLong();
            }
            else if (fieldTypes[j] == 4) {
                inData.readUTF();
            }
        }

        if (entryType == 0 && fieldValues[0] == 0) {
            BattleUi.showTitledMessage(  "上传成功！");
        }
    }

    private static void updateProgress(int frame) {
        BattleUi.showMessage(progressBox, logText, false);
        GameMain.getCanvas().flushBuffer();
    }

    private static void appendLog(String text) {
        // Each entry is prefixed with "<BR>", so the text begins with a separator; upload resets
        // it to empty.
        logText = logText + "<BR>" + text;
    }

    /**
     * The write order is the record format the server reads: tag, session key, two ints, settings,
     * the lengths of the saved arrays, two shorts, then the game state. Returns null if any write
     * throws.
     */
    public static byte[] buildPayload() {
        byte[] payload = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF("examplestudio");
            dataStream.writeUTF(getSessionKey());
            dataStream.writeInt(10);
            dataStream.writeInt(42 + 1);
            GameMain.writeSettings(dataStream);
            dataStream.writeShort(GameMain.stats.length);
            dataStream.writeShort(GameState.achievementDone.length);
            dataStream.writeShort(GameState.itemCounts.length);
            dataStream.writeShort(GameState.battleSlots.length);
            dataStream.writeShort(GameState.party.length);
            dataStream.writeShort(GameState.storedMonsters.length);
            dataStream.writeShort(GameState.ownedItems.length);
            dataStream.writeShort(GameState.questDone.length);
            dataStream.writeShort(0);
            dataStream.writeShort(20);
            GameMain.writeGameState(dataStream);
            payload = byteStream.toByteArray();
            dataStream.close();
            dataStream = null;
            byteStream.close();
            byteStream = null;
        }
        catch (Exception error) {
            error.printStackTrace();
        }
        return payload;
    }

    /**
     * Writes value in base 32, five bits per character, into a zero-filled buffer from the right,
     * and returns the last width characters, so short numbers are left-padded with '0' and long
     * ones keep only their low-order digits. Example: 43 is 1*32+11, giving "1b" for width 2. The
     * >>> shift treats value as unsigned.
     */
    public static String encodeNumber(long value, int width) {
        char[] buffer = new char[64];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = '0';
        }
        int pos = buffer.length;
        int shift = 5;
        long mask = (1 << shift) - 1;
        do {
            buffer[--pos] = digits36[(int)(value & mask)] ;
            value >>>= shift;
        }
        while (value != 0L);
        return new String(buffer, buffer.length - width, width);
    }

    public static String getSessionKey() {
        if (sessionKey == null) {
            // Built once from the current time (8 digits) and a random number (2 digits), then
            // reused for the rest of the run.
            sessionKey = encodeNumber(System.currentTimeMillis(), 8) + encodeNumber(GameUtils.randomInt(0, 100000), 2);
        }

        // Four two-digit fields precede the key; channelId is read at call time, so its current
        // value is embedded on every call.
        return (new StringBuffer()).append(encodeNumber(43L, 2)).append(encodeNumber(ChannelInfo.channelId, 2)).append(encodeNumber(15L, 2)).append(encodeNumber(100L, 2)).append(sessionKey).toString();
    }

    public static void setSessionKey(String key) {
        sessionKey = key;
        // The return value is ignored; when key is null this call generates a fresh key.
        getSessionKey();
    }

    public Settings() {
        instance = this;
    }

    public void run() {
        Settings.state = 0;
        Settings.attempt = 0;
        Settings.tick = 0;
        Settings.logText = "";
        Settings.currentUrl = Settings.pendingUrl;

        // At most three attempts; responseData is cleared first so a failed attempt never leaves
        // data from an earlier one.
        for (int retry = 0; retry < 3; retry++) {
            Settings.responseData = null;
            performRequest(Settings.pendingUrl);
            if (Settings.state == 3 || Settings.worker != Thread.currentThread()) {
                break;
            }
        }

        // finished is set last, after the shared request fields are cleared, and only by the
        // running upload's worker: an abandoned one would end a newer upload's wait.
        if (Settings.worker == Thread.currentThread()) {
            Settings.requestData = null;
            Settings.pendingUrl = null;
            Settings.finished = true;
        }
    }
}
