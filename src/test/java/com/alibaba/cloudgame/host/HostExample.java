package com.alibaba.cloudgame.host;

import android.app.Application;
import android.content.Context;

import com.alibaba.cloudgame.crash.AcgCrashApplication;
import com.alibaba.cloudgame.crash.AcgCrashReporter;
import com.alibaba.cloudgame.service.ZennoRioService;
import com.alibaba.cloudgame.service.protocol.CGPaasUTProtocol;
import com.alibaba.cloudgame.service.protocol.crash.ICrashReporterProtocol;
import com.alibaba.cloudgame.service.utils.CGGlobalUtils;
import com.calbetra.agileplugin.component.AgilePluginApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: it loads the plug-ins, hands in what they need and uses them.
 * Run with: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    public static final String BIZ_ID = "biz-demo";

    /**
     * Starts a plug-in Application as the host loads one: package info, plug-in info and host
     * handed in, base context attached, then onCreate.
     */
    public static <T extends AgilePluginApplication> T startPlugin(Class<T> clazz, Map<String, Object> pluginInfo) throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        T plugin = clazz.getDeclaredConstructor().newInstance();
        plugin.setPackageInfo(host.getPackageManager().getPackageInfo(host.getPackageName(), 0));
        plugin.setPluginInfo(pluginInfo);
        plugin.setHostApplication(host);
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(plugin, host.getBaseContext());
        plugin.onCreate();
        return plugin;
    }

    private static void say(String line) {
        System.out.println("host: " + line);
    }

    private static void runAndDie(String name, Runnable work) throws InterruptedException {
        say("thread " + name + " starts");
        Thread thread = new Thread(work, name);
        thread.start();
        thread.join();
    }

    @Test
    public void crashPlugin() throws Exception {
        ShadowLog.stream = System.out;
        CGGlobalUtils.setAppKey(BIZ_ID, "appkey-demo");
        ZennoRioService.registerMultipInstanceService(BIZ_ID, CGPaasUTProtocol.class, () -> "chain-" + BIZ_ID);

        Map<String, Object> info = new HashMap<>();
        info.put("agile_plugin_name", "crash");
        AcgCrashApplication plugin = startPlugin(AcgCrashApplication.class, info);
        ICrashReporterProtocol crash = ZennoRioService.getService(ICrashReporterProtocol.class);
        say("crash service from ZennoRioService: " + crash);

        say("initialize with an empty bizId");
        crash.initialize(plugin, "", "1.0.0");
        say("initialize with bizId " + BIZ_ID);
        crash.initialize(plugin, BIZ_ID, "1.0.0");

        say("remote config: stack only, Java crashes with ArithmeticException");
        crash.updateCrashConfig("{\"enableCrashReport\":true,\"crashReportLevel\":1,\"javaCrashFilter\":\"ArithmeticException\"}");
        runAndDie("divider", () -> {
            throw new ArithmeticException("divide by zero");
        });
        runAndDie("loader", () -> {
            throw new IllegalStateException("state lost");
        });
        say("report files kept: " + Arrays.toString(plugin.getDir("tombstone", Context.MODE_PRIVATE).list()));

        say("HTTP DNS info: " + crash.getHttpDNSInfo());
        say("mock native crash");
        crash.testNativeCrash();
        say("report files kept: " + Arrays.toString(plugin.getDir("tombstone", Context.MODE_PRIVATE).list()));
        say("next start of the reporter");
        AcgCrashReporter.getInstance().initialize(plugin, BIZ_ID, "1.0.0");
    }
}
