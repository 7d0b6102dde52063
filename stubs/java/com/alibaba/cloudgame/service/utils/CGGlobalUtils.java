// Stand-in for the host's global settings: the app key handed in for each bizId.
package com.alibaba.cloudgame.service.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CGGlobalUtils {
    private static final Map<String, String> sAppKeys = new LinkedHashMap<>();

    public static synchronized void setAppKey(String bizId, String appKey) {
        sAppKeys.put(bizId, appKey);
    }

    public static synchronized String getAppKey(String bizId) {
        return sAppKeys.get(bizId);
    }

    public static synchronized List<String> getAllAppkey() {
        return new ArrayList<>(sAppKeys.values());
    }
}
