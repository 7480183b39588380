/*
 * Holds the JSON key for the collision warning level together with its parsed value.
 */
package daltetro.com.adas_android.JsonTool;

public class JsonStruct {
    //adas配置参数
    public String CollisionLevelKey = "collisionWarnLevel";
    public int CollisionLevelValue;
}
