/*
 * Lets ACRA build its sender: create ignores the configuration and returns a new
 * CrashReportForwarder bound to the given context.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

/**
 * CRASH报告发送工厂<br/>
 */
public class CrashReportSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new CrashReportForwarder(context);
    }

}
