/*
 * Fetches JSON text over HTTP or reads it from a file, and writes JSON text to a file. The methods
 * share no state and can be called in any order. Both readers report failure by returning null
 * instead of throwing.
 */
package daltetro.com.adas_android.JsonTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class JsonTools {
    public String readRemoteJsonFile(String Url){
        String strResult=null;
        try{
            HttpGet httpRequest = new HttpGet(Url);
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            // Only a 200 status yields a body. Any other status, and any exception caught below,
            // leaves the result null.
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                strResult = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
            }
        }catch (ClientProtocolException e) {

        }catch (IOException e) {

        }catch (Exception e) {

        }
        return strResult;
    }
    public String readLocalJsonFile(File jsonFile){
        StringBuilder Jsonstr = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(jsonFile));
            String temp;
            // readLine strips line terminators, so a multi-line file comes back as a single line.
            while ((temp = reader.readLine()) != null) {
                Jsonstr.append(temp);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty file and a read failure both come out as null, the same way readRemoteJsonFile
        // reports failure.
        if (Jsonstr.length()>0){
            return Jsonstr.toString();
        }else {
            return null;
        }
    }

    public void saveJsonFileToLocal(String jsonResult,File jsonFile){
        // An existing file is deleted first, and the output stream then creates it anew. A write
        // failure is only printed.
        if (jsonFile.exists()){
            jsonFile.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(jsonFile)) {
            fos.write(jsonResult.getBytes());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
