// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.conference;

import com.intel.webrtc.base.WoogeenException;

import org.json.JSONObject;

public class Room {
    private final String id;
    private final String name;

    public Room(JSONObject room) throws WoogeenException {
        id = room.optString("_id");
        name = room.optString("name");
        if (id.isEmpty()) {
            throw new WoogeenException("room without id");
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
