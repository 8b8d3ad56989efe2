// Stand-in for the Intel CS for WebRTC (Woogeen) conference SDK, which no registry serves: only the
// members the group call uses; streams carry no media (the engine is native), the signalling to the
// conference server is real.
package com.intel.webrtc.conference;

import org.json.JSONObject;

public class User {
    private final String id;
    private final String name;
    private final String role;

    User(JSONObject user) {
        id = user.optString("id");
        name = user.optString("name");
        role = user.optString("role");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }
}
