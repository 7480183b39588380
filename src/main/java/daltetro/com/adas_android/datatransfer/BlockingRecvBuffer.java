/*
 * Feeds received chunks into one PacketAnalyzer and triggers its parsing, passing the handler and
 * context straight through.
 */
package daltetro.com.adas_android.datatransfer;

import android.content.Context;
import android.os.Handler;

import java.nio.ByteBuffer;

public class BlockingRecvBuffer {
	private PacketAnalyzer mPacketAnalyzer;
	
	public BlockingRecvBuffer() {
		mPacketAnalyzer = new PacketAnalyzer();
	}
	public void setHandler(Handler handler) {
		mPacketAnalyzer.setHandler(handler);
	}
	public void setContext(Context context) {
		mPacketAnalyzer.setContext(context);
	}
	public void put(ByteBuffer recByteBuffer) { 
		// busy-wait until the analyzer has room for the incoming data
		while (true) {
			// Spins until pending plus incoming bytes fall below 32848, so progress needs read
			// draining the analyzer on another thread; e.g. 32800 pending plus a 48-byte chunk
			// keeps waiting.
			if (mPacketAnalyzer.getBufferLength() + recByteBuffer.limit() < mPacketAnalyzer.getMaxBufferSize()) {
				break;
			}
		}
		this.mPacketAnalyzer.put(recByteBuffer);
	}
	public void read() {
		if (mPacketAnalyzer.getBufferLength() > 0) {
			mPacketAnalyzer.read();
		}
	}
	public void reset() {
		this.mPacketAnalyzer.reset();
	}
}
