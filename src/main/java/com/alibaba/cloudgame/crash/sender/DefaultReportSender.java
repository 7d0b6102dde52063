/*
 * Turns an AcgCrashReport into a monitoring event. sendReport gathers identity, SDK, OS and crash
 * fields into a map and adds more fields depending on the sender type. It then hands the map to
 * sendCrashBroadEventReport, which picks an event code from the crash type and reports through
 * CGGameEventUtil under the context's bizId. The report passed in stays in a field until the next
 * call replaces it.
 */
package com.alibaba.cloudgame.crash.sender;

import android.os.Build;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.crash.AcgReporterContext;
import com.alibaba.cloudgame.crash.catcher.AcgCrashReport;
import com.alibaba.cloudgame.service.ZennoRioService;
import com.alibaba.cloudgame.service.event.CGGameEventUtil;
import com.alibaba.cloudgame.service.protocol.CGPaasUTProtocol;
import com.alibaba.cloudgame.service.utils.CGGlobalUtils;

import java.util.HashMap;
import java.util.Map;

/**
 *@description:  默认崩溃日志的发送策略
 *
 */
public class DefaultReportSender implements IReportSender {

    private final String TAG = "DefaultReportSender";

    private AcgCrashReport acgCrashReport;
    private AcgReporterContext acgReporterContext;

    public DefaultReportSender(AcgReporterContext reporterContext) {
        this.acgReporterContext = reporterContext;
    }

    /**
     * @param type  AcgCrashSenderType ，在其中定义了每种事件需要上报的数据
     * @param crash 崩溃日志解析结构类
     * @return 始终返回true
     */
    @Override
    public boolean sendReport(AcgCrashSenderType type, AcgCrashReport crash) {

        // The field is replaced on every call; a null report skips building and sending entirely
        // but the method still returns true.
        this.acgCrashReport = crash;
        if (acgCrashReport != null) {
            // The initial capacity of 4 is only a sizing hint; the map grows to hold the ten
            // common entries and any type-specific ones.
            Map<String, Object> crash_map = new HashMap<>(4);

            crash_map.put("utdid", acgReporterContext.getUtdid());
            crash_map.put("access_key", CGGlobalUtils.getAppKey(acgReporterContext.getBizId()));
            crash_map.put("all_app_keys", CGGlobalUtils.getAllAppkey());
            crash_map.put("all_app_bizId", ZennoRioService.getAllBizIds());
            crash_map.put("sdk_version", acgReporterContext.getSdkVersion());
            crash_map.put("os_type", "Android");
            crash_map.put("os_version", Build.VERSION.RELEASE);
            crash_map.put("crash_time", acgCrashReport.getCrashTime());
            crash_map.put("crash_type", acgCrashReport.getCrashType());
            crash_map.put("hit_rule", acgCrashReport.getHitCrashRule());
            String bizId = acgReporterContext.getBizId();
            // SEND_ALL adds process, thread, device and stack fields, SEND_STACK adds only the
            // stack, and SEND_CRASH_EVENT sends the common fields alone. Each getStacktrace call
            // here rereads the report file.
            switch (type) {
                case SEND_ALL:
                    crash_map.put("process_name", acgCrashReport.getProcessName());
                    crash_map.put("thread_name", acgCrashReport.getThreadName());
                    crash_map.put("brand", Build.BRAND);
                    crash_map.put("model", Build.MODEL);
                    crash_map.put("cpu_abi", Build.CPU_ABI);
                    crash_map.put("crash_stack", acgCrashReport.getStacktrace());
                    sendCrashBroadEventReport(acgCrashReport.getCrashType(), crash_map, bizId);
                    break;
                case SEND_STACK:
                    crash_map.put("crash_stack", acgCrashReport.getStacktrace());
                    sendCrashBroadEventReport(acgCrashReport.getCrashType(), crash_map, bizId);
                    break;
                case SEND_CRASH_EVENT:
                    sendCrashBroadEventReport(acgCrashReport.getCrashType(), crash_map, bizId);
                    break;
                default:
                    break;
            }
            // The logged JSON carries a stack only if getStacktrace has run on this report, either
            // here or earlier in a strategy check.
            LogUtil.e(TAG, "DefaultReportSender AcgCrashReport : " + acgCrashReport.toString());
        }

        return true;
    }

    /**
     * 发送路径使用 浏览量广播
     *
     * @param crashType 崩溃类型
     * @param crash_map 上报数据
     * @param bizId 业务id
     */
    private void sendCrashBroadEventReport(String crashType, Map<String, Object> crash_map, String bizId) {
        LogUtil.e(TAG, "sendCrashBroadEventReport is " + crashType);

        String biz = null;

        // ANR and any other type report with a null biz.
        if (AcgCrashReport.TYPE_JAVA.equals(crashType)) {
            biz = "2809011";
        } else if (AcgCrashReport.TYPE_NATIVE.equals(crashType)) {
            biz = "2809012";
        } else {
            biz = null;
        }

        // Looks up the protocol service registered for this bizId; when none exists, the chain id
        // type sent is "0".
        CGPaasUTProtocol paasUTProtocol = (CGPaasUTProtocol) ZennoRioService.getMultipInstanceService(bizId, CGPaasUTProtocol.class);

        CGGameEventUtil.reportMonitorEvent(paasUTProtocol != null ? paasUTProtocol.getChainIdType() : "0",
                "event", "broadCast", "280", crash_map,
                biz, crashType, null, bizId);
    }

}
