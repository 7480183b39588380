/*
 * Feeds PacketAnalyzer bytes built by PacketComposer, or by hand from its header, and checks which
 * Message codes and payloads reach a handler on the main looper. Each receive puts one slice and
 * then reads, so a test can cut a packet anywhere or join two. The collected messages are checked
 * in order after the looper is idled. A packet is a 12-byte header (token, type, payload length)
 * followed by a JSON payload.
 */
package daltetro.com.adas_android.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import daltetro.com.adas_android.view.CameraAdjustActivity;
import daltetro.com.adas_android.view.MainActivity;
import daltetro.com.adas_android.view.MyAdasFragment;

/** Packets from PacketComposer, parsed by PacketAnalyzer, reach the handler whole however TCP cuts them. */
@RunWith(RobolectricTestRunner.class)
public class PacketAnalyzerTest {
    private final List<Message> mMessages = new ArrayList<>();
    private final PacketAnalyzer mAnalyzer = new PacketAnalyzer();

    public PacketAnalyzerTest() {
        mAnalyzer.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) keeps a copy, because the Looper recycles the message it
                // passed in once handleMessage returns.
                mMessages.add(Message.obtain(msg));
            }
        });
    }

    private static ByteBuffer packet(String key, Object value) {
        Map<String, Object> map = Collections.singletonMap(key, value);
        return new PacketComposer().composePacket(PacketInfo.PackType.PT_CMD, map);
    }

    private void receive(byte[] bytes, int from, int to) {
        // slice starts a new buffer at byte from, so the analyzer sees only these to - from bytes,
        // as a single TCP read would give them.
        mAnalyzer.put(ByteBuffer.wrap(bytes, from, to - from).slice());
        mAnalyzer.read();
    }

    @Test
    public void aComposedSettingRespReachesTheHandlerAsMsgSettingResp() throws Exception {
        ByteBuffer buffer = packet("settingResp", 0);
        // The header is three ints: the token at offset 0, the type at 4, and at 8 the payload
        // length, which is the buffer's limit less the 12 header bytes.
        assertEquals(0x12345678, buffer.getInt(0));
        assertEquals(PacketInfo.PackType.PT_CMD.getType(), buffer.getInt(4));
        assertEquals(buffer.limit() - 12, buffer.getInt(8));

        mAnalyzer.put(buffer);
        mAnalyzer.read();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mMessages.size());
        assertEquals(MyAdasFragment.MSG_SETTING_RESP, mMessages.get(0).what);
        assertEquals(0, ((JSONObject) mMessages.get(0).obj).getInt("settingResp"));
    }

    @Test
    public void aPacketSplitOverReadsAndTwoPacketsInOneReadAreParsedWhole() throws Exception {
        byte[] info = toBytes(packet("adasInfo", new JSONObject().put("version", "1.2.0")));
        // Cutting at 5, 12 and 20 stops one byte into the type, then exactly at the header's end,
        // then 8 bytes into the JSON. The analyzer must keep partial header and body bytes across
        // reads.
        receive(info, 0, 5);
        receive(info, 5, 12);
        receive(info, 12, 20);
        receive(info, 20, info.length);

        byte[] setting = toBytes(packet("settingResp", 1));
        byte[] md5 = toBytes(packet("md5CheckResult", true));
        byte[] both = new byte[setting.length + md5.length];
        System.arraycopy(setting, 0, both, 0, setting.length);
        System.arraycopy(md5, 0, both, setting.length, md5.length);
        // Two whole packets in one read must be split at the first one's length, with the second
        // one kept and not dropped.
        receive(both, 0, both.length);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mMessages.size());
        assertEquals(MainActivity.MSG_DEVICE_INFO_RESP, mMessages.get(0).what);
        assertEquals("1.2.0", ((JSONObject) mMessages.get(0).obj).getString("version"));
        assertEquals(MyAdasFragment.MSG_SETTING_RESP, mMessages.get(1).what);
        assertEquals(1, ((JSONObject) mMessages.get(1).obj).getInt("settingResp"));
        assertEquals(MainActivity.MSG_UPDATE_STATE, mMessages.get(2).what);
        assertTrue(((JSONObject) mMessages.get(2).obj).getBoolean("md5CheckResult"));
    }

    /** A packet whose payload is given as text, valid JSON or not. */
    private static byte[] raw(PacketInfo.PackType type, String payload) {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        // copyOf pads the 12-byte header with zeros to header plus body, and the next line fills
        // those zeros. The length field is the UTF-8 byte count, not the string's length.
        byte[] bytes = Arrays.copyOf(new PacketComposer().composeHeadByte(type, body.length), 12 + body.length);
        System.arraycopy(body, 0, bytes, 12, body.length);
        return bytes;
    }

    private void receive(byte[] bytes) {
        receive(bytes, 0, bytes.length);
    }

    /** A bad token, bad JSON or a link reset mid-packet loses that packet only, not the ones after it. */
    @Test
    public void aBadOrCutPacketLosesOnlyItself() throws Exception {
        // None of the next four yields a message: cut-off JSON, 16 zero bytes whose first int is
        // not the token, broken JSON, and a file-start response with only respCode. The two
        // well-formed packets after them must still arrive as messages 0 and 1.
        receive(raw(PacketInfo.PackType.PT_FILE_START, "{\"fileType\":"));
        receive(new byte[16]);
        receive(raw(PacketInfo.PackType.PT_CMD, "{\"settingResp\":"));
        receive(raw(PacketInfo.PackType.PT_FILE_START_RESP, "{\"respCode\":1}"));
        receive(toBytes(packet("settingResp", 0)));
        receive(toBytes(new PacketComposer().composePacket(PacketInfo.PackType.PT_FILE_START_RESP,
                Collections.singletonMap("range", 4096))));

        byte[] md5 = toBytes(packet("md5CheckResult", true));
        // Cutting at 5 bytes stops inside the header and at 20 bytes inside the body. After each
        // reset the whole packet, sent again, must parse, which gives messages 2 and 3.
        receive(md5, 0, 5);
        mAnalyzer.reset();
        receive(md5);
        receive(md5, 0, 20);
        mAnalyzer.reset();
        receive(md5);
        // After the 20-byte cut is reset, the longer frame must parse alone, without the earlier
        // frame's stale bytes, to give the single MSG_PIC_RCVED.
        receive(raw(PacketInfo.PackType.PT_LEFT_FRAME, "a small frame"), 0, 20);
        mAnalyzer.reset();
        receive(raw(PacketInfo.PackType.PT_LEFT_FRAME, "the next frame, larger than the one cut"));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, mMessages.size());
        assertEquals(MyAdasFragment.MSG_SETTING_RESP, mMessages.get(0).what);
        assertEquals(MainActivity.MSG_FILE_START_RESP_RCVED, mMessages.get(1).what);
        assertEquals(4096, mMessages.get(1).obj);
        assertEquals(MainActivity.MSG_UPDATE_STATE, mMessages.get(2).what);
        assertEquals(MainActivity.MSG_UPDATE_STATE, mMessages.get(3).what);
        assertEquals(CameraAdjustActivity.MSG_PIC_RCVED, mMessages.get(4).what);
    }

    /**
     * Copies the bytes from position to limit, advancing the buffer, so each buffer can be read
     * this way only once.
     */
    private static byte[] toBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
