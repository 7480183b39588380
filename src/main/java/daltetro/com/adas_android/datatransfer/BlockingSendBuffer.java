/*
 * Fixed-capacity outgoing byte queue shared by a producer calling put and a network thread calling
 * send, guarded by one ReentrantLock. Between calls the buffer stays ready for reading: position 0
 * up to limit holds unsent bytes. put waits on notFull until the packet fits, and send writes what
 * it can to the socket channel, then signals notFull. A flag set through send or stop makes put
 * skip the packet and return true.
 */
package daltetro.com.adas_android.datatransfer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingSendBuffer {
    private ByteBuffer mByteBuffer;
    private boolean bIsException = false;
    
    private final Lock mLock;
    private final Condition notFull;
    private final Condition notEmpty;
    
    public BlockingSendBuffer(int capacity) {
    	this.mByteBuffer = ByteBuffer.allocate(capacity);
        ((Buffer) this.mByteBuffer).position(0);
        ((Buffer) this.mByteBuffer).limit(0);
       
        this.mLock = new ReentrantLock();
        this.notFull = mLock.newCondition();
        this.notEmpty = mLock.newCondition();
    }
    public boolean put(ByteBuffer buffer) {
    	mLock.lock();

        try {
            // E.g. capacity 1024 with 1000 unsent bytes makes a 30-byte packet wait until send
            // frees at least 6.
            while (((mByteBuffer.limit() - mByteBuffer.position())
                    + buffer.limit() > mByteBuffer.capacity()) && !bIsException) {
                notFull.await();
            } 
            if (!bIsException) {
                // compact moves unsent bytes to the front for appending; the limit and position
                // lines then restore read order.
                mByteBuffer.compact();
                mByteBuffer.put(buffer);
                ((Buffer) mByteBuffer).limit(mByteBuffer.position());
                ((Buffer) mByteBuffer).position(0);

                notEmpty.signal();

            }
           
        } catch(InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (IllegalArgumentException e) {
        } finally {
            mLock.unlock();
        }
        return bIsException;
    }    
    public void send(SelectionKey sKey, boolean exc){
    	mLock.lock();
      try {
    	  bIsException = exc;
    	  if (!bIsException)
    	  {
	          if (mByteBuffer.hasRemaining()) {
	              SocketChannel sc = (SocketChannel) sKey.channel();
	              sc.write(mByteBuffer);
	          }
    	  } 
    	  // Signalled on every call so a waiting put rechecks room and the flag.
    	  notFull.signal();
      } catch (IOException e) {
          e.printStackTrace();
      } finally {
          mLock.unlock();
      }
    }
    public void reset() {
        bIsException = false;
        ((Buffer) mByteBuffer).limit(0);
        ((Buffer) mByteBuffer).rewind();
        
   }
   public void stop() {
       bIsException = true;
       
   }
}
