/*
 * Non-blocking TCP client. connect starts a thread that opens a SocketChannel, registers it with a
 * Selector for reads and writes, runs one probe select, reports onSocketConnected, and then polls
 * with selectNow while mIsRunning is true. Received bytes go to the listener, and writable keys
 * are handed to the application's shared send buffer. Any I/O error ends in disConnect, which
 * stops the loop and calls onSocketDisconnect. close tears down the selector and channel from the
 * caller's thread and resets the shared flag and buffers held in MyApplication.
 */
package daltetro.com.adas_android.connection.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

import daltetro.com.adas_android.utils.MyApplication;

public class TCPClient {
    /**
     * A fresh buffer of this size is allocated for each read, so one read returns at most this
     * many bytes.
     */
    private static final int READ_BUFF_SIZE = 16408;

    private SocketChannel mChannel = null;
    private Selector mSelector;
    /**
     * This is volatile because isConnecting reads it from the service's threads while connect
     * writes it.
     */
    private volatile Thread mConnectThread;

    private TCPClientEventListener mEventListener = null;
    private String mRemoteIp = null;
    private int mPort = 0;

    /**
     * Written from the service and read by the socket thread.
     */
    private volatile boolean mIsRunning = true;      //true:线程执行、false:暂停线程


    public TCPClient() {

    }
    /**
     * @param remoteIp 远程ip地址
     */
    public void connect(String remoteIp, int port, TCPClientEventListener tcel) {
        // The address and listener must be stored before connect() starts the thread that reads
        // them.
        this.mRemoteIp = remoteIp;
        this.mPort = port;
        this.mEventListener = tcel;
        mIsRunning = true;
        connect();
    }
    /**
     * 开启
     */
    private void connect() {
        MyConnectRunnable connect = new MyConnectRunnable();
        mConnectThread = new Thread(connect);
        mConnectThread.start();
    }

    /**
     * @return true : 上次的连接仍在建立中
     */
    public boolean isConnecting() {
        // This is true only while the connect thread is alive and the shared flag says not
        // connected. Once onSocketConnected sets the flag, the live listening thread no longer
        // counts as connecting.
        return mConnectThread != null && mConnectThread.isAlive()
                && !MyApplication.getInstance().isbIsSocketConnected();
    }

    /**
     * @return true : 已连接; false : 已断开
     */
    public boolean isConnect() {
        // A channel must have been opened. mChannel starts null, and close sets it back to null.
        return mChannel.isConnected();
    }

