/*
 * Reassembles framed packets from a byte stream and acts on each by type. put appends received
 * bytes to a 32848-byte buffer; read alternates between reading a 12-byte header (token, type,
 * payload length) and consuming that payload, possibly across several read calls. Text payloads
 * are accumulated and parsed as JSON before being posted to the Handler, completed file or frame
 * bytes are decoded or saved, and replies are composed into packets queued on the application's
 * shared BlockingSendBuffer. Between calls unparsed bytes sit at the front of mBuffer, counted by
 * mBufferLength.
 */
package daltetro.com.adas_android.datatransfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import daltetro.com.adas_android.model.Model;
import daltetro.com.adas_android.utils.MyApplication;
import daltetro.com.adas_android.utils.Utils;
import daltetro.com.adas_android.view.CameraAdjustActivity;
import daltetro.com.adas_android.view.MainActivity;
import daltetro.com.adas_android.view.MyAdasFragment;

public class PacketAnalyzer {
    private static final String BUFF_FORMAT = "utf-8";

    private static final String JSON_KEY_FILE_TYPE = "fileType";
    private static final String JSON_KEY_FILE_LENGTH = "fileLen";
    private static final String JSON_KEY_FILE_NAME = "fileName";
 
    /**
     * A header whose first int differs from this value makes parseHead discard everything
     * buffered.
     */
    private final static int TOKEN_FROM_ADAS            = 0x12345678;
	/**
	 * Capacity of mBuffer; BlockingRecvBuffer holds back a chunk until pending plus incoming bytes
	 * fit below it.
	 */
	public final static int PARSE_BUFF_SIZE = 32848;
	private PacketInfo mPacketHead;
    private Handler mHandler;
    private Context mContext;
	/**
	 * These three strings collect UTF-8 text across chunks until the payload's final chunk arrives
	 * and the text is parsed as JSON.
	 */
	private String mStrFile = "";
	private String mStrResp = "";
	private String mStrDeviceResp = "";
	/**
	 * Bytes of the current file already copied into mFileDataByte, whose size comes from
	 * mFileInfo.fileLen.
	 */
	private int mValidDataLength;
	private byte[] mFileDataByte;
	/**
	 * Same pairing for frame packets, sized by the frame's own payloadLength.
	 */
	private byte[] mNormalFileDataByte;
	private int mNormalValidDataLength;

	private long mRemainSize = 0;
	private ByteBuffer mBuffer = ByteBuffer.allocate(PARSE_BUFF_SIZE);
    /**
     * Number of unparsed bytes held at the start of mBuffer.
     */
    private int mBufferLength = 0;
    private FileInfo mFileInfo = new FileInfo();
    /**
     * Bytes of the current payload not consumed yet; a payload split over several reads counts
     * down here.
     */
    private int mPayloadRestLength;
    /**
     * True while waiting for a header, false while consuming its payload.
     */
    private boolean bIsReadingHead = true;
    
    public void setHandler(Handler handler) {
    	this.mHandler = handler;
    }
    public void setContext(Context context) {
    	this.mContext = context;
    }
	/**
	 * Drops buffered bytes and returns to header parsing; partial file bytes, file-start text and
	 * response text are not cleared.
	 */
	public void reset() {
		((Buffer) mBuffer).limit(0);
		((Buffer) mBuffer).rewind();
		mBufferLength = 0;
		bIsReadingHead = true;
		mStrDeviceResp = "";
		mNormalFileDataByte = null;
	}
    public void put(ByteBuffer byteBuffer) {
    	// The explicit position after compact is needed because, after a put with no read between,
    	// compact leaves position at capacity rather than after the pending bytes.
    	mBuffer.compact();
    	((Buffer) mBuffer).position(mBufferLength);
    	if (byteBuffer != null) {
        	this.mBuffer.put(byteBuffer);
        	// The chunk's limit is counted as bytes added, so it must start at position 0; e.g. 20
        	// pending plus a 48-byte chunk gives 68.
        	this.mBufferLength += byteBuffer.limit();
    	}
    	((Buffer) mBuffer).position(0);
    	
    }
    public void read() {
    	if (mPacketHead == null) {
    		mPacketHead = new PacketInfo();
    	}
    	while (mBufferLength > 0) {
    		// Each pass moves unconsumed bytes to the front and limits the view to them, so a step
    		// starts at index 0 with exactly mBufferLength bytes remaining.
    		mBuffer.compact();
    		((Buffer) mBuffer).position(0);
    		((Buffer) mBuffer).limit(mBufferLength);
    		if (bIsReadingHead) {
    			// False means fewer than 12 bytes are buffered or the token was wrong; either way
    			// parsing waits for the next put.
    			if (parseHead() == false) {
    				break;
    			}   				
    		}
    		// Checked again instead of using else so a header and its payload are handled in one
    		// pass; e.g. a heartbeat with payloadLength 0 and nothing after it still reaches
    		// consumePartBuffer with 0 bytes to take.
    		if (!bIsReadingHead) {
    			parsePayload();
    		}
    	}
    	
    }
    
