/*
 * Tests the plug-in framework: the plug-in Application, Redirect's static state, fragments and
 * activities shown in a host proxy, and the component event bus. Redirect's flags last for the
 * whole process, so each test clears them first. A test then starts a plug-in through
 * HostExample.startPlugin when it needs plug-in mode. Several tests compare behaviour before and
 * after a start, or in a proxy against a plain host activity.
 */
package com.calbetra.agileplugin.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.cloudgame.host.HostExample;
import com.alibaba.cloudgame.host.HostExample.PluginActivity;
import com.alibaba.cloudgame.host.HostExample.ProxyActivity;
import com.calbetra.agileplugin.component.AgilePluginApplication;
import com.calbetra.agileplugin.component.AgilePluginDialogFragment;
import com.calbetra.agileplugin.component.AgilePluginFragment;
import com.calbetra.agileplugin.component.AgilePluginRuntime;
import com.calbetra.agileplugin.component.ComponentEvent;
import com.calbetra.agileplugin.component.ComponentEventHandler;
import com.calbetra.agileplugin.update.UpdateResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AgilePluginTest {

    /** Redirect keeps its state for the whole process; each test starts from a process without it. */
    @Before
    public void startWithoutRedirect() throws Exception {
        resetRedirect();
    }

    public static void resetRedirect() throws Exception {
        // Reflection sets both static flags to false as if Redirect had never been initialised.
        // The names must match Redirect's fields, or getDeclaredField throws NoSuchFieldException.
        for (String name : new String[]{"sHasInit", "sInPluginMode"}) {
            Field field = Redirect.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }

    private static AgilePluginApplication start(PackageInfo packageInfo, Object... keysAndValues) throws Exception {
        Map<String, Object> info = new HashMap<>();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            info.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return HostExample.startPlugin(AgilePluginApplication.class, packageInfo, info);
    }

    private static PluginActivity pluginActivity() {
        return Robolectric.buildActivity(PluginActivity.class).get();
    }

    /**
     * Static so that the anonymous callbacks from lowMemoryCounter can count into it; the test
     * resets it before use.
     */
    private static int sLowMemory;

    private static ComponentCallbacks lowMemoryCounter() {
        return new ComponentCallbacks() {
            public void onConfigurationChanged(Configuration newConfig) {
            }

            public void onLowMemory() {
                sLowMemory++;
            }
        };
    }

    @Test
    public void applicationSeesProxiesAsPluginActivitiesAndHandsComponentCallbacksToTheHost() throws Exception {
        AgilePluginApplication app = start(new PackageInfo());
        List<Object> seen = new ArrayList<>();
        // A dynamic proxy records the first argument of every callback, which is the activity in
        // each lifecycle method.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> {
                    seen.add(args[0]);
                    return null;
                }));
        PluginActivity plugin = pluginActivity();
        HostExample.showInProxy(plugin);
        // Create, start and resume on the proxy each reach the callbacks with the plug-in activity
        // in place of the proxy.
        assertEquals(Arrays.asList(plugin, plugin, plugin), seen);
        // A proxy with no plug-in activity reaches the callbacks with nothing.
        HostExample.showInProxy(null);
        assertEquals(3, seen.size());

        sLowMemory = 0;
        app.registerComponentCallbacks(lowMemoryCounter());
        // Callbacks registered on the plug-in app are handed to the host, so the plug-in's own
        // onLowMemory misses them and the host's reaches them.
        app.onLowMemory();
        assertEquals(0, sLowMemory);
        RuntimeEnvironment.getApplication().onLowMemory();
        assertEquals(1, sLowMemory);
        // An app with no host keeps its callbacks itself, which brings the count to 2.
        AgilePluginApplication standalone = new AgilePluginApplication();
        standalone.registerComponentCallbacks(lowMemoryCounter());
        standalone.onLowMemory();
        assertEquals(2, sLowMemory);
    }

    private static ActivityInfo activity(String processName) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = "pkg";
        info.processName = processName;
        return info;
    }

    @Test
    public void initKeepsPluginInfoAndMapsDynamicProcessesInSortedOrder() throws Exception {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "pkg";
        // Activities run in pkg:b and pkg, and the service runs in pkg:a.
        packageInfo.activities = new ActivityInfo[]{activity("pkg:b"), activity("pkg")};
        ServiceInfo service = new ServiceInfo();
        service.processName = "pkg:a";
        packageInfo.services = new ServiceInfo[]{service};
        Object[] dynamic = {"d0", "d1", "d2"};
        AgilePluginApplication app = start(packageInfo, "agile_plugin_name", "demo", "is_opt_startup", true,
                "dynamic_proxy_enable", true, "dynamic_processes", dynamic);
        // A second init is ignored: getApplication still returns the first app.
        Redirect.init(new AgilePluginApplication());
        assertSame(app, Redirect.getApplication());
        assertSame(packageInfo, Redirect.getPackageInfo());
        assertEquals("demo", Redirect.getPluginName());
        assertTrue(Redirect.isPluginOptStartUp());
        assertFalse(Redirect.isThirdPlugin());
        // Without is_third_plugin the main process pkg is not mapped: d0 becomes pkg:a and d1
        // becomes pkg:b in sorted order, and d2 has no partner and keeps its name.
        assertEquals(Arrays.asList("pkg:a", "pkg:b", "d2"),
                Arrays.asList(Redirect.reviseProcessName("d0"), Redirect.reviseProcessName("d1"), Redirect.reviseProcessName("d2")));

        resetRedirect();
        start(packageInfo, "is_third_plugin", true, "dynamic_proxy_enable", true, "dynamic_processes", dynamic);
        // As a third plug-in, pkg is mapped too and sorts first.
        assertEquals(Arrays.asList("pkg", "pkg:a", "pkg:b"),
                Arrays.asList(Redirect.reviseProcessName("d0"), Redirect.reviseProcessName("d1"), Redirect.reviseProcessName("d2")));
    }

    @Test
    public void updateCheckAsksTheHostBridgeAndFailsWithoutOne() throws Exception {
        start(new PackageInfo(), "agile_plugin_name", "demo", "agile_plugin_bridge", new HostExample.HostBridge("demo"));
        UpdateResult result = AgilePluginRuntime.checkUpdate();
        assertTrue(result.isSuccess());
        assertEquals("installed demo-2.0.apk", result.getMessage());

        resetRedirect();
        start(new PackageInfo(), "agile_plugin_name", "demo");
        // With no bridge the host call gives null, which UpdateResult.create turns into a failed
        // result.
        assertNull(Redirect.invokeHostMethod("update_plugin", "demo"));
        assertFalse(AgilePluginRuntime.checkUpdate().isSuccess());
    }

    /**
     * Records what plug-in mode delivers: the activity passed to attach, whether creation ran, and
     * the inflater's context.
     */
    public static class RecordingFragment extends AgilePluginFragment {
        Object mAttached;
        boolean mCreated;
        Context mInflaterContext;

        @Override
        public void _onAttach(Activity activity) {
            super._onAttach(activity);
            mAttached = activity;
        }

        @Override
        public void _onCreate(Bundle savedInstanceState) {
            super._onCreate(savedInstanceState);
            mCreated = true;
        }

        @Override
        public View _onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mInflaterContext = inflater.getContext();
            return null;
        }
    }

    public static class RecordingDialogFragment extends AgilePluginDialogFragment {
        Object mAttached;
        boolean mCreated;
        Context mInflaterContext;

        @Override
        public void _onAttach(Activity activity) {
            super._onAttach(activity);
            mAttached = activity;
        }

        @Override
        public void _onCreate(Bundle savedInstanceState) {
            super._onCreate(savedInstanceState);
            mCreated = true;
        }

        @Override
        public View _onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mInflaterContext = inflater.getContext();
            return null;
        }
    }

    @Test
    public void fragmentsOnAProxyAnswerFromItsPluginActivityAndOtherwiseFromTheirHost() {
        PluginActivity plugin = pluginActivity();
        ProxyActivity proxy = HostExample.showInProxy(plugin).get();
        RecordingFragment fragment = new RecordingFragment();
        RecordingDialogFragment dialog = new RecordingDialogFragment();
        // commitNow runs attach, create and createView right away, so the fields are set before
        // the assertions.
        proxy.getFragmentManager().beginTransaction().add(fragment, "f").add(dialog, "d").commitNow();
        // In a proxy, the activity, context, attach argument, inflater context and resources all
        // come from the plug-in activity, and _onCreate still runs; resources are compared by
        // identity.
        assertEquals(Arrays.asList(plugin, plugin, plugin, plugin, plugin, true),
                Arrays.asList(fragment._getActivity(), fragment._getContext(), fragment.mAttached, fragment.mInflaterContext,
                        fragment._getResources() == plugin.getResources() ? plugin : null, fragment.mCreated));
        assertEquals(Arrays.asList(plugin, plugin, plugin, plugin, plugin, true),
                Arrays.asList(dialog._getActivity(), dialog._getContext(), dialog.mAttached, dialog.mInflaterContext,
                        dialog._getResources() == plugin.getResources() ? plugin : null, dialog.mCreated));
        assertEquals(plugin.getString(android.R.string.ok), fragment._getString(android.R.string.ok));

        // A plain host activity with no plug-in inside: the fragments answer with the host itself.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AgilePluginFragment plain = new AgilePluginFragment();
        AgilePluginDialogFragment plainDialog = new AgilePluginDialogFragment();
        host.getFragmentManager().beginTransaction().add(plain, "f").add(plainDialog, "d").commitNow();
        assertEquals(Arrays.asList(host, host, host, host),
                Arrays.asList(plain._getActivity(), plain._getContext(), plainDialog._getActivity(), plainDialog._getContext()));
    }

    @Test
    public void redirectGettersCallTheUnderscoreMethodsOnlyInPluginMode() throws Exception {
        PluginActivity plugin = pluginActivity();
        ProxyActivity proxy = HostExample.showInProxy(plugin).get();
        AgilePluginFragment fragment = new AgilePluginFragment();
        AgilePluginDialogFragment dialog = new AgilePluginDialogFragment();
        proxy.getFragmentManager().beginTransaction().add(fragment, "f").add(dialog, "d").commitNow();
        // Before any plug-in start Redirect is not in plug-in mode, so the helpers return the
        // fragment's own proxy.
        assertEquals(Arrays.asList(proxy, proxy), Arrays.asList(Fragment.getActivity(fragment), DialogFragment.getContext(dialog)));

        // Starting a plug-in turns plug-in mode on, and the same helpers then go through the
        // underscore methods and answer with the plug-in activity.
        start(new PackageInfo());
        assertEquals(Arrays.asList(plugin, plugin), Arrays.asList(Fragment.getActivity(fragment), DialogFragment.getContext(dialog)));
        String ok = plugin.getString(android.R.string.ok);
        // The ok string has no format placeholder, so the extra "x" argument leaves the text
        // unchanged.
        assertEquals(Arrays.asList(ok, ok), Arrays.asList(Fragment.getString(fragment, android.R.string.ok, "x"),
                DialogFragment.getString(dialog, android.R.string.ok, "x")));
    }

    @Test
    public void compatActivityForwardsToTheRealActivityOnlyInPluginMode() {
        PluginActivity plugin = pluginActivity();
        ProxyActivity proxy = HostExample.showInProxy(plugin).get();
        // The start is forwarded to the proxy, and the plug-in's own shadow records none.
        plugin.startActivity(new Intent("demo.OPEN"));
        assertEquals("demo.OPEN", shadowOf(proxy).getNextStartedActivity().getAction());
        assertNull(shadowOf(plugin).getNextStartedActivity());
        // Finishing also acts on the proxy, not on the plug-in activity.
        plugin.finishAndRemoveTask();
        assertTrue(proxy.isFinishing());
        assertFalse(plugin.isFinishing());

        // Not in plug-in mode, a set-up activity starts and finishes itself.
        PluginActivity standalone = Robolectric.buildActivity(PluginActivity.class).setup().get();
        standalone.startActivity(new Intent("demo.OPEN"));
        assertEquals("demo.OPEN", shadowOf(standalone).getNextStartedActivity().getAction());
        standalone.finishAndRemoveTask();
        assertTrue(standalone.isFinishing());
    }

    @Test
    public void componentEventsReachEachHandlerOnceInOrder() {
        List<String> calls = new ArrayList<>();
        ComponentEventHandler.IEventHandler first = event -> calls.add("first");
        ComponentEventHandler.IEventHandler second = event -> calls.add("second");
        ComponentEventHandler.addEventHandler(first);
        ComponentEventHandler.addEventHandler(second);
        // Adding first again keeps one registration: the dispatches give first and second, then
        // only second, then nothing.
        ComponentEventHandler.addEventHandler(first);
        ComponentEventHandler.dispatchEvent(new ComponentEvent());
        ComponentEventHandler.removeEventHandler(first);
        ComponentEventHandler.dispatchEvent(new ComponentEvent());
        ComponentEventHandler.removeEventHandler(second);
        ComponentEventHandler.dispatchEvent(new ComponentEvent());
        assertEquals(Arrays.asList("first", "second", "second"), calls);
    }

    @Test
    public void aHandlerThatRemovesItselfLetsTheNextOneHaveTheEvent() {
        List<String> calls = new ArrayList<>();
        ComponentEventHandler.IEventHandler once = new ComponentEventHandler.IEventHandler() {
            @Override
            public void onEvent(ComponentEvent event) {
                calls.add("once");
                // Removing itself in the middle of a dispatch neither skips the next handler nor
                // throws.
                ComponentEventHandler.removeEventHandler(this);
            }
        };
        ComponentEventHandler.IEventHandler next = event -> calls.add("next");
        ComponentEventHandler.addEventHandler(once);
        ComponentEventHandler.addEventHandler(next);
        ComponentEventHandler.dispatchEvent(new ComponentEvent());
        ComponentEventHandler.dispatchEvent(new ComponentEvent());
        // Also leaves the static handler list without this test's handlers.
        ComponentEventHandler.removeEventHandler(next);
        assertEquals(Arrays.asList("once", "next", "next"), calls);
    }
}
