/*
 * Plugs into ACRA as a report sender: each crash report is flattened into text and handed to
 * CrashManager, which writes it to a log file.
 */
package com.iqiyi.openqiju.manager;

import android.content.Context;
import android.support.annotation.NonNull;

import com.iqiyi.hydra.utils.PPPrefUtils;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class CrashReportSender implements ReportSender {

	private Context mContext;
	private CrashManager mCrashManager;

	public CrashReportSender(Context context) {
		mContext = context;
		mCrashManager = new CrashManager(mContext);
	}

	public CrashManager getCrashManager() {
		return mCrashManager;
	}

    @Override
    public void send(@NonNull Context context, @NonNull CrashReportData report)
            throws ReportSenderException {

		// The text starts with a USERID header, followed by each field name and its value, and
		// every block ends with a blank line.
		StringBuilder buffer = new StringBuilder();
		String userID = PPPrefUtils.getHydraUid(context);
		buffer.append("USERID:\n").append(userID).append("\n\n");

		for (ReportField key : report.keySet()) {
			buffer.append(key).append(":\n")
					.append(report.getProperty(key)).append("\n\n");
		}
		mCrashManager.save(buffer.toString());
	}
}
