/*
 * Carries the metadata of an incoming file transfer, with two enums converting wire integers to
 * file types and reply codes and back.
 */
package daltetro.com.adas_android.datatransfer;

public class FileInfo {
	public enum FileType {
		FT_UNKNOWN(0),
		FT_PIC(1),
		FT_UPGRADE(2),
		FT_LOG(3);
		
		private int type;
		private FileType(int type) {
			this.type = type;
		}
		public int getFileType() {
			return this.type;
		}
		
		/**
		 * Unlisted values fall back to FT_UNKNOWN; e.g. 7 yields FT_UNKNOWN.
		 */
		public static FileType getFileType(int type) {
			FileType fileType = FileType.FT_UNKNOWN;
			switch (type) {
				case 0:
					fileType = FT_UNKNOWN;
					break;
				case 1:
					fileType = FT_PIC;
					break;
				case 2:
					fileType = FT_UPGRADE;
					break;
				case 3:
					fileType = FT_LOG;
					break;
				default:
					fileType = FT_UNKNOWN;
					break;
			}
			
			return fileType;
		}
	}
	public enum RespCode {
		RS_NO(0),
		RS_OK(1),
		RS_ERROR(2);
		
		private int code;
		private RespCode(int code) {
			this.code = code;
		}
		public int getRespCode() {
			return code;
		}
		/**
		 * Values other than 0, 1 and 2 map to RS_NO.
		 */
		public static RespCode getRespCode(int code) {
			RespCode respCode = RespCode.RS_NO;
			switch (code) {
				case 0:
					respCode = RespCode.RS_NO;
					break;
				case 1:
					respCode = RespCode.RS_OK;
					break;
				case 2:
					respCode = RespCode.RS_ERROR;
					break;
				default:
					respCode = RespCode.RS_NO;
					break;
			}
			return respCode;
		}
	}
	/**
	 * Filled from a file-start JSON; fileLen sizes the array that later file chunks are copied
	 * into.
	 */
	public FileType fileType = FileType.FT_UNKNOWN;
	public String fileName;
	public int fileLen;
	
}
