/*
 * Acts as a host inside a Robolectric test. It starts the crash plug-in's Application by hand,
 * hands in a bridge and plug-in info, then uses the crash service and the plug-in framework and
 * prints what happens. hostRunsThePlugins asserts nothing; its "host:" lines and the log stream
 * are the output. The nested classes, startPlugin and showInProxy also serve the other tests as
 * the host side of the plug-in contract.
 */
package com.alibaba.cloudgame.host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.cloudgame.crash.AcgCrashApplication;
import com.alibaba.cloudgame.crash.AcgCrashReporter;
import com.alibaba.cloudgame.service.ZennoRioService;
import com.alibaba.cloudgame.service.protocol.CGPaasUTProtocol;
import com.alibaba.cloudgame.service.protocol.crash.ICrashReporterProtocol;
import com.alibaba.cloudgame.service.utils.CGGlobalUtils;
import com.calbetra.agileplugin.component.AgilePluginApplication;
import com.calbetra.agileplugin.component.AgilePluginFragment;
import com.calbetra.agileplugin.component.AgilePluginRuntime;
import com.calbetra.agileplugin.component.CompatPluginActivity;
import com.calbetra.agileplugin.component.ComponentEvent;
import com.calbetra.agileplugin.component.ComponentEventHandler;
import com.calbetra.agileplugin.redirect.Fragment;
import com.calbetra.agileplugin.update.UpdateResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: it loads the plug-ins, hands in what they need and uses them.
 * Run with: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    public static final String BIZ_ID = "biz-demo";

    /** The host's bridge that a plug-in reaches through Redirect.invokeHostMethod. */
    public static class HostBridge {
        /**
         * Maps a plug-in name to its update file. An entry is removed when answered, so each
         * listed plug-in gets one update.
         */
        private final Map<String, String> mPendingUpdates = new HashMap<>();

        public HostBridge(String... pluginsWithUpdate) {
            for (String plugin : pluginsWithUpdate) {
                mPendingUpdates.put(plugin, plugin + "-2.0.apk");
            }
        }

        /**
         * Only update_plugin is answered; any other method gives null. For HostBridge("crash") the
         * first call returns {"success":true,"message":"installed crash-2.0.apk"}, and later calls
         * return {"success":false,"message":"no update for crash"}.
         */
        Object invoke(String method, Object[] args) {
            if (!"update_plugin".equals(method)) {
                return null;
            }
            // args[0] must be the plug-in name as a String, or the cast throws.
            String apk = mPendingUpdates.remove((String) args[0]);
            return apk != null ? "{\"success\":true,\"message\":\"installed " + apk + "\"}"
                    : "{\"success\":false,\"message\":\"no update for " + args[0] + "\"}";
        }
    }

    /** The host's proxy activity, which shows a plug-in activity. */
    public static class ProxyActivity extends Activity {
        /**
         * Public so showInProxy can set it before the proxy is set up.
         */
        public Activity mPluginActivity;

        public int getActivityType() {
            return 2;
        }

        public Activity getPluginActivity() {
            return mPluginActivity;
        }
    }

    /** A plug-in activity. */
    public static class PluginActivity extends CompatPluginActivity {
        public int getActivityType() {
            return 1;
        }

        /**
         * Puts the plug-in activity in plug-in mode with the proxy as its real activity; the tests
         * show startActivity and finishAndRemoveTask then act on the proxy.
         */
        public void embedIn(Activity realActivity) {
            mIsPluginMode = true;
            mRealActivity = realActivity;
        }
    }

    /** Builds a proxy showing a plug-in activity, both made by Robolectric; the proxy is set up. */
    public static ActivityController<ProxyActivity> showInProxy(PluginActivity plugin) {
        ActivityController<ProxyActivity> proxy = Robolectric.buildActivity(ProxyActivity.class);
        // The plug-in is linked before setup(), so the lifecycle callbacks that setup triggers
        // already see it.
        proxy.get().mPluginActivity = plugin;
        // A null plug-in gives a proxy with nothing inside it.
        if (plugin != null) {
            plugin.embedIn(proxy.get());
        }
        return proxy.setup();
    }

    /**
     * Starts a plug-in Application as the host loads one: package info, plug-in info and host
     * handed in, base context attached, then onCreate.
     */
    public static <T extends AgilePluginApplication> T startPlugin(Class<T> clazz, PackageInfo packageInfo,
                                                                   Map<String, Object> pluginInfo) throws Exception {
        Application host = RuntimeEnvironment.getApplication();
        // The plug-in class needs a no-argument constructor.
        T plugin = clazz.getDeclaredConstructor().newInstance();
        plugin.setPackageInfo(packageInfo);
        plugin.setPluginInfo(pluginInfo);
        plugin.setHostApplication(host);
        // Application.attach is hidden, so reflection calls it to give the plug-in the host's base
        // context, as the platform would.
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
    public void hostRunsThePlugins() throws Exception {
        // Sends log output to stdout so the plug-in's log lines appear among the host lines.
        ShadowLog.stream = System.out;
        Application host = RuntimeEnvironment.getApplication();
        // Sets up what the plug-in may ask the host for, an app key and a CGPaasUTProtocol service
        // for BIZ_ID, before it starts.
        CGGlobalUtils.setAppKey(BIZ_ID, "appkey-demo");
        ZennoRioService.registerMultipInstanceService(BIZ_ID, CGPaasUTProtocol.class, () -> "chain-" + BIZ_ID);

        Map<String, Object> info = new HashMap<>();
        // The name "crash" matches the bridge's entry, so the first update check succeeds.
        info.put("agile_plugin_name", "crash");
        info.put("agile_plugin_bridge", new HostBridge("crash"));
        AcgCrashApplication plugin = startPlugin(AcgCrashApplication.class,
                host.getPackageManager().getPackageInfo(host.getPackageName(), 0), info);
        useCrashService(plugin);
        usePluginFramework(plugin);
    }

    private void useCrashService(AcgCrashApplication plugin) throws Exception {
        ICrashReporterProtocol crash = ZennoRioService.getService(ICrashReporterProtocol.class);
        say("crash service from ZennoRioService: " + crash);

        say("initialize with an empty bizId");
        // The empty bizId is refused; the next call initialises the reporter.
        crash.initialize(plugin, "", "1.0.0");
        say("initialize with bizId " + BIZ_ID);
        crash.initialize(plugin, BIZ_ID, "1.0.0");

        say("remote config: stack only, Java crashes with ArithmeticException");
        // Level 1 sends only the stack, and with this filter the ArithmeticException crash is
        // reported while the IllegalStateException one is not.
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
        // The mock native crash leaves a log that the next start of the reporter reports.
        crash.testNativeCrash();
        say("report files kept: " + Arrays.toString(plugin.getDir("tombstone", Context.MODE_PRIVATE).list()));
        say("next start of the reporter");
        AcgCrashReporter.getInstance().initialize(plugin, BIZ_ID, "1.0.0");
    }

    /** A plug-in fragment that shows a string read through the redirect helpers. */
    public static class DemoFragment extends AgilePluginFragment {
        @Override
        public View _onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            // Reads the string through the redirect helper instead of the fragment directly.
            text.setText(Fragment.getString(this, android.R.string.ok));
            say("fragment view: \"" + text.getText() + "\" in " + Fragment.getContext(this).getClass().getSimpleName());
            return text;
        }
    }

    private void usePluginFramework(AcgCrashApplication plugin) {
        plugin.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                say("plug-in sees created: " + activity.getClass().getSimpleName());
            }

            public void onActivityStarted(Activity activity) {
                say("plug-in sees started: " + activity.getClass().getSimpleName());
            }

            public void onActivityResumed(Activity activity) {
                say("plug-in sees resumed: " + activity.getClass().getSimpleName());
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Built but not set up; showInProxy runs the proxy's lifecycle, which the registered
        // callbacks see as the plug-in activity's.
        PluginActivity pluginActivity = Robolectric.buildActivity(PluginActivity.class).get();
        ProxyActivity proxy = showInProxy(pluginActivity).get();

        // commitNow attaches the fragment at once, so its view is created and printed here.
        proxy.getFragmentManager().beginTransaction().add(new DemoFragment(), "demo").commitNow();

        // In plug-in mode the start goes to the proxy, so the started intent is read from the
        // proxy's shadow.
        pluginActivity.startActivity(new Intent(Intent.ACTION_VIEW).setClassName(plugin, "demo.SettingsActivity"));
        say("proxy started: " + shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());

        ComponentEventHandler.addEventHandler(event -> say("component event: " + event));
        ComponentEventHandler.dispatchEvent(new ComponentEvent());

        // The first check uses up the bridge's entry for crash and succeeds; the second finds none
        // and fails.
        UpdateResult update = AgilePluginRuntime.checkUpdate();
        say("update check: success=" + update.isSuccess() + ", " + update.getMessage());
        update = AgilePluginRuntime.checkUpdate();
        say("update check again: success=" + update.isSuccess() + ", " + update.getMessage());
    }
}
