/*
 * Resolves the platform API level once, when the class loads, and exposes it as SDK.
 */
package daltetro.com.adas_android.connection.wifi;

import android.os.Build;

public class Version {

    public static final int SDK = get();

    private static int get() {
        int sdk;
        Class<Build.VERSION> version = Build.VERSION.class;
        try {
            sdk = version.getField("SDK_INT").getInt(null);
        } catch (NoSuchFieldException e) {
            // Without an SDK_INT field, the older string field is parsed instead.
            String value = Build.VERSION.SDK;
            sdk = Integer.valueOf(value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return sdk;
    }
}
