/*
 * Frames a map as a packet: the map becomes JSON text encoded as UTF-8, and a 12-byte header goes
 * before it. The header holds three big-endian ints: a fixed token, the packet type and the
 * payload length, which leaves out the header itself.
 */
package daltetro.com.adas_android.datatransfer;

import org.json.JSONObject;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * 组包：12字节包头（token、类型、负载长度，大端）加UTF-8的JSON负载
 */
public class PacketComposer {
    private static final String BUFF_FORMAT = "utf-8";
    private static final int TOKEN_TO_ADAS = 0x12345678;
    private static final int HEAD_SIZE = 12;

    public ByteBuffer composePacket(PacketInfo.PackType packType, Map<String, Object> map) {
        byte[] payload = new JSONObject(map).toString().getBytes(Charset.forName(BUFF_FORMAT));
        ByteBuffer buffer = ByteBuffer.allocate(HEAD_SIZE + payload.length);
        buffer.put(composeHeadByte(packType, payload.length));
        buffer.put(payload);
        ((Buffer) buffer).flip();
        return buffer;
    }

    public byte[] composeHeadByte(PacketInfo.PackType packType, int length) {
        return ByteBuffer.allocate(HEAD_SIZE).putInt(TOKEN_TO_ADAS).putInt(packType.getType()).putInt(length).array();
    }
}