    private boolean parseHead() {
    	boolean bRet = false;
    	// Reads three big-endian ints, the ByteBuffer default order, only once all 12 bytes are
    	// present.
    	if (this.mBufferLength >= mPacketHead.SIZE) {
    		mPacketHead.token = mBuffer.getInt();
    		if (mPacketHead.token == TOKEN_FROM_ADAS) {
    			mPacketHead.type = PacketInfo.PackType.getPackType(mBuffer.getInt());
    			mPacketHead.payloadLength = mBuffer.getInt();
    			mPayloadRestLength = mPacketHead.payloadLength;
    			mBufferLength -= mPacketHead.SIZE;
    			bIsReadingHead = false;
    			bRet = true;
    		}
    		else {
    			// An unknown token drops all buffered data rather than scanning ahead for a
    			// header.
    			this.bIsReadingHead = true;
    			mBufferLength = 0;
    			((Buffer) mBuffer).clear();

    		}
    	}   	
    	return bRet;
    }
    private void parsePayload() {
    	boolean bRet = false;
    	// Fewer bytes than the payload still needs, so the whole chunk is a middle part; e.g.
    	// payload 1000 with 300 buffered leaves 700 for later reads.
    	if (mBufferLength < mPayloadRestLength) {
    		consumeWholeBuffer();
    		mPayloadRestLength -= mBufferLength;
    		mBufferLength = 0;
    	} else {
    		// Otherwise the payload ends here: only its last mPayloadRestLength bytes are consumed
    		// and any following bytes stay for the next header.
    		bRet = consumePartBuffer();
    		if (bRet) {
    			mBufferLength -= mPayloadRestLength;
    			mPayloadRestLength = 0;
    			bIsReadingHead = true;
                           
    		} else {
    			// Only a failed file-start parse returns false, and then the whole buffer is
    			// discarded.
    			this.bIsReadingHead = true;
    			mBufferLength = 0;
    			((Buffer) mBuffer).clear();

    		}
    	}   	
  
    }
    /**
     * Reads from the current position to the limit, which covers exactly mBufferLength bytes of a
     * payload that continues in a later read.
     */
    private void consumeWholeBuffer() {
 	   switch (mPacketHead.type) {
  		case PT_CMD:
  			CharBuffer charBuffer;
  			try {
  				charBuffer = Charset.forName(BUFF_FORMAT).newDecoder().decode(mBuffer);
  				mStrDeviceResp += charBuffer.toString();
  			} catch (CharacterCodingException e) {
  				e.printStackTrace();
  			}
  			break;
  			
  		case PT_FILE_START:
  			//restart
  			mValidDataLength = 0;
  			mFileDataByte = null;
  			try {
  				charBuffer = Charset.forName(BUFF_FORMAT).newDecoder().decode(mBuffer);
  				mStrFile += charBuffer.toString();
  			} catch (CharacterCodingException e) {
  				e.printStackTrace();
  			}
  			break;
  		case PT_FILE_SENDING:
  			// The file array is allocated on the first chunk using fileLen from the preceding
  			// file-start packet.
  			if (mFileDataByte == null) {
  				mFileDataByte = new byte[this.mFileInfo.fileLen];
  				mValidDataLength = 0;
  			}
  			byte[] tempFileByteArr = new byte[mBufferLength];
  			mBuffer.get(tempFileByteArr);
  			// Copies at most the bytes still missing, so bytes beyond fileLen are ignored; e.g.
  			// fileLen 100, 90 stored and 30 arriving copies 10.
  			int minLength = mFileInfo.fileLen - mValidDataLength;
  			if (minLength > mBufferLength) {
  				minLength = mBufferLength;
  			}
  			System.arraycopy(tempFileByteArr, 0, mFileDataByte, mValidDataLength, minLength);
  			mValidDataLength += minLength;
  			
  			if (mValidDataLength >= mFileInfo.fileLen) {
  				mValidDataLength = 0;
  				//need add deal the byte data here
  				
  				mFileDataByte = null;
  			}
  			break;
  		case PT_FILE_START_RESP:
  			try {
  				charBuffer = Charset.forName(BUFF_FORMAT).newDecoder().decode(mBuffer);
  				mStrResp += charBuffer.toString();
  			} catch (CharacterCodingException e) {
  				e.printStackTrace();
  			}
  			break;
  		// A heartbeat is answered by queueing a PT_HEART_BEAT_RESP packet.
  		case PT_HEART_BEAT:
  			Map<String, Object> map = new HashMap<String, Object>();
	      	map.put("", "");
	      	sendMsg(PacketInfo.PackType.PT_HEART_BEAT_RESP, map);
	      	break;
  		case PT_LEFT_FRAME:
  			// Frames use their own array sized by this packet's payloadLength, so a frame leaves a
  			// file in progress untouched.
  			if (mNormalFileDataByte == null) {
  				mNormalFileDataByte = new byte[mPacketHead.payloadLength];
  				mNormalValidDataLength = 0;
  			}
  			byte[] tempFileByte = new byte[mBufferLength];
  			mBuffer.get(tempFileByte);
  			int minFrameLength = mPacketHead.payloadLength - mNormalValidDataLength;
  			if (minFrameLength > mBufferLength) {
  				minFrameLength = mBufferLength;
  			}
  			System.arraycopy(tempFileByte, 0, mNormalFileDataByte, mNormalValidDataLength, minFrameLength);
  			mNormalValidDataLength += minFrameLength;
  			
  			if (mNormalValidDataLength >= mPacketHead.payloadLength) {
  				mNormalValidDataLength = 0;
  				//need add deal the byte data here
  				
  				mNormalFileDataByte = null;
  			}
  			break;
  		default:
  			break;
       }
    }
    
