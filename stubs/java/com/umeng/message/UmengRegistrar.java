/*
 * Stand-in for Umeng's push registrar (not served): with no push service there is no
 * registration, so the id is empty.
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

    public static String getRegistrationId(Context context) {
        return "";
    }
}
