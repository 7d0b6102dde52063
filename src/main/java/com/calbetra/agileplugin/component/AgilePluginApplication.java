/*
 * Lets one Application subclass run either as an ordinary app or as a plugin inside a host.
 * Calling setPackageInfo, setPluginInfo or setHostApplication switches plugin mode on. From then
 * on, component-callback registration is forwarded to the host, while activity-lifecycle listeners
 * are kept in a local list. setHostApplication hooks a listener into the host, and callLifeCycle
 * maps each host event to the plugin activity behind a proxy and fans it out to that list. Plugin
 * mode must already be on when attachBaseContext runs for Redirect.init to happen.
 */
package com.calbetra.agileplugin.component;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.calbetra.agileplugin.redirect.Redirect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <li>This is the implementation of the "AgilePlugin" subpackage application class in the application package.</li>
 * <li>There are two cases: 1: Independent operation, 2: Embedded framework operation</li>
 * <li>When the application is running independently, it behaves as a normal application</li>
 * <li>When the application is embedded in the framework, component callbacks are proxied to the host application
 * and activity lifecycle callbacks are dispatched from the host's activity lifecycle</li>
 */
public class AgilePluginApplication extends Application {
    private PackageInfo mPackageInfo;
    /**
     * Null until setPackageInfo creates it; each setPackageInfo call replaces it with a fresh
     * empty map, discarding earlier entries.
     */
    private Map<String, Object> mPluginInfo;
    /**
     * No code here resets it to false, so once any setter has run, every override below takes its
     * plugin branch.
     */
    private boolean mIsPluginMode = false;
    private Application mHostApplication = null; //The host application object agent of the plugin
    /**
     * Lifecycle listeners registered in plugin mode; the list object is also the lock for every
     * read and write of it.
     */
    private final ArrayList<ActivityLifecycleCallbacks> mActivityLifecycleCallbacks = new ArrayList<>();

    public void setPackageInfo(PackageInfo packageInfo) {
        mPackageInfo = packageInfo;
        mPluginInfo = new HashMap<>();
        mIsPluginMode = true;
    }

    public void setPluginInfo(Map<String, Object> info) {
        // With no map yet, the entries are dropped but plugin mode is still switched on; e.g.
        // setPluginInfo of {"a": 1} followed by setPackageInfo leaves getPluginInfo empty.
        if (mPluginInfo != null)
            mPluginInfo.putAll(info);
        mIsPluginMode = true;
    }

