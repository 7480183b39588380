package daltetro.com.adas_android.datatransfer;

/**
 * Packet header made of three 4-byte ints (token, type code, payload length), hence SIZE is 12.
 */
public class PacketInfo
{
	public  final int SIZE = 12;

	public  int token;
	public PackType type;
	public int payloadLength;
	
	  public enum PackType {
		  PT_NONE(0),
		  PT_STATUS (1),
		  PT_CMD(2),
		  PT_LOG(3),
		  PT_FILE_START(4),
		  PT_FILE_SENDING(5),
		  PT_FILE_START_RESP(6),
		  PT_HEART_BEAT(7),
		  PT_HEART_BEAT_RESP(8),
		  PT_LEFT_FRAME(9);
		  
		    private int type;

		    private PackType(int type){
		    	this.type = type;
		    }

		    public int getType(){
		        return this.type;
		    }

		    /**
		     * Codes outside 0..9 map to PT_NONE, which has no handling in PacketAnalyzer. The
		     * numbers must match the peer's encoding.
		     */
		    public static PackType getPackType(int type){
		    	PackType rType = PT_NONE;
		    	switch(type){
		    	case 0:
		    		rType = PT_NONE;
		    		break;
		    	case 1:
		    		rType = PT_STATUS;
		    		break;
		    	case 2:
		    		rType = PT_CMD;
		    		break;
		    	case 3:
		    		rType = PT_LOG;
		    		break;
		    	case 4:
		    		rType = PT_FILE_START;
		    		break;
		    	case 5:
		    		rType = PT_FILE_SENDING;
		    		break;
		    	case 6:
		    		rType = PT_FILE_START_RESP;
		    		break;
		    	case 7:
		    		rType = PT_HEART_BEAT;
		    		break;
		    	case 8:
		    		rType = PT_HEART_BEAT_RESP;
		    		break;
		    	case 9:
		    		rType = PT_LEFT_FRAME;
		    		break;
		    	default:
		    		break;
		    	}
		    	return rType;
		    	
		    }
	}
	
}
