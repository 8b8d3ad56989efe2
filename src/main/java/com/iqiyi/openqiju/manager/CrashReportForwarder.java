/*
 * Acts as the ACRA ReportSender for crashes. Each report is rendered as plain text, starting with
 * a USERID block followed by one block per ReportField. The text is then handed to
 * CrashReportUploader, which appends it to a crash log file.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;

import com.renvaza.common.HydraSessionStore;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

/**
 * Crash发送类<br/>
 */
public class CrashReportForwarder implements ReportSender {
    
    /**
     * 上下文对象
     */
    private Context context;
    
    /**
     * 报告程序
     */
    private CrashReportUploader reporter;
    
    /**
     * 构造函数
     * @param context
     */
    public CrashReportForwarder(final Context context) {
        this.context = context;
        this.reporter = new CrashReportUploader(this.context);
    }

    @Override
    public void send(final Context context, final CrashReportData errorContent) {
        StringBuilder displaySb = new StringBuilder();
        // The user id is read with the context passed to send, not the one stored by the
        // constructor.
        String userId = HydraSessionStore.getHydraUid(context);
        displaySb.append("USERID:\n").append(userId).append("\n\n");
        for (ReportField reportField : errorContent.keySet()) {
            displaySb.append(reportField).append(":\n").append(errorContent.getProperty(reportField)).append("\n\n");
        }

        String errorDisplay = displaySb.toString();
        reporter.writeLog(errorDisplay);
    }

}
