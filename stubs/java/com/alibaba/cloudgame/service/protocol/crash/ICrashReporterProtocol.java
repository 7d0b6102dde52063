// Stand-in for the host's crash reporter protocol, the service the crash plug-in provides.
package com.alibaba.cloudgame.service.protocol.crash;

import android.content.Context;

public interface ICrashReporterProtocol {

    void initialize(Context context, String bizId, String sdkVersion);

    void enable(boolean enable);

    void updateCrashConfig(String configJson);

    void testNativeCrash();

    String getHttpDNSInfo();
}
