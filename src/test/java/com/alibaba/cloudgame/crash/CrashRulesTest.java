/*
 * Unit tests for the rules behind a crash report: how levels map to sender types, keyword matching
 * per crash type, clipping of long stacks and naming of tombstone files. Reports are built from
 * temporary files that hold a given trace, all under one AcgReporterContext over the Robolectric
 * application.
 */
package com.alibaba.cloudgame.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.cloudgame.crash.catcher.AcgCrashReport;
import com.alibaba.cloudgame.crash.sender.AcgCrashSenderType;
import com.alibaba.cloudgame.crash.storage.AcgCrashStorageManager;
import com.alibaba.cloudgame.crash.strategy.AcgCrashDefaultStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashRulesTest {
    private final AcgReporterContext mContext = new AcgReporterContext(RuntimeEnvironment.getApplication());

    private AcgCrashReport report(String type, String trace) throws Exception {
        // The temp file holds the trace, which buildCrashReport reads as the report's stack.
        File file = File.createTempFile("report", ".log", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), trace.getBytes(StandardCharsets.UTF_8));
        return AcgCrashReport.buildCrashReport(mContext, type, file, Thread.currentThread());
    }

    @Test
    public void strategyMapsLevelsAndKeepsTheTypeForOtherLevels() {
        AcgCrashDefaultStrategy strategy = new AcgCrashDefaultStrategy(mContext);
        assertEquals(AcgCrashSenderType.SEND_ALL, strategy.getCrashSendStragegy());
        strategy.updateCrashLevel(1);
        assertEquals(AcgCrashSenderType.SEND_STACK, strategy.getCrashSendStragegy());
        // Level 7 is not one of 0, 1 or 2, so the type stays SEND_STACK from the call before.
        strategy.updateCrashLevel(7);
        assertEquals(AcgCrashSenderType.SEND_STACK, strategy.getCrashSendStragegy());
        strategy.updateCrashLevel(2);
        assertEquals(AcgCrashSenderType.SEND_CRASH_EVENT, strategy.getCrashSendStragegy());
        strategy.updateCrashLevel(0);
        assertEquals(AcgCrashSenderType.SEND_ALL, strategy.getCrashSendStragegy());
    }

    @Test
    public void filterTakesTheFirstKeywordInOrderAndNeverMatchesAnr() throws Exception {
        AcgCrashDefaultStrategy strategy = new AcgCrashDefaultStrategy(mContext);
        // The hit rule is this project's package prefix even though the other package comes
        // earlier in the trace.
        AcgCrashReport java = report(AcgCrashReport.TYPE_JAVA, "at com.ut.device.X\nat com.alibaba.cloudgame.Y");
        assertTrue(strategy.isFilterCrash(java));
        assertEquals("com.alibaba.cloudgame", java.getHitCrashRule());

        // Both library names occur, yet libcg.so is reported though it comes second in the trace.
        // libcg.so is not a substring of libcg-paas.so, so it matches only the second line.
        AcgCrashReport nativeReport = report(AcgCrashReport.TYPE_NATIVE, "libcg-paas.so\nlibcg.so");
        assertTrue(strategy.isFilterCrash(nativeReport));
        assertEquals("libcg.so", nativeReport.getHitCrashRule());
        // No keyword in libc.so, an empty trace matches nothing, and an ANR never matches even
        // when both keywords are present.
        assertFalse(strategy.isFilterCrash(report(AcgCrashReport.TYPE_NATIVE, "libc.so")));
        assertFalse(strategy.isFilterCrash(report(AcgCrashReport.TYPE_JAVA, "")));
        assertFalse(strategy.isFilterCrash(report(AcgCrashReport.TYPE_ANR, "com.alibaba.cloudgame libcg.so")));
    }

    @Test
    public void stackIsClippedToAMillionBytesOnACharacterBoundary() throws Exception {
        // "ab" plus 399998 copies of 崩 at 3 UTF-8 bytes each makes 1199996 bytes. The largest
        // whole-character prefix within 1000000 bytes is 2 + 3 × 333332 = 999998, since one more
        // character would need 1000001.
        StringBuilder trace = new StringBuilder("ab");
        while (trace.length() < 400000) {
            trace.append('崩');
        }
        String stack = report(AcgCrashReport.TYPE_JAVA, trace.toString()).getStacktrace();
        byte[] bytes = stack.getBytes(StandardCharsets.UTF_8);
        assertEquals(999998, bytes.length);
        assertTrue(trace.toString().startsWith(stack));

        String small = "java.lang.Error: 崩溃";
        // A stack under the limit comes back unchanged.
        assertEquals(small, report(AcgCrashReport.TYPE_JAVA, small).getStacktrace());
    }

    @Test
    public void storageRefusesBlankNamesAndNamesWithASeparator() {
        AcgCrashStorageManager storage = new AcgCrashStorageManager(RuntimeEnvironment.getApplication(), "proc");
        // Blank names and names with a separator must throw IllegalArgumentException.
        for (String name : new String[]{"", "  ", "a/b.log"}) {
            try {
                storage.getProcessTombstoneFile(name);
                fail("accepted " + name);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        File file = storage.getProcessTombstoneFile("ok.log");
        // An accepted name resolves directly inside the crash log directory.
        assertEquals(storage.getCrashLogDirPath(), file.getParent());
    }
}
