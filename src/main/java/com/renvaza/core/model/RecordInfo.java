/*
 * Base for records that carry a key, token, source, optional extra text and a timestamp. merge
 * copies another record's non-empty strings over this one's, and isValid requires key, token and
 * source to be non-empty.
 */
package com.renvaza.core.model;

import android.text.TextUtils;

public abstract class RecordInfo {

    protected String key;
    protected String token;
    protected String source;
    protected String extra;
    protected long timestamp;

    public String getKey() {
        return key;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A null argument changes nothing, and empty or null strings in recordInfo leave the current
     * values, but the timestamp is always taken, even 0; for example, merging key "b", token ""
     * into key "a", token "t" gives key "b", token "t".
     */
    public void merge(RecordInfo recordInfo) {
        if (recordInfo != null) {
            if (!TextUtils.isEmpty(recordInfo.key))
                key = recordInfo.key;
            if (!TextUtils.isEmpty(recordInfo.token))
                token = recordInfo.token;
            if (!TextUtils.isEmpty(recordInfo.source))
                source = recordInfo.source;
            if (!TextUtils.isEmpty(recordInfo.extra))
                extra = recordInfo.extra;
            timestamp = recordInfo.timestamp;
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * extra and timestamp are not checked, so a record with timestamp 0 can still be valid.
     */
    public boolean isValid() {
        return (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(source));
    }
}
