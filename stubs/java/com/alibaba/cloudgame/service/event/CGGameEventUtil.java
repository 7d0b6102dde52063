// Stand-in for the host's monitor-event channel: each event is logged with every field it got.
package com.alibaba.cloudgame.service.event;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class CGGameEventUtil {
    public static final String TAG = "CGGameEventUtil";

    public static void reportMonitorEvent(String chainIdType, String category, String action, String eventId,
                                          Map<String, Object> args, String biz, String arg1, String arg2, String bizId) {
        Log.i(TAG, "monitor event chainIdType=" + chainIdType + " category=" + category + " action=" + action
                + " eventId=" + eventId + " biz=" + biz + " arg1=" + arg1 + " arg2=" + arg2 + " bizId=" + bizId
                + " args=" + (args != null ? new TreeMap<>(args) : null));
    }
}
