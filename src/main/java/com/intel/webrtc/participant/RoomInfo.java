package com.intel.webrtc.participant;

import com.intel.webrtc.base.ConferenceException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information of room.
 */
public final class RoomInfo {
    private String id;
    private String name;

    /**
     * Constructor.
     * @param obj
     *            Room information in JSON format.
     * @throws ConferenceException
     *            If the id or name is missing.
     */
    public RoomInfo(JSONObject obj) throws ConferenceException {
        // Both "_id" and "name" must be present. A missing key is rethrown as ConferenceException
        // carrying the JSON error message.
        try {
            this.id = obj.getString("_id");
            this.name = obj.getString("name");
        } catch (JSONException e) {
            throw new ConferenceException(e.getLocalizedMessage());
        }
    }

    public String getId() {
        return id;
    }
}
