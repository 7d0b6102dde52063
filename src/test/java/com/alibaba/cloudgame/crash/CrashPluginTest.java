/*
 * Drives the crash plug-in end to end in Robolectric. Each test starts the plug-in the way the
 * host does and fetches the crash service from ZennoRioService. It then throws on real threads or
 * plants native logs, and checks the event log lines, the tombstone directory and the earlier
 * default handler. Before each test a recording default handler is installed and Redirect's static
 * flags are cleared, so a fresh start can run. After each test the default handler is removed.
 */
package com.alibaba.cloudgame.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;

import com.alibaba.cloudgame.breakpad.AcgNativeCrash;
import com.alibaba.cloudgame.crash.catcher.AcgCrashJavaExceptionCatcher;
import com.alibaba.cloudgame.host.HostExample;
import com.alibaba.cloudgame.service.ZennoRioService;
import com.alibaba.cloudgame.service.event.CGGameEventUtil;
import com.alibaba.cloudgame.service.protocol.crash.ICrashReporterProtocol;
import com.calbetra.agileplugin.redirect.AgilePluginTest;
import com.calbetra.agileplugin.redirect.Redirect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashPluginTest {
    private static final String BIZ = "biz-test";

    /**
     * Exceptions that reached the handler installed before the plug-in; tests read it to see which
     * crashes the reporter passed on.
     */
    private final List<Throwable> mPrevious = new ArrayList<>();
    private AcgCrashApplication mApp;
    private ICrashReporterProtocol mCrash;

    @Before
    public void startPlugin() throws Exception {
        // Installed before the plug-in starts, so the reporter finds this recorder as the earlier
        // handler to chain to and to restore on disable.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> mPrevious.add(e));
        // Clears Redirect's static flags so that startPlugin can initialise it again in this test.
        AgilePluginTest.resetRedirect();
        mApp = HostExample.startPlugin(AcgCrashApplication.class, new PackageInfo(), new HashMap<>());
        mCrash = ZennoRioService.getService(ICrashReporterProtocol.class);
    }

    @After
    public void restoreHandler() {
        // Leaves no default handler behind for later tests in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private File tombstone() {
        // The directory where the tests count kept reports and plant native logs.
        return mApp.getDir("tombstone", Context.MODE_PRIVATE);
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CGGameEventUtil.TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    private static String lastEvent() {
        List<String> events = events();
        // Throws IndexOutOfBoundsException when no event was logged, which fails the calling test.
        return events.get(events.size() - 1);
    }

    /** Lets a thread die of the exception, so the default handler gets it. */
    private static void crashThread(RuntimeException e) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw e;
        });
        thread.start();
        // join waits until the dying thread's handler has run, so assertions right after see its
        // effects.
        thread.join();
    }

    /** An exception whose trace names no package, so no default keyword matches it. */
    private static RuntimeException bareException() {
        RuntimeException e = new IllegalStateException("bare");
        // An empty array removes every frame, including this test's own package.
        e.setStackTrace(new StackTraceElement[0]);
        return e;
    }

    private void writeLog(String name, String content) throws Exception {
        try (FileWriter writer = new FileWriter(new File(tombstone(), name))) {
            writer.write(content);
        }
    }

    private static int count(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Counts log lines that contain the text, not the number of occurrences.
            n += item.msg.contains(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startRegistersAdapterAndInitsRedirect() {
        assertTrue(mCrash instanceof AcgCrashReporterAdapter);
        assertSame(mApp, Redirect.getApplication());
    }

    @Test
    public void initializeRefusesEmptyBizIdThenTakesOnlyTheFirstCall() {
        // An empty bizId is refused with a log line, and the SDK initialise line is not written.
        mCrash.initialize(mApp, "", "1.0");
        assertEquals(1, count("AcgCrashReporterAdapter", "bizId is empty"));
        assertEquals(0, count("AcgCrashReporter", "initialize crash sdk"));

        mCrash.initialize(mApp, BIZ, "1.0");
        // The second call only logs the new bizId; the SDK initialise line still appears once.
        mCrash.initialize(mApp, "biz-other", "2.0");
        assertEquals(1, count("AcgCrashReporter", "initialize crash sdk"));
        assertEquals(1, count("AcgCrashReporterAdapter", "creash is Inited bizId=biz-other"));
        assertTrue(AcgCrashReporter.getInstance().isEnable());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AcgCrashJavaExceptionCatcher);
    }

    @Test
    public void disableStopsSendingAndRestoresThePreviousHandler() throws Exception {
        // Here previous is the recorder set in startPlugin.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        mCrash.initialize(mApp, BIZ, "1.0");
        mCrash.enable(false);
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        // While disabled no event is logged and the crash goes straight to the recorder.
        crashThread(new IllegalStateException("while disabled"));
        assertTrue(events().isEmpty());
        assertEquals(1, mPrevious.size());

        // Enabling again puts the catcher back, so the next crash logs one event.
        mCrash.enable(true);
        crashThread(new IllegalStateException("while enabled"));
        assertEquals(1, events().size());
    }

    @Test
    public void disableWithNoEarlierHandlerLeavesNoneSoEnablingAgainReportsOnce() throws Exception {
        // With no earlier handler, disabling leaves null rather than the catcher.
        Thread.setDefaultUncaughtExceptionHandler(null);
        mCrash.initialize(mApp, BIZ, "1.0");
        mCrash.enable(false);
        assertNull(Thread.getDefaultUncaughtExceptionHandler());
        mCrash.enable(true);
        crashThread(new IllegalStateException("enabled again"));
        assertEquals(1, events().size());
    }

    @Test
    public void remoteConfigBeforeInitializeIsAppliedWithoutAContext() throws Exception {
        // A reporter built through its private constructor has no context, which shows that
        // updateCrashConfig works before initialize.
        Constructor<AcgCrashReporter> constructor = AcgCrashReporter.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        AcgCrashReporter reporter = constructor.newInstance();
        reporter.updateCrashConfig("{\"enableCrashReport\":false}");
        assertFalse(reporter.isEnable());
    }

    @Test
    public void remoteConfigSetsLevelAndFilterAndIsAppliedAgainAtNextStart() throws Exception {
        mCrash.initialize(mApp, BIZ, "1.0");
        // Level 1 sends the stack only: the event has crash_stack but no device fields such as
        // process_name or brand.
        mCrash.updateCrashConfig("{\"crashReportLevel\":1}");
        crashThread(new IllegalStateException("level 1"));
        assertTrue(lastEvent().contains("crash_stack="));
        assertFalse(lastEvent().contains("process_name="));
        assertFalse(lastEvent().contains("brand="));

        // At level 2 with keywords that do not occur in this trace, the crash is dropped and the
        // count stays 1.
        mCrash.updateCrashConfig("{\"crashReportLevel\":2,\"javaCrashFilter\":\"NoSuchKeyword,OutOfMemoryError\"}");
        crashThread(new IllegalStateException("filtered out"));
        assertEquals(1, events().size());

        mCrash.updateCrashConfig("{\"enableCrashReport\":true,\"crashReportLevel\":2,\"javaCrashFilter\":\"IllegalStateException\"}");
        // Disabling and then initialising anew shows the saved config is applied again at start.
        // At level 2 the stack is left out, and the event names the matched keyword.
        mCrash.enable(false);
        AcgCrashReporter.getInstance().initialize(mApp, BIZ, "1.0");
        crashThread(new IllegalStateException("after restart"));
        assertEquals(2, events().size());
        assertTrue(lastEvent().contains("hit_rule=IllegalStateException"));
        assertFalse(lastEvent().contains("crash_stack="));
    }

    @Test
    public void javaCrashIsReportedWhenAKeywordMatchesAndDroppedOtherwise() throws Exception {
        mCrash.initialize(mApp, BIZ, "1.0");
        // A Java crash thrown from this test's own package matches a default keyword, so one event
        // is logged and one report file is kept.
        crashThread(new IllegalStateException("matched"));
        assertEquals(1, events().size());
        String event = lastEvent();
        assertTrue(event.contains("biz=2809011"));
        assertTrue(event.contains("hit_rule=com.alibaba.cloudgame"));
        assertTrue(event.contains("process_name=") && event.contains("crash_stack=java.lang.IllegalStateException: matched"));
        assertEquals(1, tombstone().list().length);

        // The bare exception matches nothing: no event and no new file, yet it still reaches the
        // earlier handler, so both crashes are in mPrevious.
        crashThread(bareException());
        assertEquals(1, events().size());
        assertEquals(1, tombstone().list().length);
        assertEquals(2, mPrevious.size());
    }

    @Test
    public void nativeLogsAreReportedOrDeletedAtStart() throws Exception {
        // Two native logs and a stray file are planted before start; only the log naming
        // libcg-paas.so is reported.
        writeLog("1_NativeCrash.log", "signal 6\n/data/app/lib/libcg-paas.so(+0x12)\n");
        writeLog("2_NativeCrash.log", "signal 11\n/system/lib/libother.so(+0x34)\n");
        writeLog("notes.txt", "not a crash log");
        mCrash.initialize(mApp, BIZ, "1.0");

        assertEquals(1, events().size());
        assertTrue(lastEvent().contains("biz=2809012"));
        assertTrue(lastEvent().contains("hit_rule=libcg-paas.so"));
        // Only one file is left, and its name differs from all three planted names.
        String[] left = tombstone().list();
        assertEquals(Arrays.toString(left), 1, left.length);
        assertTrue(left[0].startsWith("PaaSCrashSDK_NativeCrash_"));
    }

    @Test
    public void mockNativeCrashLeavesALogThatTheNextStartReports() throws Exception {
        mCrash.initialize(mApp, BIZ, "1.0");
        // The mock native crash writes a log ending in _NativeCrash.log but logs no event yet.
        mCrash.testNativeCrash();
        String[] logs = tombstone().list();
        assertEquals(1, logs.length);
        assertTrue(logs[0].endsWith("_NativeCrash.log"));
        assertTrue(events().isEmpty());

        // The next initialize reports that log.
        AcgCrashReporter.getInstance().initialize(mApp, BIZ, "1.0");
        assertEquals(1, events().size());
        assertTrue(lastEvent().contains("biz=2809012"));
        assertTrue(lastEvent().contains("hit_rule=libcg-paas.so"));

        // A third start finds nothing new: still one event, and the directory is now empty.
        AcgCrashReporter.getInstance().initialize(mApp, BIZ, "1.0");
        assertEquals(1, events().size());
        assertEquals(0, tombstone().list().length);
    }

    @Test
    public void nativeInitWithoutExternalStorageLogsToTheCacheDir() {
        // A wrapper whose external cache is null, so the mock log must land in getCacheDir.
        Context noExternal = new ContextWrapper(mApp) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        AcgNativeCrash nativeCrash = new AcgNativeCrash();
        nativeCrash.init(noExternal);
        nativeCrash.mockNativeCrash();
        assertEquals(1, mApp.getCacheDir().list((dir, name) -> name.endsWith("_NativeCrash.log")).length);
    }

    @Test
    public void nativeInfoComesFromTheLibrary() {
        mCrash.initialize(mApp, BIZ, "1.0");
        // The native library answers, not the "not support" fallback.
        assertNotNull(mCrash.getHttpDNSInfo());
        assertNotEquals("not support", mCrash.getHttpDNSInfo());
        assertNotEquals("not support", new AcgNativeCrash().getCrashSDKVersion());
    }
}
