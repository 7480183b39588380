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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Packets from PacketComposer, parsed by PacketAnalyzer, reach the handler whole however TCP cuts them. */
@RunWith(RobolectricTestRunner.class)
public class PacketAnalyzerTest {
    private final List<Message> mMessages = new ArrayList<>();
    private final PacketAnalyzer mAnalyzer = new PacketAnalyzer();

    public PacketAnalyzerTest() {
        mAnalyzer.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mMessages.add(Message.obtain(msg));
            }
        });
    }

    private static ByteBuffer packet(String key, Object value) {
        Map<String, Object> map = Collections.singletonMap(key, value);
        return new PacketComposer().composePacket(PacketInfo.PackType.PT_CMD, map);
    }

    private void receive(byte[] bytes, int from, int to) {
        mAnalyzer.put(ByteBuffer.wrap(bytes, from, to - from).slice());
        mAnalyzer.read();
    }

    @Test
    public void aComposedSettingRespReachesTheHandlerAsMessage273() throws Exception {
        ByteBuffer buffer = packet("settingResp", 0);
        assertEquals(0x12345678, buffer.getInt(0));
        assertEquals(PacketInfo.PackType.PT_CMD.getType(), buffer.getInt(4));
        assertEquals(buffer.limit() - 12, buffer.getInt(8));

        mAnalyzer.put(buffer);
        mAnalyzer.read();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mMessages.size());
        assertEquals(273, mMessages.get(0).what);
        assertEquals(0, ((JSONObject) mMessages.get(0).obj).getInt("settingResp"));
    }

    @Test
    public void aPacketSplitOverReadsAndTwoPacketsInOneReadAreParsedWhole() throws Exception {
        byte[] info = toBytes(packet("adasInfo", new JSONObject().put("version", "1.2.0")));
        receive(info, 0, 5);
        receive(info, 5, 12);
        receive(info, 12, 20);
        receive(info, 20, info.length);

        byte[] setting = toBytes(packet("settingResp", 1));
        byte[] md5 = toBytes(packet("md5CheckResult", true));
        byte[] both = new byte[setting.length + md5.length];
        System.arraycopy(setting, 0, both, 0, setting.length);
        System.arraycopy(md5, 0, both, setting.length, md5.length);
        receive(both, 0, both.length);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mMessages.size());
        assertEquals(2457, mMessages.get(0).what);
        assertEquals("1.2.0", ((JSONObject) mMessages.get(0).obj).getString("version"));
        assertEquals(273, mMessages.get(1).what);
        assertEquals(1, ((JSONObject) mMessages.get(1).obj).getInt("settingResp"));
        assertEquals(8738, mMessages.get(2).what);
        assertTrue(((JSONObject) mMessages.get(2).obj).getBoolean("md5CheckResult"));
    }

    private static byte[] toBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
