/*
 * Parses a participant description from a JSON object into read-only fields, with optional nested
 * permissions and scenario objects. A string field absent from the JSON stays an empty string,
 * while absent permissions or scenario stay null. Parsing errors from org.json are rethrown as
 * WebRtcException carrying the original message. Two instances are equal when their name and
 * device id match, and the hash is built from the same two values, so equal objects hash alike.
 */
package com.intel.webrtc.participant;

import android.text.TextUtils;

import com.intel.webrtc.base.WebRtcException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParticipantInfo {
    /**
     * Empty-string defaults keep equals and hashCode from meeting null when the JSON lacks these
     * keys.
     */
    private String role = "", name = "", id = "", deviceId = "";
    private Scenario scenario;
    private Permissions permissions;

    public ParticipantInfo(JSONObject jsonObject) throws WebRtcException {
        try {
            if (jsonObject.has("name"))
                this.name = jsonObject.getString("name");
            if (jsonObject.has("role"))
                this.role = jsonObject.getString("role");
            if (jsonObject.has("id"))
                this.id = jsonObject.getString("id");
            if (jsonObject.has("deviceId"))
                this.deviceId = jsonObject.getString("deviceId");
            if (jsonObject.has("permissions"))
                this.permissions = new Permissions(jsonObject.getJSONObject("permissions"));
            if (jsonObject.has("scenario"))
				this.scenario = new Scenario(jsonObject.getJSONObject("scenario"));

        } catch (JSONException e) {
            throw new WebRtcException(e.getLocalizedMessage());
        }
    }

    public String getRole() {
        return this.role;
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }

    public Scenario getScenario() {
        return this.scenario;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || !(o instanceof ParticipantInfo))
            return false;
        
        final ParticipantInfo url = (ParticipantInfo) o;
        // Role and id are not compared, so two entries with the same name and device id but
        // different ids count as equal.
        return (url.deviceId.equals(deviceId) && url.name.equals(name));
    }

    @Override
    public int hashCode() {
        // Concatenation makes a name "ab" with device id "c" hash the same as name "a" with device
        // id "bc"; that only causes collisions, since equals still checks each field separately.
        return (name + deviceId).hashCode();
    }

    public final class Permissions {
        /**
         * Every flag defaults to false and stays false for any key missing from the JSON.
         */
        private boolean subscribe = false, record = false, audio = false, video = false, screen = false, data = false;

        Permissions(JSONObject jsonObject) throws WebRtcException {
            try {
                if (jsonObject.has("subscribe"))
                    this.subscribe = jsonObject.getBoolean("subscribe");
                if (jsonObject.has("record"))
                    this.record = jsonObject.getBoolean("record");
                // The publish value is either boolean-like, setting all four media flags at once,
                // or an object whose listed keys override an all-true default; for example
                // {"audio": false} turns audio off and leaves video, screen and data on.
                if (jsonObject.has("publish")) {
                    // getString renders a JSON boolean as "true" or "false", so both real booleans
                    // and those two strings take this branch.
                    if (jsonObject.getString("publish").equals("true")
                            || jsonObject.getString("publish").equals("false")) {
                        this.audio = jsonObject.getBoolean("publish");
                        this.video = jsonObject.getBoolean("publish");
                        this.screen = jsonObject.getBoolean("publish");
                        this.data = jsonObject.getBoolean("publish");
                    } else {
                        this.audio = true;
                        this.video = true;
                        this.screen = true;
                        this.data = true;
                        // Any other publish value that is not an object makes getJSONObject throw,
                        // which surfaces as WebRtcException.
                        JSONObject properties = jsonObject.getJSONObject("publish");
                        if (properties.has("audio")) {
                            this.audio = properties.getBoolean("audio");
                        }
                        if (properties.has("screen")) {
                            this.screen = properties.getBoolean("screen");
                        }
                        if (properties.has("video")) {
                            this.video = properties.getBoolean("video");
                        }
                        if (properties.has("data")) {
                            this.data = properties.getBoolean("data");
                        }
                    }
                }
            } catch (JSONException e) {
                throw new WebRtcException(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Copies every top-level key of the scenario JSON into a string map; optString renders
     * non-string values, such as numbers, as their text.
     */
    public final class Scenario {
        private Map<String, String> options;

        public Scenario(JSONObject jsonObject) {
            // This reads the enclosing participant's scenario field, which is still null while
            // this constructor runs from the participant constructor, so the map is created on
            // that path.
            if(scenario == null) {
                options = new HashMap<String, String>();
            }

			// A null JSON object leaves the map empty.
			if (jsonObject == null) return;
			if (TextUtils.isEmpty(jsonObject.toString())) return;
            Iterator<?> keys = jsonObject.keys();
            while(keys.hasNext()) {
                String key = String.valueOf(keys.next());
                String value = jsonObject.optString(key);
                options.put(key, value);
            }
        }

        public Map<String, String> getOptions() {
            return this.options;
        }
    }
}