    /**
     * Consumes the final mPayloadRestLength bytes of the current payload and completes its
     * handling; returns false only when a file-start description cannot be decoded or parsed.
     */
    private boolean consumePartBuffer() {
    	boolean bRet = true;
    	CharBuffer charBuffer;
    	switch (mPacketHead.type) {
    	case PT_CMD:

    		// The text ends here, so the accumulated response is parsed as JSON and dispatched; a
    		// decode or parse failure discards it.
    		byte[] requestByte = new byte[mPayloadRestLength];
    		mBuffer.get(requestByte, 0, mPayloadRestLength);
    		try {
				charBuffer = Charset.forName(BUFF_FORMAT).newDecoder().decode(ByteBuffer.wrap(requestByte));
				mStrDeviceResp = mStrDeviceResp+charBuffer.toString();
				sendDeviceInfoMessage();
			} catch (CharacterCodingException | JSONException e) {
				e.printStackTrace();
				mStrDeviceResp = "";
			}
    		break;
    	case PT_FILE_START:
			//restart
    		mValidDataLength = 0;
			mFileDataByte = null;
    		byte[] payloadBytes = new byte[mPayloadRestLength];
    		mBuffer.get(payloadBytes, 0, mPayloadRestLength);

    		try {
				charBuffer = Charset.forName(BUFF_FORMAT).newDecoder().decode(ByteBuffer.wrap(payloadBytes));
				mStrFile = mStrFile+charBuffer.toString();
				
				// The combined text must be a JSON object with fileType, fileLen and fileName; a
				// missing key or bad syntax leads to the catch and a failure reply.
				JSONObject jsonObject = new JSONObject(mStrFile);
				mStrFile = "";
				mFileInfo.fileType = FileInfo.FileType.getFileType(jsonObject.getInt(JSON_KEY_FILE_TYPE));
				mFileInfo.fileLen = jsonObject.getInt(JSON_KEY_FILE_LENGTH);
				mFileInfo.fileName = jsonObject.getString(JSON_KEY_FILE_NAME);
				
     		} catch (CharacterCodingException | JSONException e) {
				e.printStackTrace();
				mStrFile = "";
				//could not dispose the packet, so send the fail back.
				sendFileStartRespByType(false);
				bRet = false;
				break;
			}
    		sendFileStartRespByType(true);
    		break;
    	case PT_FILE_SENDING:
			if (mFileDataByte == null) {
				mFileDataByte = new byte[this.mFileInfo.fileLen];
				mValidDataLength = 0;
			}
			byte[] tempByteArr = new byte[mPayloadRestLength];
  			mBuffer.get(tempByteArr, 0, mPayloadRestLength);
  			int minLength = mFileInfo.fileLen - mValidDataLength;
  			if (minLength > mPayloadRestLength) {
  				minLength = mPayloadRestLength;
  			}
  			System.arraycopy(tempByteArr, 0, mFileDataByte, mValidDataLength, minLength);
  			mValidDataLength += minLength;
  			
  			// Once fileLen bytes are stored the file is handed to dealFileByType and the array
  			// released for the next transfer.
  			if (mValidDataLength >= mFileInfo.fileLen) {
  				mValidDataLength = 0;
  				dealFileByType(mFileDataByte);  				
  				mFileDataByte = null;
  			}
    		break;
    	case PT_FILE_START_RESP:
    		byte[] respByte = new byte[mPayloadRestLength];
    		mBuffer.get(respByte, 0, mPayloadRestLength);

    		try {
				charBuffer = Charset.forName(BUFF_FORMAT).newDecoder().decode(ByteBuffer.wrap(respByte));
				mStrResp = mStrResp+charBuffer.toString();
				
				// Parses the accumulated reply text and posts its range value; the text is cleared
				// on either outcome.
				sendUpgradeMessage();
				
			} catch (CharacterCodingException | JSONException e) {
				e.printStackTrace();
				mStrResp = "";
			}
    		break;
    	case PT_HEART_BEAT:
    		Map<String, Object> map = new HashMap<String, Object>();
	      	map.put("", "");
	      	sendMsg(PacketInfo.PackType.PT_HEART_BEAT_RESP, map);
	      	break;
    	case PT_LEFT_FRAME:
    		if (mNormalFileDataByte == null) {
  				mNormalFileDataByte = new byte[mPacketHead.payloadLength];
  				mNormalValidDataLength = 0;
  			}
    		byte[] tempFileByte = new byte[mPayloadRestLength];
  			mBuffer.get(tempFileByte, 0, mPayloadRestLength);
  			int minFrameLength = mPacketHead.payloadLength - mNormalValidDataLength;
  			if (minFrameLength > mBufferLength) {
  				minFrameLength = mBufferLength;
  			}
  			System.arraycopy(tempFileByte, 0, mNormalFileDataByte, mNormalValidDataLength, minFrameLength);
  			mNormalValidDataLength += minFrameLength;
  			
  			if (mNormalValidDataLength >= mPacketHead.payloadLength) {
  				mNormalValidDataLength = 0;
  				// A completed frame is always treated as a picture and decoded to a Bitmap.
  				mFileInfo.fileType = FileInfo.FileType.FT_PIC;
  				dealFileByType(mNormalFileDataByte);  				
  				mNormalFileDataByte = null;
  			}
  			break;
	    default:
	    	break;
    
               }
    	
    	return bRet;
    }
    