    public boolean isPluginMode() {
        return mIsPluginMode;
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    public Map<String, Object> getPluginInfo() {
        return mPluginInfo;
    }

    /**
     * Distinct codes that tell callLifeCycle which listener method to invoke; any other value
     * falls to its default branch and nothing is called.
     */
    private static final int MSG_LIFE_CYCLE_CREATED = 1001;
    private static final int MSG_LIFE_CYCLE_STARTED = 1002;
    private static final int MSG_LIFE_CYCLE_RESUMED = 1003;
    private static final int MSG_LIFE_CYCLE_PAUSED = 1004;
    private static final int MSG_LIFE_CYCLE_STOPPED = 1005;
    private static final int MSG_LIFE_CYCLE_SAVE_INSTANCE = 1006;
    private static final int MSG_LIFE_CYCLE_DESTROYED = 1007;

    /**
     * A proxy activity is replaced by the plugin activity AgilePluginRuntime returns for it, and
     * the event is dropped if that is not a plugin activity; a non-proxy activity is passed on
     * unchanged. The bundle is used only by the created and save-instance events.
     */
    private void callLifeCycle(Activity activity, int msg, Bundle icicle) {
        if (AgilePluginRuntime.isProxyActivity(activity)) {
            activity = AgilePluginRuntime.getPluginActivity(activity);
            if (!AgilePluginRuntime.isPluginActivity(activity))
                return;
        }
        ArrayList<ActivityLifecycleCallbacks> callbacks;
        // Iterating a copy made under the lock keeps the lock out of listener code, and lets a
        // listener register or unregister during dispatch without a
        // ConcurrentModificationException.
        synchronized (mActivityLifecycleCallbacks) {
            callbacks = new ArrayList<ActivityLifecycleCallbacks>(mActivityLifecycleCallbacks.size());
            callbacks.addAll(mActivityLifecycleCallbacks);
        }
        switch (msg) {
            case MSG_LIFE_CYCLE_CREATED:
                for (ActivityLifecycleCallbacks cb : callbacks) {
                    cb.onActivityCreated(activity, icicle);
                }
                break;
            case MSG_LIFE_CYCLE_STARTED:
                for (ActivityLifecycleCallbacks cb : callbacks) {
                    cb.onActivityStarted(activity);
                }
                break;
            case MSG_LIFE_CYCLE_RESUMED:
                for (ActivityLifecycleCallbacks cb : callbacks) {
                    cb.onActivityResumed(activity);
                }
                break;
            case MSG_LIFE_CYCLE_PAUSED:
                for (ActivityLifecycleCallbacks cb : callbacks) {
                    cb.onActivityPaused(activity);
                }
                break;
            case MSG_LIFE_CYCLE_STOPPED:
                for (ActivityLifecycleCallbacks cb : callbacks) {
                    cb.onActivityStopped(activity);
                }
                break;
            case MSG_LIFE_CYCLE_SAVE_INSTANCE:
                for (ActivityLifecycleCallbacks cb : callbacks) {
                    cb.onActivitySaveInstanceState(activity, icicle);
                }
                break;
            case MSG_LIFE_CYCLE_DESTROYED:
                for (ActivityLifecycleCallbacks cb : callbacks) {
                    cb.onActivityDestroyed(activity);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each call registers another listener on the host, so calling it twice delivers every event
     * twice.
     */
    public void setHostApplication(Application application) {
        mHostApplication = application;
        mIsPluginMode = true;
        mHostApplication.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_CREATED, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_STARTED, null);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_RESUMED, null);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_PAUSED, null);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_STOPPED, null);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_SAVE_INSTANCE, outState);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                callLifeCycle(activity, MSG_LIFE_CYCLE_DESTROYED, null);
            }
        });
    }

    public Application getHostApplication() {
        return mHostApplication;
    }

    /**
     * In plugin mode, sets up redirection once the base context is attached
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The flag is read here, after super.attachBaseContext, so a setter must already have run
        // for Redirect.init to be called; a setter called later does not trigger it.
        if (mIsPluginMode) {
            Redirect.init(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * proxy
     */
    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        // The plugin branch relies on setHostApplication having run; setPackageInfo or
        // setPluginInfo alone turn plugin mode on but leave mHostApplication null.
        if (!mIsPluginMode) {
            super.registerComponentCallbacks(callback);
            return;
        }
        mHostApplication.registerComponentCallbacks(callback);
    }

    /**
     * proxy
     */
    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        if (!mIsPluginMode) {
            super.unregisterComponentCallbacks(callback);
            return;
        }
        mHostApplication.unregisterComponentCallbacks(callback);
    }

    /**
     * proxy
     */
    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        // In plugin mode the listener stays local and hears only the events the host listener
        // passes through callLifeCycle. The list accepts duplicates, so a listener added twice is
        // called twice per event.
        if (!mIsPluginMode) {
            super.registerActivityLifecycleCallbacks(callback);
            return;
        }
        synchronized (mActivityLifecycleCallbacks) {
            mActivityLifecycleCallbacks.add(callback);
        }
    }

    /**
     * proxy
     */
    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        if (!mIsPluginMode) {
            super.unregisterActivityLifecycleCallbacks(callback);
            return;
        }
        synchronized (mActivityLifecycleCallbacks) {
            // ArrayList.remove drops only the first match, so a listener added twice needs two
            // calls; an unknown listener is ignored.
            mActivityLifecycleCallbacks.remove(callback);
        }
    }

    /**
     * The application context is always this application object
     */
    @Override
    public Context getApplicationContext() {
        // Code asking for the application context gets this object in both modes, not what the
        // base context would return.
        return this;
    }
}
