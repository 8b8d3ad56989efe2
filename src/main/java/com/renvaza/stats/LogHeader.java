package com.renvaza.stats;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Call log ID section, each record belong to the section will have the same
 * Call ID value.
 * The CSV format is:
 *          Call ID, User ID, Conference ID, Timestamp
 */
public class LogHeader {
    public String callId;
    public String userId;
    public String roomId;
    public String timestamp;

    /**
     * Fields start empty rather than null so toCsv() never prints "null". The timestamp is fixed
     * at construction, for example "20240102150405", and is reused in every record and in the log
     * file name.
     */
    public LogHeader() {
        callId="";
        userId="";
        roomId="";
        timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE).format(new Date());
    }

    /**
     * Produces four comma-separated fields; an empty object gives ",,,<timestamp>".
     */
    public String toCsv() {
        String output = "";
        output += callId + ",";
        output += userId + ",";
        output += roomId + ",";
        output += timestamp;
        return output;
    }
}