    /**
     * Replies to a file-start packet according to the announced type; upgrade and unknown types
     * get no reply.
     */
    private void sendFileStartRespByType (boolean baResult) {
    	switch (mFileInfo.fileType) {
    	// Pictures get RS_OK when the description parsed and RS_ERROR otherwise.
    	case FT_PIC:
    		if (baResult) {
    			sendFileStartMsg(FileInfo.RespCode.RS_OK);
    		}
    		else {
    			sendFileStartMsg(FileInfo.RespCode.RS_ERROR);
    		}
    		break;
    	case FT_LOG:
    		// Log files are answered from a new thread that checks storage; the reply depends on
    		// space only, not on baResult.
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					// A cached remaining size of 0 triggers a fresh query; e.g. 500 bytes free and
					// fileLen 200 leaves 300, which is cached and answered with RS_OK, while a
					// negative result gets RS_NO.
					mRemainSize = MyApplication.getInstance().getRemainSize();
					if (mRemainSize == 0) {
						mRemainSize = Utils.availableSpaceSize(mContext);
					}
		    		if (mRemainSize < mFileInfo.fileLen) {
		    			// Short of space, Utils.deleteFile is given the missing amount and its
		    			// result becomes the new remaining size.
		    			mRemainSize = Utils.deleteFile(mFileInfo.fileLen - mRemainSize, mContext);
		    		}
		    		else {
		    			mRemainSize = mRemainSize - mFileInfo.fileLen;
		    		}
		    		MyApplication.getInstance().setRemainSize(mRemainSize);
		    		
		    		if (mRemainSize >= 0) { // enough space for the file
		    			sendFileStartMsg(FileInfo.RespCode.RS_OK);
		    		}
		    		else {
		    			sendFileStartMsg(FileInfo.RespCode.RS_NO);
		    		}
				}
			}).start();
    		break;
    	case FT_UPGRADE:
    	default:
    		break;
    	}
    }
    /**
     * Acts on a fully assembled payload: pictures are decoded and posted to the Handler, logs are
     * written to a file named by the sender.
     */
    private void dealFileByType (byte[] byBuffer) {
    	switch (mFileInfo.fileType) {
    	case FT_PIC:
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// decodeByteArray returns null for data it cannot decode, and that null is still
			// posted as msg.obj.
			Bitmap bitmap = BitmapFactory.decodeByteArray(byBuffer, 0, byBuffer.length, opts);
			Message msg = mHandler.obtainMessage();
			msg.what = CameraAdjustActivity.MSG_PIC_RCVED;
			msg.obj = bitmap;
			mHandler.sendMessage(msg);
    		break;
    	case FT_LOG:
    		try {
    			String logPath = mContext.getFilesDir() + Model.LOG_FILE_SAVE_FOLDER;
				File logFile = new File(logPath, mFileInfo.fileName);
				// Writes only when the resolved path stays inside the log folder, so a name such
				// as ../x produces no file.
				if (logFile.getCanonicalPath().startsWith(new File(logPath).getCanonicalPath() + File.separator)) {
					try (FileOutputStream fos =new FileOutputStream(logFile)) {
						// Writes mFileDataByte, which holds the completed log bytes when this is
						// called.
						fos.write(mFileDataByte);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
    		break;
    	case FT_UPGRADE:
    	case FT_UNKNOWN:
    	default:
    		break;
    	}
    }
    private void sendFileStartMsg(FileInfo.RespCode code) {
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put(JSON_KEY_FILE_TYPE, mFileInfo.fileType.getFileType());
    	map.put("respCode", code.getRespCode());
      	sendMsg(PacketInfo.PackType.PT_FILE_START_RESP, map);
    	
    }
	/**
	 * Queues onto the shared send buffer, whose put waits while the buffer lacks room until the
	 * sender drains it.
	 */
	private void sendMsg(PacketInfo.PackType packType, Map<String, Object> map) {
	      PacketComposer packetComposer = new PacketComposer();
	      ByteBuffer buffer = packetComposer.composePacket(packType, map);
	      MyApplication.getInstance().getBlockingSendBuffer().put(buffer);
	}
    /**
     * The first of adasInfo, settingResp and md5CheckResult present chooses the message code; if
     * none is present the message is still sent without what or obj being set here.
     */
    private void sendDeviceInfoMessage() throws JSONException {
		  JSONObject jsonObject = new JSONObject(mStrDeviceResp);
		  Message message = mHandler.obtainMessage();
		  if (jsonObject.has("adasInfo")) {
			  message.what = MainActivity.MSG_DEVICE_INFO_RESP;
			  message.obj = jsonObject.get("adasInfo");
		  }
		  else if (jsonObject.has("settingResp")) {
			  message.what = MyAdasFragment.MSG_SETTING_RESP;
			  message.obj = jsonObject;		  
		  }
		  else if (jsonObject.has("md5CheckResult")) {
			  message.what = MainActivity.MSG_UPDATE_STATE;
			  message.obj = jsonObject;		  
		  }
		  mHandler.sendMessage(message);
		  
		  mStrDeviceResp = "";
	}
	/**
	 * Requires an integer range key; otherwise the JSONException reaches consumePartBuffer, which
	 * clears mStrResp.
	 */
	private void sendUpgradeMessage() throws JSONException {
		JSONObject jsonObject = new JSONObject(mStrResp);
		int iPercent = jsonObject.getInt("range");
		Message message = mHandler.obtainMessage();
		message.what = MainActivity.MSG_FILE_START_RESP_RCVED;
		message.obj = iPercent;
		mHandler.sendMessage(message);	
		mStrResp = "";
	}
	public int getBufferLength() {
		return mBufferLength;
	}
	public int getMaxBufferSize() {
		return PacketAnalyzer.PARSE_BUFF_SIZE;
	}
}
