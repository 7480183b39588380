/*
 * Stand-in for Umeng's push SDK (not served): a push service is not rebuilt, so the agent is
 * accepted and no message is ever received.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static final PushAgent INSTANCE = new PushAgent();

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void enable() {
    }

    public void onAppStart() {
    }
}
