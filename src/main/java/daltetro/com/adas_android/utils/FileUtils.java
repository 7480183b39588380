/*
 * Two static helpers for downloaded files: taking the file name out of a URL, and hashing a file's
 * content with MD5 into hex text.
 */
package daltetro.com.adas_android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * 根据url获取文件名
     */
    public static String getUrlFileName(String url) {
        // Keeps what follows the last slash, so a/b/fw-1.3.0.bin gives fw-1.3.0.bin; with no
        // slash, lastIndexOf is -1 and the whole text comes back.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * 计算文件的MD5，32位小写十六进制
     */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The file is read in 8 KB chunks, so its size does not decide how much memory the
            // hash takes.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so each of the 16 digest bytes gives exactly two
                // characters.
                md5.append(String.format("%02x", b));
            }
            return md5.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A read error or a missing algorithm gives an empty string instead of an exception.
            return "";
        }
    }
}
