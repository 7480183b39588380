/*
 * Holds the four fields of an app update description (version text, file size as an int,
 * description text and download URL) behind plain getters and setters with no checks; unset fields
 * stay null or zero.
 */
package daltetro.com.adas_android.model;

/**
 * APP更新信息
 */
public class AppUpdateInfo {
    private String version;
    private int fileSize;
    private String describe;
    private String url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