    /**
     * 关闭
     */
    public void close() {
        // Clearing mIsRunning makes the listening loop exit on its next pass. Closing the selector
        // makes a selectNow running on that thread throw ClosedSelectorException, which leads to
        // disConnect.
        mRemoteIp = null;
        mPort = 0;
        mIsRunning = false;

        try {
            if (mSelector != null) {
                mSelector.close();
                mSelector = null;
            }

            if (mChannel != null) {
                mChannel.close();
                mChannel = null;
            }

            // Every close leaves the shared flag false and the buffers reset, whether or not a
            // channel existed. The send buffer is also stopped.
            MyApplication.getInstance().setbIsSocketConnected(false);
            MyApplication.getInstance().getBlockingSendBuffer().reset();
            MyApplication.getInstance().getBlockingSendBuffer().stop();
            MyApplication.getInstance().getBlockingRecvBuffer().reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 重新链接
     */
    public void reConnect() {
        close();
        connect();
    }

    /**
     * @return true : 已连接; false : 已断开
     */
    public boolean canConnectServer() {
        boolean result = false;
        if (isConnect()) {
            try {
                // One urgent byte is sent. If sending throws, the result stays false.
                mChannel.socket().sendUrgentData(0xff);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }



    public boolean isRunning() {
        return mIsRunning;
    }

    public void setRunning(boolean isRunning) {
        this.mIsRunning = isRunning;
    }

    /**
     * 端口监听
     */
    private void onPortListening() {
        try {
            // selectNow does not block, so this loop spins until setRunning(false) or close clears
            // the flag.
            while (isRunning()) {
                if (mSelector != null) {
                    int n = mSelector.selectNow();
                    if (n > 0) {
                        for (SelectionKey key : mSelector.selectedKeys()) {
                            if (key.isReadable()) {
                                ByteBuffer buffer = ByteBuffer.allocate(READ_BUFF_SIZE);
                                SocketChannel sc = (SocketChannel) key.channel();
                                int length = sc.read(buffer);
                                // -1 means the peer closed the stream. Closing the channel cancels
                                // its key, so the interestOps call below throws
                                // CancelledKeyException and the loop ends through disConnect.
                                if (length == -1) {
                                    sc.close();
                                } else {
                                    // After the read, position equals length. Setting limit and
                                    // then flipping gives position 0 and limit length. For
                                    // example, a 20-byte read yields 20 readable bytes.
                                    if (length > 0) {
                                        ((Buffer) buffer).limit(length);
                                        ((Buffer) buffer).flip();
                                        if (mEventListener != null) {
                                            mEventListener.onMsgReceived(buffer);
                                        }
                                    }
                                }
                            } else if (key.isValid() && key.isWritable()) {
                               // OP_WRITE stays set, so this hands the key to the send buffer
                               // whenever the socket can accept data.
                               MyApplication.getInstance().getBlockingSendBuffer().send(key,false);
                            }
                            //需要释放key，否则会一直有数据
                            key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                            // Removing while iterating selectedKeys can raise
                            // ConcurrentModificationException, which ends the loop through
                            // disConnect.
                            mSelector.selectedKeys().remove(key);
                        }
                    }
                }
            }
        } catch (IOException | ClosedSelectorException | CancelledKeyException e) {
            disConnect();
        } catch (Exception e){disConnect();}
    }

    /**
     * @return -1：链接错误,0:链接成功
     */
    private int isChannelSuccessful(){
        // This is one non-blocking probe right after registration, and only the first selected key
        // is examined. It returns 0 when nothing is ready or the key is handled. It returns -1
        // only on I/O, closed-selector or cancelled-key errors, after disConnect has already run.
        // Bytes read here are discarded.
        int result = 0;
        try {
            if (mSelector.selectNow() > 0) {
                Set<SelectionKey> keys = mSelector.selectedKeys();
                Iterator<SelectionKey> itor = keys.iterator();
                SelectionKey key = itor.next();
                if (key.isReadable()) {
                    ByteBuffer buffer = ByteBuffer.allocate(READ_BUFF_SIZE);
                    SocketChannel sc = (SocketChannel) key.channel();
                    int length = sc.read(buffer);
                    if (length == -1) {
                        sc.close();
                    }
                } else if (key.isValid() && key.isWritable()) {
                }
                //需要释放key，否则会一直有数据
                key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                mSelector.selectedKeys().remove(key);
            }
        } catch (IOException | ClosedSelectorException | CancelledKeyException e) {
            result = -1;
            disConnect();
        } catch (ConcurrentModificationException e) {} catch (Exception e){
        }
        return result;
    }

    /**
     * 断开连接
     */
    private void disConnect(){
        // The loop is stopped before the send buffer and the listener are called. mEventListener
        // must have been set by connect.
        setRunning(false);
        MyApplication.getInstance().getBlockingSendBuffer().send(null,true);
        mEventListener.onSocketDisconnect();
    }
    private class MyConnectRunnable implements Runnable{


        @Override
        public void run() {
            try{
                // This runs on mConnectThread. SocketChannel.open(address) connects in blocking
                // mode, so it waits until the connect succeeds or throws.
                SocketAddress ad = new InetSocketAddress(mRemoteIp, mPort);//IP、PORT
                mChannel = SocketChannel.open(ad);
                if (mChannel != null) {
                    mChannel.socket().setTcpNoDelay(false);
                    mChannel.socket().setKeepAlive(true);
                    mChannel.socket().setSoTimeout(3000);
                    // A channel must be non-blocking before it can be registered with a Selector,
                    // otherwise register throws.
                    mChannel.configureBlocking(false);
                    if (mChannel.isConnected()) {//链接是否成功
                        mSelector = Selector.open();
                        mChannel.register(mSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        // onPortListening starts only after onSocketConnected returns. The
                        // service's callback sets mIsRunning true again.
                        if (isChannelSuccessful() == 0) {
                            mEventListener.onSocketConnected();
                            onPortListening();
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                disConnect();
            }catch (Error err){
                err.printStackTrace();
                disConnect();
            }

        }
    }
    /**
     * Every callback arrives on the connect thread, not on the thread that called connect.
     */
    public interface TCPClientEventListener {
        void onSocketConnected();
        void onMsgReceived(ByteBuffer data);
        void onSocketDisconnect();
    }
}
