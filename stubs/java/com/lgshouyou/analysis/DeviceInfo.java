/*
 * Stand-in for DeviceInfo of the stats SDK com.lgshouyou.analysis (not served by any registry):
 * keeps the application context the reporter works with.
 */
package com.lgshouyou.analysis;

import android.content.Context;

public class DeviceInfo {

    private static Context context;

    public static void initContext(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }
}
