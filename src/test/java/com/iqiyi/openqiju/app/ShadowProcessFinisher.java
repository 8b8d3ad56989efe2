package com.iqiyi.openqiju.app;

import org.acra.util.ProcessFinisher;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the end of the process that QijuApp's ACRA brings about after it has reported
 * an uncaught exception: in the test JVM, System.exit would end every test of the run, so the
 * report is made and the run goes on (as Robolectric's Process.killProcess does nothing).
 */
@Implements(ProcessFinisher.class)
public class ShadowProcessFinisher {
    /**
     * An empty body keeps the JVM alive after ACRA's report, so later tests in the run still run.
     */
    @Implementation
    protected void endApplication(Thread uncaughtExceptionThread) {
    }
}
