/*
 * Holds app-wide state in one lazily created instance: receive and send buffers for data transfer,
 * a socket-connected flag, a remaining-size value and an app-paused flag. Callers reach it through
 * getInstance; the socket flag also gates the background upgrade check in DownloadFileService.
 */
package daltetro.com.adas_android.utils;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import daltetro.com.adas_android.datatransfer.BlockingRecvBuffer;
import daltetro.com.adas_android.datatransfer.BlockingSendBuffer;

/**
 *  全局变量，全局缓冲区
 */

public class MyApplication extends Application{

	private static MyApplication instance = null;
	
	/** socket连接标志 */
	private boolean bIsSocketConnected = false;

	/** 发送缓冲区的大小 */
	private final static int SEND_BUFF_SIZE = 8204;
	
	/** 标志所剩余的空间大小 */
	private long mRemainSize = 0;
	
	/** 接收缓冲区 */
	private BlockingRecvBuffer mBlockingRecvBuffer ;
	
	/** 发送缓冲区 */
	private BlockingSendBuffer mBlockingSendBuffer;
	
	/** 
	 * 应用程序是否处于暂停状态的标记
	 */
	private boolean mIsAppPaused;

	private MyApplication(){
		this.mBlockingRecvBuffer = new BlockingRecvBuffer();
		this.mBlockingSendBuffer = new BlockingSendBuffer(MyApplication.SEND_BUFF_SIZE);
	}
	
	/**
	 * 获取MyApplication唯一实例
	 */
	public static MyApplication getInstance(){
		// Built on first use and reused until releaseMyApplication clears it.
		if(instance == null){
			instance = new MyApplication();
		}
		return instance;
	}
	
	/**
	 * 对接收缓冲区进行参数设置
	 * @param handler
	 * @param context
	 */
	public void setParams(Handler handler, Context context){
		// Gives the handler and context to the receive buffer only; the send buffer is left as it
		// is.
		this.mBlockingRecvBuffer.setHandler(handler);
		this.mBlockingRecvBuffer.setContext(context);
	}
	
	/**
	 * 获取接收缓冲区
	 */
	public BlockingRecvBuffer getBlockingRecvBuffer(){
		return this.mBlockingRecvBuffer;
	}
	
	/**
	 * 获取发送缓冲区
	 */
	public BlockingSendBuffer getBlockingSendBuffer(){
		return this.mBlockingSendBuffer;
	}
	
	/**
	 * 判断socket是否连接
	 */
	public boolean isbIsSocketConnected() {
		return bIsSocketConnected;
	}

	/**
	 * 设置socket连接标志
	 */
	public void setbIsSocketConnected(boolean bIsSocketConnected) {
		this.bIsSocketConnected = bIsSocketConnected;
	}

	/** 
	 * 获取剩余空间大小
	 */
	public long getRemainSize() {
		return mRemainSize;
	}
	
	/** 
	 * 设置剩余空间大小
	 */
	public void setRemainSize(long remainSize) {
		this.mRemainSize = remainSize;
	}
	
	public void setAppPaused(boolean isAppPaused) {
		this.mIsAppPaused = isAppPaused;
	}
	
	public boolean isAppPaused() {
		return this.mIsAppPaused;
	}
	
	public void releaseMyApplication(){
		// Clears the static instance, so the next getInstance builds a new object with fresh
		// buffers; anyone still holding this object sees null buffers.
		instance = null;
		this.mBlockingRecvBuffer = null;
		this.mBlockingSendBuffer = null;
	}
	
}
