/*
 * Reads the distribution channel number from the MIDlet's Channel-ID application property and
 * derives from it a channel-specific portal URL and an unlock code. The unlock code is "es:" plus
 * the session key from Settings, which itself embeds channelId, plus a two-character flag.
 */
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class ChannelInfo {

    private static ChannelInfo instance = null;
    private static String channelUrl = "http://portal.example";
    private static boolean initialized = false;

    public static int channelId = 999;

    public static String getChannelUrl() {
        try {
            // On a missing or non-numeric property channelId keeps its previous value, 999 at
            // first.
            channelId = Integer.parseInt(((MIDlet)GameMIDlet.instance).getAppProperty("Channel-ID"));
        }
        catch (Exception e) {
            System.err.println("读取CID失败！");
        }

        // channelUrl is static, so once a matching id sets it, it stays set for later calls.
        if (channelId == 130) {
            channelUrl = "http://portal-a.example/com.php?id=17";
        }
        else if (channelId == 190) {
            channelUrl = "http://portal-b.example/wap/provider?id=demo&ch=demo";
        }
        return channelUrl;
    }

    /**
     * Sends content as a text message to destination (an "sms://" address) through WMA. Any
     * failure, including a platform without SMS, returns false, so nothing is granted.
     */
    private static boolean sendSms(String destination, String content) {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection)Connector.open(destination);
            TextMessage message = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(content);
            conn.send(message);
            return true;
        }
        catch (Exception e) {
            System.err.println("短信发送失败：" + e);
            return false;
        }
        finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception e) {
            }
        }
    }

    public static String buildCode(int flag) {
        StringBuffer code = new StringBuffer();
        code.append("es:").append(Settings.getSessionKey());
        code.append(Settings.encodeNumber((long)flag, 2));
        return code.toString();
    }

    public static boolean sendUnlockSms(int flag) {
        try {
            // Refreshed before building the code because getSessionKey embeds channelId.
            channelId = Integer.parseInt(((MIDlet)GameMIDlet.instance).getAppProperty("Channel-ID"));
        }
        catch (Exception e) {
            System.err.println("读取CID失败！");
        }

        return sendUnlockCode(flag);
    }

    private static boolean sendUnlockCode(int flag) {
        boolean success = false;
        success = sendSms("sms://10660000", "J 272" + buildCode(flag));
        return success;
    }
}
