/*
 * Reads the collision warning level out of a JSONObject once, at construction, and keeps it in a
 * JsonStruct so getCollisionWarnLevel can return it later.
 */
package daltetro.com.adas_android.JsonTool;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    private JSONObject mJsonObject;
    private JsonStruct mJsonStruct;

    public JsonParser(JSONObject jsonObject){
        mJsonObject = jsonObject;
        mJsonStruct = new JsonStruct();
        parseJson();

    }
    private void parseJson(){
        try {
            // A missing or non-int key is only printed, and the level then stays at 0.
            mJsonStruct.CollisionLevelValue = mJsonObject.getInt(mJsonStruct.CollisionLevelKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public int getCollisionWarnLevel(){
        return mJsonStruct.CollisionLevelValue;
    }
}
